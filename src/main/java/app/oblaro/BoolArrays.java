package app.oblaro;

import java.util.Arrays;

/** Utility helpers for boolean arrays. */
public class BoolArrays {
    /** Fills the array with a constant value. */
    public static void fill(boolean[] values, boolean value) {
        // Arrays.fill throws NullPointerException when values is null.
        Arrays.fill(values, value);
    }
}
