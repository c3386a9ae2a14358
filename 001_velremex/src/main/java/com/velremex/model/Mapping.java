/*
 * Holds a schema's field mappings and checks that each declared type is a known external type or a
 * TangleType. Jackson fills properties from the properties key, and the any-setter adds the other
 * keys to it. findType resolves one field, while validateType walks a whole property map,
 * recursing through processMapType into nested blocks down to validateFieldType. Case is ignored
 * by rebuilding maps with lowercased keys.
 */
package com.velremex.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Mapping {
    private static final Log log = Log.getLogger(Mapping.class);

    private static final String TYPE = "type";
    private final static String NESTED = "nested";
    /**
     * The assert only runs when the JVM enables assertions.
     */
    private final static boolean ASSERT_NULL_TYPES = true;
    /**
     * Fields with these exact types need no TangleType and resolve to null.
     */
    private final static Set<String> KNOWN_EXTERNAL_TYPES = Set.of("int","double","string");

    @JsonProperty("properties")
    private Map<String, Object> properties;

    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperties(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    /**
     * Replaces properties with a lowercased-key copy, so properties must be set first, then reads
     * the type from a string value or from a map's lowercased type key. Returns null for an absent
     * field or an external type, and the TangleType otherwise; for example,
     * {"IP":{"Type":"Tangled_IP"}} with "ip" yields IP.
     */
    public TangleType findType(String fieldName) {

        String typeAsString = null;
        fieldName = fieldName.toLowerCase();

        this.properties = updateKeysToLowercase(this.properties);

        Object typeAsObject = properties.get(fieldName);

        if (typeAsObject == null) {
            return null;
        }

        if( typeAsObject instanceof String) {
            typeAsString = (String) typeAsObject;
        } else if(typeAsObject instanceof Map) {
            Map<String, Object> fieldMapping = (Map)typeAsObject;
            fieldMapping = updateKeysToLowercase(fieldMapping);

            if(fieldMapping.containsKey(TYPE)) {
                typeAsString = (String) fieldMapping.get(TYPE);
            }

        }

        if (ASSERT_NULL_TYPES) assert typeAsString != null : fieldName;
        typeAsString = typeAsString.toLowerCase();

        //Known external types are skipped; any other type must be a Tangle type

        if(this.isKnownExternalType(typeAsString)) return null;

        TangleType tangleType = TangleType.findByType(typeAsString);
        if(tangleType == null) throw new AppArgumentException(String.format("Invalid Tangle type [%s] provided for field [%s]. Please provide the supported types ", typeAsString, fieldName));

        return tangleType;
    }

    public boolean isKnownExternalType(String typeAsString) {
        return KNOWN_EXTERNAL_TYPES.contains(typeAsString);
    }

    /**
     * Lowercasing throws IllegalStateException when two keys differ only in case. Values that are
     * neither String nor Map are passed over.
     */
    public void validateType(Map<String, Object> schemaProperties) {

        schemaProperties = updateKeysToLowercase(schemaProperties);

        schemaProperties.forEach((fieldName, type) -> {
            if( type instanceof String) {
                validateFieldType((String)type);
            } else if(type instanceof Map) {
                processMapType((Map) type);
            }
        });
    }

    /**
     * Keys here are matched as given. A nested block must hold exactly type and properties, and
     * its properties map is validated recursively. Any other type string allows no other key, so
     * {"type":"tangled_ip","index":false} throws.
     */
    private void processMapType(Map<String, Object> fieldMapping) {
        if (fieldMapping.containsKey(TYPE)) {

            Object typeValue = fieldMapping.get(TYPE);

            if (typeValue instanceof String) {
                String type = (String) fieldMapping.get(TYPE);

                if (type.equals(NESTED)) {
                    if (!fieldMapping.containsKey("properties") || fieldMapping.keySet().size() > 2) {
                        throw new AppArgumentException("Please provide the valid schema structure");
                    }

                    Map<String, Object> properties = (Map<String, Object>) fieldMapping.get("properties");
                    this.validateType(properties);

                } else {
                    if(fieldMapping.keySet().size() > 1) throw new AppArgumentException("Please provide the valid schema structure");
                    //process the field which has type but not the `nested`
                    this.validateFieldType(type);
                }
            } else {
                // A non-string type value is checked as a further field mapping; one that is not a
                // Map raises ClassCastException.
                processMapType((Map<String, Object>) typeValue);
            }
        } else {
            throw new AppArgumentException("Type is missing in the schema or typo in the type key");
        }
    }

    /**
     * Returns null for an external type and throws for a string that names no TangleType.
     */
    private TangleType validateFieldType(String type) {

        String typeAsString = type.toLowerCase();

        //Known external types are skipped; any other type must be a Tangle type

        if(this.isKnownExternalType(typeAsString)) return null;

        TangleType tangleType = TangleType.findByType(typeAsString);
        if(tangleType == null) throw new AppArgumentException(String.format("Invalid Tangle type [%s] provided in the schema mappings", typeAsString));

        return tangleType;
    }

    /**
     * Collectors.toMap throws IllegalStateException when keys collide after lowercasing, and
     * NullPointerException on a null value.
     */
    private Map<String, Object> updateKeysToLowercase(Map<String, Object> properties) {
        return properties.entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                kv -> kv.getKey().toLowerCase(),
                                kv -> kv.getValue()
                        )
                );
    }

}
