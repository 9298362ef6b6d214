package jmil.utils;

/**
 * Small helpers for Java objects and arrays
 */
public class JMILJavaUtils {

    /**
     * Null-safe comparison of two strings
     * @return true if both are null or equal
     */
    public static boolean areEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Independent copy of an array
     * @param iArray Array to copy
     * @return The copy
     */
    public static int[] copyDeep1D(int[] iArray) {
        return iArray.clone();
    }
}
