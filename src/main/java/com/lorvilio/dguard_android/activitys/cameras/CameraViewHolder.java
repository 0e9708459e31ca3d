package com.lorvilio.dguard_android.activitys.cameras;

/**
 * The frame sizes ("WxH", sent as camera.cgi's resolucao) the resolution choices offer. The saved
 * "camera_resolution" preference is an index into RESOLUTIONS (default 1).
 */
public class CameraViewHolder {

    public static final String[] RESOLUTIONS = {"320x180", "640x360", "1280x720", "1920x1080"};

    private CameraViewHolder() {
    }
}
