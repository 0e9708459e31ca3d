// Stand-in for libvlc's Media (the served libvlc needs native code): holds a URI.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final LibVLC libVLC;
    private final Uri uri;
    private boolean hwDecoderEnabled;
    private boolean hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }
}
