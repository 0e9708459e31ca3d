/*
 * Plays a camera's RTSP stream through LibVLC into a TextureView or SurfaceView and reports
 * progress to an RtspListener. setupInstance goes through initSetup, which throttles repeated
 * calls, then setup and initPlayer; when the camera has no stream URL yet, a TaskLoadStreamRtsp
 * fetches it and answers through requestCompleted or requestFailed. Otherwise the LibVLC instance,
 * MediaPlayer and video output are built as needed, and setVideoMediaPlayer attaches the view and
 * starts playback. VLC events arrive in onEvent and become listener callbacks; resetPlayer drops
 * only the MediaPlayer, while releasePlayer also frees LibVLC.
 */
package com.lorvilio.dguard_android.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.lorvilio.dguard_android.model.Camera;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class RtspPlayer implements MediaPlayer.EventListener, TaskLoadStreamRtsp.StatusResponse {

    public static final String TAG = "RtspPlayer";
    /**
     * Passed to onErrorLoading when the stream ends, so listeners can tell it apart from the null
     * message sent for other errors.
     */
    public final static String ENDREACHED = "EndReached";
    private static final String ASPECT_RATIO_IMAGE = "16:9";
    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private SurfaceView mSurfaceView;
    private TaskLoadStreamRtsp mTaskLoadStream;
    private Context mContext;
    private Camera mCamera;
    private RtspListener mListenerState;
    private IVLCVout mVout;
    /**
     * Zero until set by the four-argument constructor; initializePlayer then fills them from the
     * screen size.
     */
    private int mDisplayWidth, mDisplayHeight;
    private Thread mThreadListenerTime;
    private long mPreviousRealtime = 0;
    private boolean mIsFullscreenMode = false;
    private long mLastInitialized = 0;
    private long mInitialized = 0;

    public interface RtspListener {
        void onFinishLoading();
        void onStartLoading();
        void onErrorLoading(String message);
        void onLoadingRate(float rate);
        void onPlaying();
    }

    public RtspPlayer(Context context, int displayWidth, int displayHeight, RtspListener listenerState) {
        mContext = context;
        mListenerState = listenerState;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mIsFullscreenMode = false;
    }

    /**
     * Leaves the display size at 0, so the first initializePlayer measures the full screen
     * instead.
     */
    public RtspPlayer(Context context, RtspListener listenerState) {
        mContext = context;
        mListenerState = listenerState;
    }

    public void setupInstance(TextureView mTextureView, final Camera camera) {
        mSurfaceView = null;
        this.mTextureView = mTextureView;
        initSetup(camera);
    }

    /**
     * The first call sets up at once, since mLastInitialized starts at 0. A call within 2000 ms of
     * the previous one posts a check 2000 ms later that sets up only if no newer call came: calls
     * at 0 and 500 ms set up at 0 and at 2500 ms, but a third call at 1500 ms makes the 2500 ms
     * check skip, and setup runs at 3500 ms instead.
     */
    private void initSetup(final Camera camera) {
        if (System.currentTimeMillis() - mLastInitialized > 2000)
            setup(camera);
        else {
            // setupInstance nulls the other view, so this is the view just passed in.
            View dummyView = mSurfaceView != null ? mSurfaceView : mTextureView;
            dummyView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - mLastInitialized >= 2000) {
                        setup(camera);
                    } else if (mSurfaceView != null){
                        mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                        mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
                    }
                }
            }, 2000);
        }

        // Updated after both branches, so each call restarts the 2000 ms window.
        mLastInitialized = System.currentTimeMillis();
    }

    public void setupInstance(SurfaceView mSurfaceView, final Camera camera) {
        mTextureView = null;
        this.mSurfaceView = mSurfaceView;
        initSetup(camera);
    }

    private void setup(Camera camera) {
        mCamera = camera;
        mListenerState.onStartLoading();
        clearTaskStream();
        initPlayer();
    }

    private void initPlayer() {

        // Three cases: no URL yet starts the async lookup; no player or no media builds one; an
        // existing player is rebuilt only when its URL differs and fullscreen mode is off, and
        // then the camera URL is set and played.
        if(mCamera.getStream_rtsp() == null){
            resetPlayer();
            mTaskLoadStream = new TaskLoadStreamRtsp((Activity) mContext, this);
            mTaskLoadStream.execute(mCamera);
        }else {
            if(mMediaPlayer == null || mMediaPlayer.getMedia() == null){
                initializePlayer();
                setVideoMediaPlayer(mCamera.getStream_rtsp());
            }else{
                if(!isSameUrlPlayerAndCamera() && !mIsFullscreenMode){
                    resetPlayer();
                    initializePlayer();
                }
                setVideoMediaPlayer(mCamera.getStream_rtsp());

            }
        }
    }

    private void clearTaskStream(){
        if(mTaskLoadStream != null) {
            mTaskLoadStream.cancel(true);
            mTaskLoadStream = null;
        }
    }

    private boolean isSameUrlPlayerAndCamera(){
        // Only called when the player and its media exist, which the branch in initPlayer
        // guarantees.
        return mMediaPlayer.getMedia().getUri().toString().equals(mCamera.getStream_rtsp());
    }

    @Override
    public void requestCompleted(String urlStream) {
        // The lookup path in initPlayer reset the player to null, so one is created here; a null
        // URL leaves the player without media and tells the listener nothing.
        if(mMediaPlayer == null)
        initializePlayer();
        if (urlStream != null)
            setVideoMediaPlayer(urlStream);
    }

    @Override
    public void requestFailed(String errorMessage) {
        mListenerState.onErrorLoading(errorMessage);
    }

    private void initializePlayer() {
        createLibVlc();
        createMediaPlayer();
        // Only the two-argument constructor leaves the height at 0.
        if(mDisplayHeight == 0)
            setupMeasureDisplayVideo();
        setupVout();
    }

    private void setupVout() {
        mVout = mMediaPlayer.getVLCVout();
        mVout.setWindowSize(mDisplayWidth, mDisplayHeight);
    }

    // Handling VLC Event.
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // Progress below 100 goes to onLoadingRate; reaching 100 clears mPreviousRealtime
                // and reports loading finished.
                if (event.getBuffering() != 100.0f) {
                    mListenerState.onLoadingRate(event.getBuffering());
                }
                if (event.getBuffering() == 100.0f) {
                    mPreviousRealtime = 0;
                    mListenerState.onFinishLoading();

                }
                break;
            case MediaPlayer.Event.Playing:
                mListenerState.onPlaying();

                break;
            case MediaPlayer.Event.EndReached:
                // The listener gets onErrorLoading(ENDREACHED) and then onErrorLoading(null) from
                // the error case.
                resetPlayer();
                mListenerState.onErrorLoading(ENDREACHED);
                // falls through to the error handling below
            case MediaPlayer.Event.EncounteredError:
                resetPlayer();
                mListenerState.onErrorLoading(null);
                break;
            case MediaPlayer.Event.MediaChanged:
                break;
            case MediaPlayer.Event.TimeChanged:
                mPreviousRealtime = System.currentTimeMillis();
                break;
            default:
                break;
        }

    }

    private void setupMeasureDisplayVideo() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);

        mDisplayHeight = dm.heightPixels;
        mDisplayWidth = dm.widthPixels;
    }


    private void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer(mLibvlc);
        mMediaPlayer.setEventListener(this);
        mMediaPlayer.setAspectRatio(ASPECT_RATIO_IMAGE);
    }

    private void createLibVlc() {
        ArrayList<String> options = new ArrayList<String>();
        // --rtsp-tcp carries RTSP over TCP instead of UDP, and --no-audio turns audio off.
        options.add("--rtsp-tcp");
        options.add("--no-audio");
        // A rebuilt player first frees the LibVLC it had.
        if (mLibvlc != null)
            mLibvlc.release();
        mLibvlc = new LibVLC(mContext, options);
    }


    public void releasePlayer() {
        // Nothing is released, including the surface, when LibVLC was never created or is already
        // released.
        if (mLibvlc == null)
            return;
        if (mVout != null)
            mVout.detachViews();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mLibvlc != null) {
            mLibvlc.release();
            mLibvlc = null;
        }

        if(mSurfaceView != null) {
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
            // Robolectric's holder has no surface.
            if (mSurfaceView.getHolder().getSurface() != null)
                mSurfaceView.getHolder().getSurface().release();
        }
    }

    /**
     * Unlike releasePlayer it keeps LibVLC and the video output; a later initializePlayer replaces
     * LibVLC and builds a new MediaPlayer.
     */
    public void resetPlayer() {
        if (mVout != null)
            mVout.detachViews();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mSurfaceView != null) {
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }

    // Setting media player with video source.
    private void setVideoMediaPlayer(String videoSource) {
        // Silently skipped when no player exists. Exceptions from loading the media are reported
        // to the listener as an error.
        if (videoSource == null || mMediaPlayer == null)
            return;
        try {
            setVideoView();
            Media media = new Media(mLibvlc, Uri.parse(videoSource));
            // Hardware decoding is enabled but not forced.
            media.setHWDecoderEnabled(true,false);
            mMediaPlayer.setMedia(media);
            // The player holds the media now.
            media.release();
            mMediaPlayer.play();
        } catch (Exception e) {
           mListenerState.onErrorLoading(null);
        }
    }

    private void setVideoView() {
        // Detaching first lets the output move to whichever view setupInstance set last.
        mVout.detachViews();
        if (mTextureView != null) {
            mVout.setVideoView(mTextureView);
        } else {
            mVout.setVideoView(mSurfaceView);
        }
        mVout.attachViews();
    }

    public void stopPlayer(){
        if(mMediaPlayer != null)
            mMediaPlayer.stop();

    }

    public void play(){
        if(mMediaPlayer != null)
            mMediaPlayer.play();

    }

    public boolean isPlaying(){
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

}
