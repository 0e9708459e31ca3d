// Stand-in for org.videolan:libvlc (the served libvlc needs native code): a plain
// player stand-in that renders no video; this class holds nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
