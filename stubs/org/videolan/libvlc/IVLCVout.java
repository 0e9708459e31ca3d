// Stand-in for libvlc's IVLCVout (the served libvlc needs native code): the video
// output a MediaPlayer is attached to; no video is rendered.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {

    void setWindowSize(int width, int height);

    void setVideoView(TextureView videoView);

    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();
}
