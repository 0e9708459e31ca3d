// Stand-in for libvlc's MediaPlayer (the served libvlc needs native code): renders no
// video; play() reports Buffering (100%) then Playing to the listener on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final float buffering;

        Event(int type) {
            this(type, 0f);
        }

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setWindowSize(int w, int h) {
        }

        @Override
        public void setVideoView(TextureView view) {
        }

        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    };

    private volatile EventListener listener;
    private volatile Media media;
    private volatile boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setAspectRatio(String aspectRatio) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * The events follow even when no media was set, and no error or end event is ever sent, unlike
     * libvlc, which reports EncounteredError for a stream it cannot open.
     */
    public void play() {
        playing = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(Event.Buffering, 100f));
                }
                l = listener;
                if (l != null) {
                    l.onEvent(new Event(Event.Playing));
                }
            }
        });
    }

    /**
     * Only the flag changes here; libvlc would also send a Stopped event.
     */
    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        media = null;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }
}
