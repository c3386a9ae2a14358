/*
 * JPA converter applied to all Status attributes, storing each as its id and rebuilding it from
 * the id, for example 4 to COMPLETED.
 */
package com.velremex.model;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class StatusConverter implements AttributeConverter<Status, Integer> {

    @Override
    public Integer convertToDatabaseColumn(Status status) {
        return status.id();
    }

    @Override
    public Status convertToEntityAttribute(Integer dbData) {

        for (Status status : Status.values()) {
            // dbData is unboxed here; an id with no constant throws below.
            if (status.id() == dbData) {
                return status;
            }
        }

        throw new IllegalArgumentException("Unknown database status:"+ dbData );
    }
}
