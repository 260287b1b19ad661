/*
 * Holds fixed integer codes for base data types as constants, plus an array collecting all but one
 * of them; the class only groups values and cannot be instantiated.
 */
package com.nortebex.util;

public final class BaseDataOID {
    public static final int UNKNOWN = 4;
    public static final int BOOL = 5;
    public static final int INT8 = 6;
    public static final int FLOAT8 = 7;
    public static final int CHAR = 8;
    public static final int VARCHAR = 9;
    public static final int DATE = 10;
    public static final int TIME = 11;
    public static final int TIMESTAMP = 12;
    public static final int TIMESTAMPTZ = 13;
    public static final int INTERVAL = 14;
    /**
     * INTERVALYM and BINARY sit 100 above INTERVAL and VARBINARY, outside the run from 4 to 17.
     */
    public static final int INTERVALYM = 114;
    public static final int TIMETZ = 15;
    public static final int NUMERIC = 16;
    public static final int VARBINARY = 17;
    public static final int BINARY = 117;
    /**
     * Lists every constant except UNKNOWN, so loops over this array never meet the UNKNOWN code.
     */
    public static final int[] ALL_OIDS = {BOOL, INT8, FLOAT8, CHAR, VARCHAR, DATE, TIME, TIMESTAMP, TIMESTAMPTZ, INTERVAL,
            INTERVALYM, TIMETZ, VARBINARY, BINARY, NUMERIC};
    private BaseDataOID() {}
}
