/*
 * Identifies a field by its index name and field name; Field.of builds an anonymous value object
 * whose equality and hash use both names, and NULL is the instance whose names are both null.
 */
package com.velremex.crypto;

import java.util.Objects;

/**
 * Field is used within the crypto engine to identify a field within an index.
 */
public interface Field {
    String indexName();

    String fieldName();

    static Field of (String indexName, String fieldName) {
        return new Field() {
            @Override
            public String indexName() {
                return indexName;
            }

            @Override
            public String fieldName() {
                return fieldName;
            }

            @Override
            public int hashCode() {
                return Objects.hash(indexName, fieldName);
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                // The getClass check means only objects made by of can be equal to each other;
                // another Field implementation with the same two names is never equal to one of
                // these.
                if (o == null || getClass() != o.getClass()) return false;
                Field that = (Field) o;
                return Objects.equals(indexName, that.indexName()) &&
                        Objects.equals(fieldName, that.fieldName());
            }

            @Override
            public String toString() {
                return "Field{" +
                        "indexName='" + indexName + '\'' +
                        ", fieldName='" + fieldName + '\'' +
                        '}';
            }
        };
    }

    /**
     * Objects.hash and Objects.equals accept nulls, so NULL hashes without error and equals any
     * other of(null, null).
     */
    Field NULL = of(null, null);
}
