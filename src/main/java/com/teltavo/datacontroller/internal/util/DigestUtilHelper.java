package com.teltavo.datacontroller.internal.util;

import com.teltavo.utils.encrypt.DigestUtil;

import org.joda.time.LocalDate;

/**
 * Helper class around functionality in {@link DigestUtil}.
 * <p>
 * This class does not do anything beyond instantiating a singleton instance of {@link DigestUtil} and delegating
 * its methods to that singleton instance. 
 * </p>
 * @see {@link DigestUtil}
 */
public final class DigestUtilHelper {
    /**
     * Every caller goes through this one instance, which is created when the class loads.
     */
    private static final DigestUtil DIGEST_UTIL = new DigestUtil();

    private DigestUtilHelper() {
    }

    public static long scrambleDouble(Double d, String domain, LocalDate seed, String symbolName) {
        return DIGEST_UTIL.scrambleDouble(d, domain, seed, symbolName);
    }

    /**
     * All arguments, including the byte count, are passed to DigestUtil unchanged.
     */
    public static byte[] scrambleString(String s, int numBytes, String domain, LocalDate seed, String symbolName) {
        return DIGEST_UTIL.scrambleString(s, numBytes, domain, seed, symbolName);
    }

    public static String scrambleString(String s) {
        return DIGEST_UTIL.scrambleString(s);
    }
}
