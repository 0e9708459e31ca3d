/*
 * doInBackground runs on a worker thread and produces either a URL or an error message.
 * onPostExecute then runs on the UI thread and calls one of the listener's two methods. mCamera
 * and mErrorMessage carry state from the first step to the second.
 */
package com.lorvilio.dguard_android.util.ui;

import android.app.Activity;
import android.os.AsyncTask;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;

/**
 * Asks the video server, in the background, for a camera's RTSP path and hands the full rtsp://
 * address (also stored on the camera) to the player, or the reason there is none.
 */
public class TaskLoadStreamRtsp extends AsyncTask<Camera, Void, String> {

    /**
     * Both callbacks run on the UI thread, because onPostExecute calls them.
     */
    public interface StatusResponse {
        void requestCompleted(String url);

        void requestFailed(String message);
    }

    private Activity mActivity;
    private StatusResponse mListener;
    private Camera mCamera;
    private String mErrorMessage;

    public TaskLoadStreamRtsp(Activity activity, StatusResponse listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Camera... cameras) {
        // Only the first camera passed to execute() is used.
        mCamera = cameras[0];
        try {
            Servidor servidor = ServidorBusiness.getCurrentInstance(mActivity).getServidor();
            String path = new CameraBusiness(servidor, mActivity).getPathStreamRtsp(mCamera.getId());
            // If the server has no path for this camera, the task reports the generic
            // unavailable-cameras message instead of throwing.
            if (path == null) {
                mErrorMessage = mActivity.getString(R.string.error_cams_unavailable);
                return null;
            }
            return NetworkUtils.getUrlStreamRtsp(servidor, path, null);
        } catch (NetworkException e) {
            mErrorMessage = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        // A null URL is reported as a failure, whether it came from either failure branch or from
        // getUrlStreamRtsp itself.
        if (url == null) {
            mListener.requestFailed(mErrorMessage);
        } else {
            // The address is saved on the camera before the listener runs, so the listener can
            // already read it there.
            mCamera.setStream_rtsp(url);
            mListener.requestCompleted(url);
        }
    }
}
