/*
 * Applied automatically by JPA to DataType attributes, it stores each constant as its id and maps
 * a stored id back by scanning the constants.
 */
package com.velremex.model;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class DataTypeConverter implements AttributeConverter<DataType, Integer> {

    @Override
    public Integer convertToDatabaseColumn(DataType dataType) {
        return dataType.id();
    }

    @Override
    public DataType convertToEntityAttribute(Integer dbData) {

        for (DataType dataType : DataType.values()) {
            // dbData is unboxed here; an id with no constant, such as 9, throws below.
            if (dataType.id() == dbData) {
                return dataType;
            }
        }

        throw new IllegalArgumentException("Unknown database data_type:"+ dbData );
    }
}
