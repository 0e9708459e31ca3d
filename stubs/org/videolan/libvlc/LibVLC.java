// Stand-in for org.videolan:libvlc (the served libvlc needs native code): a plain
// player stand-in that renders no video; this class only keeps its arguments.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    private final Context context;
    private final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    public void release() {
    }
}
