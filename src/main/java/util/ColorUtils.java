package util;

public final class ColorUtils {

    /** The double[3] that ClientMethod reuses for its XYZ values, one per thread. */
    public static final ThreadLocal<double[]> TEMP_ARRAY = new ThreadLocal<>();
}
