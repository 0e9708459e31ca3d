/*
 * Builds one full-screen page per camera for a ViewPager. Each page shows either JPEG frames
 * polled into a PhotoView or an RTSP stream on a texture view, chosen by whether the server's RTSP
 * port is nonzero. instantiateItem inflates a page, wires its controls, starts background lookups
 * for recording and PTZ support, and stores the page in pageMap so the public methods can reach it
 * later by position. downloadImageIntoImageView drives a self-rescheduling frame loop, controlled
 * by the adapter-wide selectedCamera and hourSelected fields that all pages share. The host must
 * be a CameraZoomActivity, because the code casts context to it throughout.
 */
package com.lorvilio.dguard_android.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.cameras.CameraViewHolder;
import com.lorvilio.dguard_android.activitys.cameras.CameraZoomActivity;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.PTZBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Preset;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.ui.DataResponse;
import com.lorvilio.dguard_android.util.ui.PabloPicasso;
import com.lorvilio.dguard_android.util.ui.ZoomableVideoView;
import com.squareup.picasso.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.api.BackgroundExecutor;

import uk.co.senab.photoview.PhotoView;

/**
 * The activity casts in this adapter fail with ClassCastException unless the Activity passed in is
 * a CameraZoomActivity.
 */
public class CameraZoomViewPagerAdapter extends PagerAdapter {

    /**
     * Host activity, used for inflating, resources, preferences, UI-thread posting and calls into
     * CameraZoomActivity.
     */
    private Activity context;
    private ArrayList<Camera> mArrayList;
    private Servidor server;
    /**
     * The only camera whose frame loop keeps rescheduling and whose load errors are shown. It is
     * compared by reference (==), so it must hold the very object taken from mArrayList.
     */
    private Camera selectedCamera = new Camera();
    /**
     * Yields "dd/MM/yyyy". Callers then swap the slashes for dashes before putting the value into
     * a URL.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Non-null while recorded images are shown. The time buttons store "HH-mm" here and the date
     * picker stores "HH-mm-00". Live mode and camera switches set it back to null.
     */
    private String hourSelected;
    private String dateSelected;
    /**
     * Set by the first page instantiated and never reset. Only that page starts the stream, or
     * does the early image download, through the first branch of instantiateItem.
     */
    private boolean mInitializedVideo = false;
    /**
     * Maps a position to its inflated page. instantiateItem fills it and destroyItem empties it.
     * The public lookups below need the position to be instantiated; otherwise get returns null
     * and findViewById throws.
     */
    private Map<Integer, View> pageMap = new HashMap<>();
    /**
     * The PhotoViews whose pending Picasso requests stop() cancels. destroyItem removes a page's
     * PhotoView from this list.
     */
    private List<ImageView> imageViews;
    /**
     * Recomputed in every instantiateItem from the server's RTSP port. changeRtspMode never
     * updates it, so it reflects the server and not the page's current mode.
     */
    private boolean mIsRtsp = false;
    /**
     * The single error Snackbar shared by all pages. Each new load error replaces the reference.
     */
    private Snackbar mSnackBar = null;
    /**
     * Seek bar progress that sets the overlay transparency, shared by all pages. It is loaded from
     * preferences with a default of 70.
     */
    private int mAlphaValue = 70;
    /**
     * Preset lists keyed by camera id, filled by the background capability task. A lookup stays
     * null until that task has stored the camera's list.
     */
    private HashMap<String, List<Preset>> presets;

    /**
     * Keeps the caller's list rather than a copy, so getCount and getCamera read its current
     * contents.
     */
    public CameraZoomViewPagerAdapter(Activity context, ArrayList<Camera> arrayList) {
        this.context = context;
        this.mArrayList = arrayList;
        presets = new HashMap<>();
        imageViews = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    public Camera getCamera(int position) {
        return mArrayList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the inflated view itself, because instantiateItem returns
        // convertView.
        return view == object;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent. The page is attached to the container near the end of this
        // method.
        final View convertView = context.getLayoutInflater().inflate(R.layout.fragment_camera_fullscreen, null);

        // The server is re-read for every page. The field is also used later by getURL and
        // getUrlForProximaImageDownload.
        final ServidorBusiness current = ServidorBusiness.getCurrentInstance(context);
        server = current.getServidor();
        final CameraBusiness cb = new CameraBusiness(current.getServidor(), context);
        final Calendar calendar = Calendar.getInstance();
        final Camera camera = mArrayList.get(position);
        final TextView hourCamera = convertView.findViewById(R.id.tv_hour);

        final SeekBar seekBar = convertView.findViewById(R.id.seek_bar_transparency);

        final LinearLayout llCentralControllers = convertView.findViewById(R.id.ll_central_controllers);
        final FrameLayout flSeekBar = convertView.findViewById(R.id.fl_seek_bar);
        final FrameLayout directionsBar = convertView.findViewById(R.id.directions);
        final LinearLayout zoomBar = convertView.findViewById(R.id.zoom);
        final VideoView videoView = convertView.findViewById(R.id.videoView);

        PhotoView pvImage = convertView.findViewById(R.id.iv_photo);
        ZoomableVideoView zoomableVideoView = convertView.findViewById(R.id.textureView);
        final LinearLayout layoutButtons = convertView.findViewById(R.id.ll_buttons);

        // A nonzero RTSP port puts the whole adapter in stream mode. The two lines below show the
        // texture view for RTSP and the PhotoView otherwise.
        mIsRtsp = server.getPorta_rtsp() != 0;

        pvImage.setVisibility(mIsRtsp ? View.GONE : View.VISIBLE);
        zoomableVideoView.setVisibility(mIsRtsp ? View.VISIBLE : View.GONE);

        adjustIconStreamMode(mIsRtsp, convertView);

        // Reads the saved value on every page, so a new page matches the transparency last saved
        // from any page.
        mAlphaValue = Prefs.with(context).getInt(context.getString(R.string.prefs_key_controllers_alpha), 70);

        seekBar.setProgress(mAlphaValue);

        // Example: the default 70 gives an alpha of 0.79 on all four control groups.
        setAlphaValue(flSeekBar, llCentralControllers, directionsBar, zoomBar);

        // Only the first page created starts playback. Posting defers initializeVideo until after
        // this method has returned and the page has been added to the container.
        if (mIsRtsp && !mInitializedVideo) {
            mInitializedVideo = true;

            selectedCamera = camera;

            zoomableVideoView.post(new Runnable() {
                @Override
                public void run() {
                    ((CameraZoomActivity) context).initializeVideo(zoomableVideoView, camera);
                }
            });
        } else if (!mInitializedVideo) {
            mInitializedVideo = true;

            selectedCamera = camera;

            final Map<String, String> headers = current.getHeaders();
            downloadImageIntoImageView(headers, cb.getURL(camera), pvImage, hourCamera, 30, camera);
        }

        // A tap on the stream toggles the bars, just as a single tap on the photo does below.
        zoomableVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVisibilityTopBar(convertView);
            }
        });

        // A single confirmed tap toggles the bars. A double tap zooms in by 0.5 around the touched
        // point.
        pvImage.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                changeVisibilityTopBar(convertView);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                pvImage.setScale(pvImage.getScale() + 0.5f, event.getX(), event.getY(), true);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                // Consumes the rest of the double-tap gesture so that it is not handled a second
                // time.
                return true;
            }

        });

        // This VideoView is shown only when Live is pressed on a cloud server.
        videoView.setVisibility(View.GONE);

        // Tracked so that stop() can cancel this page's pending image loads.
        imageViews.add(pvImage);
        setCameraName(convertView, camera);
        final Button buttonSetTime = convertView.findViewById(R.id.set_time);
        final Button buttonTime1h = convertView.findViewById(R.id.delay_1h);
        final Button buttonTime30m = convertView.findViewById(R.id.delay_30m);
        final Button buttonTime5m = convertView.findViewById(R.id.delay_5m);
        final Button buttonLive = convertView.findViewById(R.id.live);
        // changeVisibilityTopBar casts this tag to int, so it must be set before the first tap.
        // Here it marks Live as checked.
        buttonLive.setTag(R.drawable.bg_button_live_checked);

        // Alpha follows the drag as it happens. The preference is written only once, when the
        // finger lifts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAlphaValue = progress;

                setAlphaValue(flSeekBar, llCentralControllers, directionsBar, zoomBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving on release keeps preference writes to one per drag.
                Prefs.with(context).save(context.getString(R.string.prefs_key_controllers_alpha), seekBar.getProgress());
            }
        });

        // Opens the date-time picker. Recorded images load only after the dialog's OK is pressed.
        buttonSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButtonsColors(convertView);
                view.setBackground(context.getResources().getDrawable(R.drawable.bg_button_set_time_checked));
                MiscUtil.makeAnimationImageView(view, context);
                showDateTimerPicker(camera, current, convertView, hourCamera, calendar, position);
            }
        });

        buttonTime1h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButtonsColors(convertView);
                view.setBackgroundColor(context.getResources().getColor(R.color.theme_client_primary));
                MiscUtil.makeAnimationImageView(view, context);
                // 3600 * 1000 = 3,600,000 ms, which fits in an int. The 30-minute button below
                // uses 1,800,000 ms.
                final Date date1HourAgo = new Date(System.currentTimeMillis() - 3600 * 1000);
                showImagesCameraForTimer(date1HourAgo, camera, current, convertView, hourCamera, position);
            }
        });

        buttonTime30m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButtonsColors(convertView);
                view.setBackgroundColor(context.getResources().getColor(R.color.theme_client_primary));
                MiscUtil.makeAnimationImageView(view, context);
                final Date date30MinutesAgo = new Date(System.currentTimeMillis() - 1800 * 1000);
                showImagesCameraForTimer(date30MinutesAgo, camera, current, convertView, hourCamera, position);
            }

        });

        buttonTime5m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButtonsColors(convertView);
                view.setBackgroundColor(context.getResources().getColor(R.color.theme_client_primary));
                MiscUtil.makeAnimationImageView(view, context);
                // Calendar arithmetic reaches the same result as subtracting 300,000 ms from the
                // current time.
                Calendar date5MinutesAgo = Calendar.getInstance();
                date5MinutesAgo.add(Calendar.MINUTE, -5);
                showImagesCameraForTimer(date5MinutesAgo.getTime(), camera, current, convertView, hourCamera, position);
            }
        });

        // Live brings back the zoom and direction bars that the time modes hide. It also clears
        // hourSelected, so the frame loop fetches live frames again.
        buttonLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomBar.setVisibility(View.VISIBLE);
                directionsBar.setVisibility(View.VISIBLE);

                clearButtonsColors(convertView);

                view.setBackground(context.getResources().getDrawable(R.drawable.bg_button_live_checked));
                view.setTag(R.drawable.bg_button_live_checked);

                MiscUtil.makeAnimationImageView(view, context);
                hourSelected = null;
                ((CameraZoomActivity) context).onStartLoading();

                // Cloud servers play camera.getUrl() in the VideoView. Both the error and the
                // prepared callbacks end the loading state.
                if (NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), context)) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(camera.getUrl()));
                    videoView.start();
                    videoView.requestFocus();
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog of its own; loading ends.
                            ((CameraZoomActivity) context).onFinishLoading();
                            return true;
                        }
                    });

                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            ((CameraZoomActivity) context).onFinishLoading();
                        }

                    });

                    // Shows the current time plus one second once. Nothing in this adapter updates
                    // that text afterwards.
                    final Calendar newCalendar = Calendar.getInstance();
                    getDatetimeVideo(hourCamera, newCalendar);
                } else if (!mIsRtsp) {
                    hourCamera.setVisibility(View.VISIBLE);
                    final Map<String, String> headers = current.getHeaders();
                    downloadImageIntoImageView(headers, cb.getURL(camera), pvImage, hourCamera, 30, camera);
                } else {
                    hourCamera.setVisibility(View.GONE);
                    ((CameraZoomActivity) context).onFinishLoading();
                    changeRtspMode(position, true, true);
                }
            }
        });

        {
            // Resolution choice applies only to JPEG frames, so it is hidden in RTSP mode. The row
            // and its button open the same popup.
            LinearLayout mLinearResolucao = convertView.findViewById(R.id.linear_resolution);

            mLinearResolucao.setVisibility(mIsRtsp ? View.GONE : View.VISIBLE);

            mLinearResolucao.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MiscUtil.makeAnimationImageView(v.findViewById(R.id.button), context);

                    ((CameraZoomActivity) context).showFilterPopup(v, pvImage);
                }
            });

            Button btnResolution = convertView.findViewById(R.id.button);

            btnResolution.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MiscUtil.makeAnimationImageView(v, context);

                    ((CameraZoomActivity) context).showFilterPopup(v, pvImage);
                }

            });
        }

        {
            // Both the exit row and the exit button cancel every tracked image load before going
            // back.
            Button btnExit = convertView.findViewById(R.id.button_exit);
            // Captured because `this` inside the anonymous listeners refers to the listener, not
            // the adapter.
            final CameraZoomViewPagerAdapter pager = this;

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.stop();

                    MiscUtil.makeAnimationImageView(v, context);

                    context.onBackPressed();
                }

            });

            LinearLayout linearExit = convertView.findViewById(R.id.linear_exit);
            linearExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.stop();

                    MiscUtil.makeAnimationImageView(v.findViewById(R.id.button_exit), context);

                    context.onBackPressed();
                }

            });
        }

        startCircleRecordAnim(convertView);

        // Each direction and zoom button gets its own MoveListener bound to this camera. The
        // capability task below makes the supported ones visible.
        final ImageButton buttonUp = convertView.findViewById(R.id.button_up);
        buttonUp.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.UP, context, camera));

        final ImageButton buttonDown = convertView.findViewById(R.id.button_down);
        buttonDown.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.DOWN, context, camera));

        final ImageButton buttonLeft = convertView.findViewById(R.id.button_left);
        buttonLeft.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.LEFT, context, camera));

        final ImageButton buttonRight = convertView.findViewById(R.id.button_right);
        buttonRight.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.RIGHT, context, camera));

        final ImageButton buttonPlus = convertView.findViewById(R.id.button_plus);
        buttonPlus.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.ZOOM_IN, context, camera));

        final ImageButton buttonMinus = convertView.findViewById(R.id.button_minus);
        buttonMinus.setOnTouchListener(new MoveListener(PTZBusiness.PTZAction.ZOOM_OUT, context, camera));

        // The preset list passed on is null until loadPresets has stored it for this camera.
        LinearLayout linearPreset = convertView.findViewById(R.id.linear_preset);

        linearPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtil.makeAnimationImageView(v.findViewById(R.id.button_preset), context);

                ((CameraZoomActivity) context).showPresets(v, camera, presets.get(camera.getId()));
            }
        });

        Button btnPreset = convertView.findViewById(R.id.button_preset);

        btnPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtil.makeAnimationImageView(v, context);

                ((CameraZoomActivity) context).showPresets(v, camera, presets.get(camera.getId()));
            }
        });

        // Passes the PhotoView, so the save uses whatever frame that view is showing.
        LinearLayout linearSaveImage = convertView.findViewById(R.id.linear_save_image);

        linearSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtil.makeAnimationImageView(v.findViewById(R.id.button_save_image), context);

                ((CameraZoomActivity) context).saveImageOnDisk(pvImage, camera);
            }
        });

        Button btnSaveImage = convertView.findViewById(R.id.button_save_image);

        btnSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtil.makeAnimationImageView(v, context);

                ((CameraZoomActivity) context).saveImageOnDisk(pvImage, camera);
            }
        });

        // Cloud servers hide resolution and image saving, and this method starts no background
        // lookups or image download for them.
        if (NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), context)) {
            convertView.findViewById(R.id.linear_resolution).setVisibility(View.GONE);
            convertView.findViewById(R.id.linear_save_image).setVisibility(View.GONE);
        } else {
            // The network query runs off the UI thread, and only the visibility change is posted
            // back. The recording buttons appear only when hasRecording reports true; any
            // Throwable leaves them unchanged.
            BackgroundExecutor.Task enableRecordingInfo = new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    ServidorBusiness current = ServidorBusiness.getCurrentInstance(context);

                    try {
                        CameraBusiness cb = new CameraBusiness(current.getServidor(), context);
                        final Boolean recordingEnabled = cb.hasRecording(camera);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (recordingEnabled) {
                                    layoutButtons.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Throwable ignored) {
                    }
                }
            };

            BackgroundExecutor.execute(enableRecordingInfo);

            // Runs PTZ queries in the background and collects the views to show. They are made
            // visible in a single UI-thread pass, because views may only be touched on that
            // thread.
            BackgroundExecutor.Task loadPresets = new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    try {
                        PTZBusiness pb = new PTZBusiness(ServidorBusiness.getCurrentInstance(context).getServidor(), context);
                        final List<View> visibleElements = new ArrayList<>();

                        // Example: capabilities ["pan", "zoom"] show left, right, the preset row
                        // (with its presets loaded), plus and minus. "tilt" alone shows only up
                        // and down.
                        for (String ptz : pb.listPtz(Camera.getNormalInstance(camera))) {
                            switch (ptz) {
                                case "tilt":
                                    visibleElements.add(buttonUp);
                                    visibleElements.add(buttonDown);
                                    break;
                                case "pan":
                                    visibleElements.add(buttonLeft);
                                    visibleElements.add(buttonRight);
                                    // pan also enables the presets
                                case "preset":
                                    visibleElements.add(linearPreset);

                                    // Only "pan" and "preset" fetch presets, and for each of them
                                    // this is a second network call inside the loop.
                                    List<Preset> camPresets = pb.listPresets(Camera.getNormalInstance(camera));

                                    presets.put(camera.getId(), camPresets);
                                    break;
                                case "zoom":
                                    visibleElements.add(buttonPlus);
                                    visibleElements.add(buttonMinus);
                                    break;
                            }
                        }

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (View v : visibleElements) {
                                    v.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    } catch (Throwable ignored) {
                    }
                }
            };

            BackgroundExecutor.execute(loadPresets);

            // In image mode, every non-cloud page starts its own live frame loop, whichever page
            // was instantiated first.
            if (!mIsRtsp) {
                final Map<String, String> headers = current.getHeaders();
                downloadImageIntoImageView(headers, cb.getURL(camera), pvImage, hourCamera, 30, camera);
            }
        }

        container.addView(convertView);
        // Registers the page so the position-based methods below can find it.
        pageMap.put(position, convertView);

        return convertView;
    }

    /**
     * Maps progress linearly onto alpha 0.3 + 0.007 × progress. Progress 0 gives 0.3, 70 gives
     * 0.79 and 100 gives 1.0, so the controls never become fully invisible.
     */
    private void setAlphaValue(FrameLayout flSeekBar, LinearLayout llCentralControllers, FrameLayout directionsBar, LinearLayout zoomBar) {
        float alpha = (float) ((mAlphaValue * 0.007) + 0.3);

        flSeekBar.setAlpha(alpha);
        llCentralControllers.setAlpha(alpha);
        directionsBar.setAlpha(alpha);
        zoomBar.setAlpha(alpha);
    }

    /**
     * The top bar's visibility decides the direction. Hiding acts on the top, bottom, direction
     * and seek bars; the zoom bar is never touched here.
     */
    private void changeVisibilityTopBar(View convertView) {
        LinearLayout topBar = convertView.findViewById(R.id.topbar);
        LinearLayout bottomBar = convertView.findViewById(R.id.bottombar);
        FrameLayout directionsBar = convertView.findViewById(R.id.directions);
        FrameLayout seekBar = convertView.findViewById(R.id.fl_seek_bar);
        final Button buttonLive = convertView.findViewById(R.id.live);

        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            directionsBar.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);

            // The direction pad comes back only in live mode, which clearButtonsColors and the
            // Live button record in this tag.
            if ((int) buttonLive.getTag() == R.drawable.bg_button_live_checked) {
                directionsBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the stream view of an instantiated page so the activity can attach its player to it.
     */
    public TextureView getSurfaceView(int position) {
        View convertView = pageMap.get(position);

        return convertView.findViewById(R.id.textureView);
    }

    /**
     * Brings a page up to the shared alpha after it was changed on another page. Nothing happens
     * when the page already matches.
     */
    public void checkSeekbar(int position) {
        View convertView = pageMap.get(position);

        SeekBar seekBar = convertView.findViewById(R.id.seek_bar_transparency);

        if (seekBar.getProgress() != mAlphaValue) {
            seekBar.setProgress(mAlphaValue);

            LinearLayout llCentralControllers = convertView.findViewById(R.id.ll_central_controllers);
            FrameLayout flSeekBar = convertView.findViewById(R.id.fl_seek_bar);
            FrameLayout directionsBar = convertView.findViewById(R.id.directions);
            LinearLayout zoomBar = convertView.findViewById(R.id.zoom);

            setAlphaValue(flSeekBar, llCentralControllers, directionsBar, zoomBar);
        }
    }

    /**
     * Looks up a view by id inside the page at index. That page must be instantiated.
     */
    public LinearLayout getBarBottons(int index, int id) {
        View convertView = pageMap.get(index);

        return convertView.findViewById(id);
    }

    /**
     * The same lookup as getBarBottons, typed as a FrameLayout.
     */
    public FrameLayout getSeekBar(int index, int id) {
        View convertView = pageMap.get(index);

        return convertView.findViewById(id);
    }

    /**
     * Same as the four-argument form with keepSurface false: the player is released when switching
     * to images.
     */
    public void changeRtspMode(int index, boolean changed, boolean refreshImage) {
        changeRtspMode(index, changed, refreshImage, false);
    }

    /**
     * changed=true shows the stream and starts playback. changed=false shows images, releases the
     * player unless keepSurface is set, and downloads a live frame only when refreshImage is set.
     * mIsRtsp is left as it is.
     */
    public void changeRtspMode(int index, boolean changed, boolean refreshImage, boolean keepSurface) {
        View convertView = pageMap.get(index);

        adjustIconStreamMode(changed, convertView);

        PhotoView pvImage = convertView.findViewById(R.id.iv_photo);
        ZoomableVideoView zoomableVideoView = convertView.findViewById(R.id.textureView);
        TextView hourCamera = convertView.findViewById(R.id.tv_hour);
        LinearLayout linearResolucao = convertView.findViewById(R.id.linear_resolution);

        pvImage.setVisibility(changed ? View.GONE : View.VISIBLE);
        // keepSurface overrides the mode. With keepSurface true the texture view stays visible
        // even in image mode.
        zoomableVideoView.setVisibility(keepSurface ? View.VISIBLE : changed ? View.VISIBLE : View.GONE);
        linearResolucao.setVisibility(changed ? View.GONE : View.VISIBLE);

        final Camera camera = mArrayList.get(index);

        // Makes this camera the one whose frame loop and errors count.
        selectedCamera = camera;

        if (!changed) {
            if (!keepSurface) {
                ((CameraZoomActivity) context).releasePlayer();
            }

            // The time buttons pass refreshImage=false, because they start their own recorded
            // download right afterwards.
            if (refreshImage) {
                final ServidorBusiness current = ServidorBusiness.getCurrentInstance(context);
                server = current.getServidor();

                final CameraBusiness cb = new CameraBusiness(current.getServidor(), context);

                final Map<String, String> headers = current.getHeaders();

                downloadImageIntoImageView(headers, cb.getURL(camera), pvImage, hourCamera, 30, camera);
            }
        } else {
            // Cleared before playback so that isPlayingVideoRecorded reports false in stream mode.
            hourSelected = null;
            ((CameraZoomActivity) context).initializeVideo(zoomableVideoView, camera);
        }
    }

    /**
     * Shows "RTSP" when changed is true and "JPG" otherwise.
     */
    private void adjustIconStreamMode(boolean changed, View convertView) {
        TextView tvStreamMode = convertView.findViewById(R.id.tv_stream_mode);
        tvStreamMode.setText(changed ? "RTSP" : "JPG");
    }

    /**
     * Switches the page to recorded images from the given moment. Example: 14:05 gives
     * hourSelected "14-05", and the date becomes dd-MM-yyyy. In RTSP mode the page first drops to
     * image mode without a live download.
     */
    private void showImagesCameraForTimer(Date date, Camera camera, ServidorBusiness before, View convertView, TextView hourCamera, int index) {
        if (mIsRtsp) {
            changeRtspMode(index, false, false);
            ((CameraZoomActivity) context).onStartLoading();
        }

        selectedCamera = camera;

        dateSelected = dateFormatter.format(date.getTime()).replace("/", "-");
        hourCamera.setVisibility(View.VISIBLE);
        hourSelected = new SimpleDateFormat("HH:mm").format(date.getTime()).replace(":", "-");

        // Quality is fixed at "100" for recorded frames, whatever the resolution popup shows.
        String url = getUrlForImageDownload(camera, dateSelected, "100", hourSelected);
        LinearLayout linearZoom = convertView.findViewById(R.id.zoom);
        FrameLayout linearDirecoes = convertView.findViewById(R.id.directions);
        linearZoom.setVisibility(View.GONE);
        linearDirecoes.setVisibility(View.GONE);
        PhotoView view = convertView.findViewById(R.id.iv_photo);
        // A placeholder is set first so the last live frame does not stay on screen while the
        // recorded one loads.
        view.setImageDrawable(context.getResources().getDrawable(mIsRtsp ? R.drawable.no_signal_error : R.drawable.no_signal));
        // Passing the page view works because downloadImageIntoImageView finds the PhotoView
        // through findViewById, which also matches a view's own id.
        downloadImageIntoImageView(before.getHeaders(), url, convertView, hourCamera, 30, camera);
    }

    /**
     * Advances the given calendar by one second and writes it as "dd/MM/yyyy HH:mm:ss".
     */
    private void getDatetimeVideo(final TextView hourCamera, final Calendar calendar) {
        final SimpleDateFormat sdfTimerview = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        calendar.add(Calendar.SECOND, 1);
        hourCamera.setText(sdfTimerview.format(calendar.getTime()));
    }

    /**
     * Makes page j the selected camera in live mode and restarts its frame loop. Loops of other
     * cameras stop at their next tick, because camera no longer equals selectedCamera. Page j must
     * be instantiated.
     */
    public void setCameraSelected(int j) {
        selectedCamera = getCamera(j);
        hourSelected = null;

        View convertView = pageMap.get(j);

        final ServidorBusiness current = ServidorBusiness.getCurrentInstance(context);
        final CameraBusiness cb = new CameraBusiness(current.getServidor(), context);

        final Map<String, String> headers = current.getHeaders();
        final String imageUrl = cb.getURL(selectedCamera);

        PhotoView pvImage = convertView.findViewById(R.id.iv_photo);
        final TextView hourCamera = convertView.findViewById(R.id.tv_hour);
        downloadImageIntoImageView(headers, imageUrl, pvImage, hourCamera, 30, selectedCamera);
    }

    /**
     * Builds a picker dialog capped at the current time, so future moments cannot be chosen.
     * Nothing loads until OK is pressed.
     */
    private void showDateTimerPicker(final Camera camera, final ServidorBusiness before, final View convertView, final TextView hourCamera, Calendar c, final int index) {
        selectedCamera = camera;
        hourCamera.setVisibility(View.VISIBLE);
        View viewDialog = LayoutInflater.from(context).inflate(R.layout.dialog_datetime_custom, null);
        final SingleDateAndTimePicker singleDateAndTimePicker = viewDialog.findViewById(R.id.singledatetime);
        singleDateAndTimePicker.setMaxDate(Calendar.getInstance().getTime());
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(viewDialog);
        dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PhotoView view = convertView.findViewById(R.id.iv_photo);
                        view.setImageDrawable(null);
                        Date date = singleDateAndTimePicker.getDate();
                        final LinearLayout linearZoom = convertView.findViewById(R.id.zoom);
                        FrameLayout linearDirecoes = convertView.findViewById(R.id.directions);
                        linearZoom.setVisibility(View.GONE);
                        linearDirecoes.setVisibility(View.GONE);
                        dateSelected = dateFormatter.format(date.getTime()).replace("/", "-");
                        // Example: 09:07 becomes "09-07-00". The seconds are always zero and the
                        // date is taken from the same picked value.
                        hourSelected = String.format("%02d", date.getHours()) + "-" + String.format("%02d", date.getMinutes()) + "-00";
                        String url = getUrlForImageDownload(camera, dateSelected, "100", hourSelected);

                        // In RTSP mode the page drops to image mode before the recorded download.
                        if (mIsRtsp) {
                            ((CameraZoomActivity) context).onStartLoading();
                            changeRtspMode(index, false, false);
                        }

                        downloadImageIntoImageView(before.getHeaders(), url, convertView, hourCamera, 30, camera);
                    }
                }).show().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#181818")));
    }

    /**
     * Loads the fade-in and fade-out animations and starts them on the recording dot of the page.
     */
    private void startCircleRecordAnim(View convertView) {
        ImageView recordIcon = convertView.findViewById(R.id.circle_record);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        recordIcon.startAnimation(fadeIn);
        recordIcon.startAnimation(fadeOut);
    }

    /**
     * Builds a getimagem.cgi URL for the camera at the given date and hour.
     */
    public String getUrlForImageDownload(Camera camera, String data, String resolucao, String hora) {
        return getURL(camera, data, resolucao, hora, "player/getimagem.cgi");
    }

    /**
     * Normalises the inputs again: "14:05" becomes "14-05", "100%" becomes "100", and slashes in
     * the date become dashes. It uses the server field from the last instantiateItem or
     * changeRtspMode refresh.
     */
    private String getURL(Camera camera, String data, String resolucao, String hora, String method) {
        HashMap<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());
        params.put("qualidade", resolucao.replace("%", ""));
        params.put("data", data.replace("/", "-"));
        params.put("hora", hora.replace(":", "-"));
        return NetworkUtils.getUrl(server, NetworkUtils.getCgiNameWithServidor(server, method), params);
    }

    /**
     * Takes only camera and quality, with no date or hour. The frame loop calls it for every
     * recorded frame after the first one.
     */
    public String getUrlForProximaImageDownload(Camera camera, String resolucao) {
        HashMap<String, String> params = new HashMap<>();
        params.put("camera", camera.getId());
        params.put("qualidade", resolucao.replace("%", ""));
        return NetworkUtils.getUrl(server, NetworkUtils.getCgiNameWithServidor(server, "player/getproxima.cgi"), params);
    }

    /**
     * Resets all five time buttons to unchecked and hides the timestamp. Setting the Live tag to
     * unchecked keeps the direction pad hidden when the bars are toggled later.
     */
    private void clearButtonsColors(View convertView) {
        final TextView hourCamera = convertView.findViewById(R.id.tv_hour);
        hourCamera.setVisibility(View.GONE);

        final Button setTime = convertView.findViewById(R.id.set_time);
        setTime.setBackground(context.getResources().getDrawable(R.drawable.bg_button_set_time));
        final Button delay5m = convertView.findViewById(R.id.delay_5m);
        delay5m.setBackgroundColor(context.getResources().getColor(R.color.theme_bg_bar_light));
        final Button delay30m = convertView.findViewById(R.id.delay_30m);
        delay30m.setBackgroundColor(context.getResources().getColor(R.color.theme_bg_bar_light));
        final Button delay1h = convertView.findViewById(R.id.delay_1h);
        delay1h.setBackgroundColor(context.getResources().getColor(R.color.theme_bg_bar_light));
        final Button live = convertView.findViewById(R.id.live);

        live.setBackground(context.getResources().getDrawable(R.drawable.bg_button_live));
        // This tag is what changeVisibilityTopBar checks, so it must change together with the
        // background.
        live.setTag(R.drawable.bg_button_live);
    }

    private void setCameraName(View convertView, Camera camera) {
        TextView tv = convertView.findViewById(R.id.tvCamera);
        // Puts the name view in the selected state, which a TextView needs before it will marquee.
        tv.setSelected(true);
        tv.setText(camera.getName());
    }

    /**
     * Cancels the pending Picasso load of every tracked PhotoView. Frames already scheduled
     * through a Handler are not cancelled here.
     */
    public void stop() {
        for (ImageView iv : imageViews) {
            PabloPicasso.with(context, null).cancelRequest(iv);
        }
    }

    /**
     * One tick of the frame loop. It tags the view with url, loads the frame, and on success
     * schedules the next tick after `time` ms. The loop ends when the tag changes, when the view
     * leaves the screen, or when camera is no longer selectedCamera. In recorded mode each
     * following tick asks for the next image URL.
     */
    void downloadImageIntoImageView(final Map<String, String> headers, final String url, final View convertView, final TextView hourCamera, final int time, final Camera camera) {
        // Releases the player when the server uses RTSP, the camera has a stream and the player is
        // not playing.
        if (mIsRtsp && camera.getStream_rtsp() != null && !((CameraZoomActivity) context).isPlaying()) {
            ((CameraZoomActivity) context).releasePlayer();
        }

        final PhotoView photoView = convertView.findViewById(R.id.iv_photo);
        // The view keeps the url of the loop that loaded it last: a loop whose next frame was
        // already scheduled when Live or a time button started another one ends there.
        photoView.setTag(R.id.iv_photo, url);

        // The stored index picks an entry of CameraViewHolder.RESOLUTIONS and defaults to 1. An
        // index outside that array throws.
        final Integer resolucaoIndex = Prefs.with(context.getApplicationContext()).getInt("camera_resolution", 1);
        // The "&" assumes url already carries a query string, which getURL and getCameraURL build
        // through NetworkUtils.getUrl.
        final String aUrl = url + "&resolucao=" + CameraViewHolder.RESOLUTIONS[resolucaoIndex];

        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                // The response data is keyed by the full URL, resolution included, so it must be
                // looked up with aUrl rather than url.
                DataResponse drs = PabloPicasso.responseData.get(aUrl);
                if (mSnackBar != null && mSnackBar.isShown()) {
                    mSnackBar.dismiss();
                }

                // Off screen the timestamp is cleared. With no response data it shows the loading
                // label.
                if (!photoView.isShown()) {
                    hourCamera.setText("");
                } else if (drs != null) {
                    hourCamera.setText(drs.getWeekDayAndHour());
                } else {
                    hourCamera.setText(R.string.lbl_action_load);
                }
                // keep polling the next frame while the image is on screen and its camera is still selected
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Rect scrollBounds = new Rect();
                        // The tag is compared by reference, so only the loop that set this exact
                        // url object continues.
                        if (photoView.getTag(R.id.iv_photo) == url && photoView.getGlobalVisibleRect(scrollBounds)) {
                            // In recorded mode the next tick requests the next image for the
                            // camera. It keeps the same delay and re-tags the view with the new
                            // URL.
                            if (hourSelected != null && camera == selectedCamera) {
                                ((CameraZoomActivity) context).onFinishLoading();
                                String url = getUrlForProximaImageDownload(camera, "100");
                                downloadImageIntoImageView(headers, url, convertView, hourCamera, time, camera);
                            } else if (camera == selectedCamera) {
                                ((CameraZoomActivity) context).onFinishLoading();
                                // The delay drops by 10 ms per tick down to 30: 60 → 50 → 40 → 30.
                                // Every caller here passes 30, so the delay stays at 30.
                                int t = time > 30 ? time - 10 : time;
                                downloadImageIntoImageView(headers, url, convertView, hourCamera, t, camera);
                            }
                        }
                    }
                }, time);
            }

            @Override
            public void onError() {
                // Errors of non-selected cameras are ignored. Their loop ends, because nothing
                // schedules another tick.
                if (camera == selectedCamera) {
                    if (mIsRtsp) {
                        ((CameraZoomActivity) context).onFinishLoading();
                    }
                    photoView.setImageDrawable(null);
                    // The error bar stays up until a later success, closeSnackBar, or the retry
                    // action dismisses it.
                    mSnackBar = Snackbar.make(context.findViewById(android.R.id.content), R.string.error_cams_images_empty, Snackbar.LENGTH_INDEFINITE);
                    mSnackBar.setAction(R.string.lbl_action_try_again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry waits `time` ms. It runs again only if the
                                    // PhotoView is still shown, and it reuses the URL without the
                                    // resolution suffix.
                                    photoView.invalidate();
                                    if (photoView.isShown()) {
                                        downloadImageIntoImageView(headers, url, convertView, hourCamera, time, camera);
                                    }
                                }
                            }, time);
                        }
                    });
                    mSnackBar.show();
                }
            }

        };

        // skipMemoryCache makes every tick fetch a fresh frame. noPlaceholder and noFade keep the
        // previous frame on screen until the new one replaces it.
        PabloPicasso.with(context, headers).load(aUrl).skipMemoryCache().noPlaceholder().noFade().into(photoView, callback);
    }

    /**
     * True while recorded images are shown. Any time button sets hourSelected, and the live button
     * or another page's live frames clear it.
     */
    public boolean isPlayingVideoRecorded() {
        return hourSelected != null;
    }

    /**
     * Removes the page from the container, from the cancel list and from the position map. Lookups
     * for this position then fail until it is created again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        imageViews.remove(((View) object).findViewById(R.id.iv_photo));
        pageMap.remove(position);
    }

    /**
     * Lets the activity dismiss the shared error bar, for example when it leaves or switches mode.
     */
    public void closeSnackBar() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        }
    }
}
