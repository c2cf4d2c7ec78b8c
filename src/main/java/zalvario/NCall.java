/*
 * Loads the native library "zalvario" when the class is initialized and declares static native
 * methods whose bodies live in that library.
 */
package zalvario;

public class NCall {

    static {
        // Runs once at class initialization, so the library is loaded before any native method
        // here can be called; if it cannot be found, loading fails with UnsatisfiedLinkError.
        System.loadLibrary("zalvario");
    }

    public static native int II(Object[] params);
    public static native short IS(Object[] params);
    public static native byte IB(Object[] params);
    public static native char IC(Object[] params);
    public static native long IJ(Object[] params);
    public static native float IF(Object[] params);
    public static native double ID(Object[] params);
    public static native Object IL(Object[] params);
    public static native boolean IZ(Object[] params);
    public static native void IV(Object[] params);

    public static native int dI(int a);
    public static native long dL(long a);
    public static native String dS(String s);
}
