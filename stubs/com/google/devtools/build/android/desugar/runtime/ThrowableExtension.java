// Stand-in for the desugar runtime's ThrowableExtension (emitted by Android's
// desugaring tool, absent on the JVM): just delegates to Throwable.printStackTrace().
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
