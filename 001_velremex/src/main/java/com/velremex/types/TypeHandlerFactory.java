/*
 * Chooses the TypeHandler for a TangleType and creates a new instance on every call. Several types
 * share one handler: the four date formats go to DateTypeHandler, and the seven tangled or
 * encrypted kinds go to AESStringTypeHandler.
 */
package com.velremex.types;

import com.velremex.model.TangleType;
import com.velremex.util.AppArgumentException;

public class TypeHandlerFactory {
    public static TypeHandler fetchHandler(TangleType type) {
        TypeHandler handler;
        // A null type makes this switch throw NullPointerException before any case runs.
        switch (type) {
            case BASIC_DATE:
            case STRICT_DATE:
            case STRICT_DATE_HOUR_MINUTE_SECOND:
            case STRICT_DATE_TIME_NO_MILLIS:
                // All four date types share this handler, which picks the right formatter from the
                // type it is given.
                handler = new DateTypeHandler();
                break;
            case IP:
                handler = new IPTypeHandler();
                break;
            case NUMBER:
                handler = new NumberTypeHandler();
                break;
            case KEYWORD:
                handler = new StringTypeHandler();
                break;
            case KEYWORD_STRONG:
                handler = new KeywordNTypeHandler();
                break;
            case VIEW_MASKED:
                handler = new NoopTypeHandler();
                break;
            case KEYWORD_TANGLED:
            case TINY_KEYWORD_TANGLED:
            case TEXT_TANGLED:
            case IP_TANGLED:
            case DATE_TANGLED:
            case NUMBER_TANGLED:
            case KEYWORD_ENCRYPTED:
                // These seven types are all handled with AES, whatever their underlying data kind.
                handler = new AESStringTypeHandler();
                break;
            case FPT_NUMBER:
                handler = new FPTNumericTypeHandler();
                break;
            default:
                // Any TangleType constant without a case above is rejected here.
                throw new AppArgumentException("Invalid type: " + type);
        }

        return handler;
    }
}
