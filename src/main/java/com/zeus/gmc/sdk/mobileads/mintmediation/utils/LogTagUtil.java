package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

public final class LogTagUtil {
    private LogTagUtil() {
    }

    /**
     * The simple name of the object's class, or of its enclosing class for an anonymous one.
     */
    public static String getTag(Object object) {
        if (object == null) {
            return "null";
        }
        Class<?> cls = object.getClass();
        while (cls.isAnonymousClass() && cls.getEnclosingClass() != null) {
            cls = cls.getEnclosingClass();
        }
        return cls.getSimpleName();
    }
}
