/*
 * JPA converter applied to all SecurityType attributes, storing ids 1 to 3 and mapping them back
 * by scanning the constants.
 */
package com.velremex.model;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class SecurityTypeConverter implements AttributeConverter<SecurityType, Integer> {

    @Override
    public Integer convertToDatabaseColumn(SecurityType securityType) {
        return securityType.id();
    }

    @Override
    public SecurityType convertToEntityAttribute(Integer dbData) {

        for (SecurityType securityType : SecurityType.values()) {
            // dbData is unboxed for the comparison; a stored 3 yields HASH, and an id with no
            // constant throws below.
            if (securityType.id() == dbData) {
                return securityType;
            }
        }

        throw new IllegalArgumentException("Unknown database security_type:"+ dbData );
    }
}
