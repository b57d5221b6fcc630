package com.mivorio.dev137436.app448512;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    // True when both are null, or when a equals b.
    static boolean areEqual(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
