package com.teltavo.datacontroller.factory;

public final class Rethrower {
    private Rethrower() {}

    /**
     * Throws the given throwable unchanged, checked or not; never returns normally.
     */
    public static void rethrow(Throwable throwable) {
        Rethrower.<RuntimeException>thrownInstead(throwable);
    }

    // Erased generic cast lets a checked exception escape without being declared.
    @SuppressWarnings({ "unchecked", "null" })
    private static <T extends Throwable> void thrownInstead(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
