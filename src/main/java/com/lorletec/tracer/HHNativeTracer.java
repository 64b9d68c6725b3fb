/*
 * Forwards trace calls to a native routine from the hhjtrace library.
 */
package com.lorletec.tracer;

public class HHNativeTracer {

    static {

        // Runs once when the class loads; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("hhjtrace");

    }

    public native void Trace(int iSev, String location, String msg);
}
