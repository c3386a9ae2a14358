/*
 * Holds values of one type T under tangling and untangling names. The IP engine passes it to the
 * IPv4 and IPv6 routines as the recorder. All fields are public and start null.
 */
package com.velremex.crypto.ip;

import java.util.List;

public class DataObject<T>
{

    public T tangStartBound;
    public T tangEndBound;
    public T tangGapDenominator;
    public T tangGap;
    public T tangUpperBound;
    public T tangLowerBound;

    public T untangStartBound;
    public T untangGap;
    public List<T> state;


    /**
     * The state list is left out of the text.
     */
    @Override
    public String toString()
    {
        return "{" +
                "tangStartBound=" + tangStartBound +
                ", tangEndBound=" + tangEndBound +
                ", tangGapDenominator=" + tangGapDenominator +
                ", tangGap=" + tangGap +
                ", tangUpperBound=" + tangUpperBound +
                ", tangLowerBound=" + tangLowerBound +
                ", untangStartBound=" + untangStartBound +
                ", untangGap=" + untangGap +
                '}';
    }
}
