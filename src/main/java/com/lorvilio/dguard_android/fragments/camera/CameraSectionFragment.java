/*
 * Shows a server's cameras as a list or grid, with a player area above it for the selected camera.
 * doRequest loads the cameras on a background thread, either by layout name or from the server's
 * saved selection. It then hands them to doInUiThread, which builds the adapter, sizes the player
 * and, in RTSP mode, creates the RtspPlayer. Without RTSP, showImageIntoImageView keeps reloading
 * JPEG frames into an image view, and the view's tag ends the old reload chain when another camera
 * is chosen. mCameras and mIdSelectedPosition are shared by the player, the fullscreen launch and
 * the resume logic.
 */
package com.lorvilio.dguard_android.fragments.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.activitys.cameras.CameraViewHolder;
import com.lorvilio.dguard_android.activitys.cameras.CameraZoomActivity;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.fragments.video.BasicListFragment;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.WindowUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.ui.DataResponse;
import com.lorvilio.dguard_android.util.ui.PabloPicasso;
import com.lorvilio.dguard_android.util.ui.RotateFragmentListener;
import com.lorvilio.dguard_android.util.ui.RtspPlayer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_camera_section)
public class CameraSectionFragment extends RotateFragmentListener {
    /**
     * Argument key for the drawer section number reported to DGuardMainActivity in onCreateView.
     */
    private static final String ARG_SECTION_NUMBER = "section_number1";
    /**
     * Argument key for the layout name; a null value means the fragment shows the server's
     * selected cameras instead of a named layout.
     */
    private static final String LAYOUT_NAME = "layout_name";
    /**
     * Preference key read once in onCreate to pick RTSP or JPEG streaming for the whole fragment
     * lifetime.
     */
    private static final String PREF_CHECK_RTSP_SUPPORTED = "support_rtsp";
    /**
     * Set by setupAdapterMode; onResume scrolls with it, so it must exist before a nonzero
     * position is restored.
     */
    private RecyclerView.LayoutManager mLtManager;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private CameraBusiness mCameraBusiness;
    private ServidorBusiness mServidorBusiness;
    /**
     * Index into CameraViewHolder.RESOLUTIONS appended to each JPEG frame URL; defaults to 1 and
     * is changed by the resolution dialog.
     */
    private Integer mResolution;
    /**
     * Preference key holding OptionLayout.getValue() of the chosen list mode.
     */
    private static final String KEY_PRES_LAYOUT_MODE = "key_layout_show_mode";
    private boolean mIsRtsp;
    /**
     * Stays null until initializeRtsp runs, which happens only when mIsRtsp is true; every use
     * outside that path checks mIsRtsp or null first.
     */
    private RtspPlayer mRtsp = null;
    /**
     * Resolution menu item, captured when the camera menu is inflated and hidden while RTSP is
     * shown.
     */
    private MenuItem mIconResolution;
    /**
     * Cameras currently displayed; written by doRequest on the background thread and read by the
     * UI methods afterwards.
     */
    private ArrayList<Camera> mCameras = null;
    /**
     * Index in mCameras of the camera in the player; 0 also makes onResume reload the list instead
     * of restoring a position.
     */
    private int mIdSelectedPosition = 0;
    private OptionLayout mLayoutMode = OptionLayout.DESCRIPTION;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CameraSectionFragment newInstance(int sectionNumber) {
        // Instantiates the generated subclass, so the annotated views and thread methods work; a
        // null layout name selects the saved-selection mode.
        CameraSectionFragment fragment = new CameraSectionFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(LAYOUT_NAME, null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number and layout name.
     */
    public static CameraSectionFragment newInstance(int sectionNumber, String nameLayout) {
        // Same as the other factory, but a non-null nameLayout makes isLayout true and doRequest
        // loads that layout's cameras.
        CameraSectionFragment fragment = new CameraSectionFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(LAYOUT_NAME, nameLayout);
        fragment.setArguments(args);
        return fragment;
    }

    public CameraSectionFragment() {

    }

    // Views ui
    @ViewById(R.id.surface_view_fragment)
    SurfaceView mSurfaceView;
    @ViewById(R.id.image_view_fragment)
    ImageView mIvFragment;
    @ViewById(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @ViewById(R.id.tv_title_camera)
    TextView mTvTitleCamera;
    @ViewById(R.id.rl_layout_player)
    RelativeLayout mLayoutPlayer;
    @ViewById(R.id.empty_view)
    public LinearLayout emptyView;
    @ViewById(R.id.cv_title_camera)
    CardView mCardViewTitleCamera;
    @ViewById(R.id.pb_loading_rate)
    ProgressBar mPbLoadingRate;
    @ViewById(R.id.rl_loading)
    RelativeLayout mRlLoading;
    @ViewById(R.id.tv_loading_rate)
    TextView mTvLoadingRate;
    @ViewById(R.id.btn_add_cams)
    public Button btnAddCams;
    @ViewById(R.id.btn_select_grid)
    public ImageButton btnSelectGrid;
    @ViewById(R.id.btn_select_description)
    public ImageButton btnSelectDescription;
    @ViewById(R.id.bt_expand)
    ImageButton mBtExpand;
    @ViewById(R.id.rl_expand)
    RelativeLayout mRlExpand;
    @ViewById(R.id.mPager)
    ViewPager mPager;
    @ViewById(R.id.list_server_config)
    View menuItemList;
    public LinearLayout mLinearDots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three settings are read before the views exist; a stored layout value other than 1
        // to 3 would make getType return null.
        mIsRtsp = Prefs.with(getContext()).getBoolean(PREF_CHECK_RTSP_SUPPORTED, false);
        mResolution = Prefs.with(getContext()).getInt("camera_resolution", 1);
        mLayoutMode = OptionLayout.getType(Prefs.with(getContext()).getInt(KEY_PRES_LAYOUT_MODE, OptionLayout.DESCRIPTION.getValue()));
    }

    /**
     * Returning null leaves inflating the layout to the generated subclass; the options menu is
     * rebuilt so this section's items appear.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DGuardMainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        return null;
    }

    /**
     * Runs on the UI thread, so doRequest can call it from its background thread; OK closes the
     * shared dialog and returns to the layouts section.
     */
    @UiThread
    public void showAlertError(final String message) {
        MiscUtil.alertDialogMaterialOk(getString(R.string.lbl_error), message, getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MiscUtil.mMaterialDialog.dismiss();
                ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_LAYOUTS);
            }
        });
    }

    /**
     * Shows a plain error dialog through MiscUtil on the UI thread.
     */
    @UiThread
    void showErrorMessage(String message) {
        MiscUtil.alertDialogMaterialErro(message, getActivity());
    }

    /**
     * Runs off the UI thread because the camera listings are network calls; it always finishes by
     * passing mCameras to doInUiThread, even after an error, so a null or empty result shows the
     * empty view.
     */
    @Background
    void doRequest() {
        ServidorBusiness servidorBusiness = ServidorBusiness.getCurrentInstance(getActivity());
        CameraBusiness cameraBusiness = new CameraBusiness(ServidorBusiness.getCurrentInstance(getActivity()).getServidor(), getActivity());

        // Layout mode: a null or empty camera list for the layout is reported as an invalid
        // layout.
        if (isLayout()) {
            try {
                mCameras = cameraBusiness.listByLayoutName(getLayoutName());
                if (mCameras == null || mCameras.isEmpty()) {
                    showAlertError(getString(R.string.error_general_layout_invalid));
                }
            } catch (NetworkException e) {
                showAlertError(e.getMessage());
            }
        } else {
            // Selection mode: when the server is not a cloud one and a connection exists, selected
            // cameras missing from the server's full listing are dropped and the pruned selection
            // is saved.
            RealmList<Camera> realmCameras = new RealmList<>();
            RealmList<Camera> selectedCameras = servidorBusiness.getProperties().getSelectedCameras();
            if (selectedCameras.size() > 0
                    && !NetworkUtils.isCloud(servidorBusiness.getServidor(), (DGuardMainActivity) getContext())
                    && NetworkUtils.checkConnection((DGuardMainActivity) getContext())) {
                List<String> idCameras = new ArrayList<>();
                // If listAll throws, idCameras stays empty, no selected camera is kept, and an
                // empty selection is saved.
                try {
                    for (Camera camera : cameraBusiness.listAll()) {
                        idCameras.add(camera.getId());
                    }
                } catch (NetworkException e) {
                    e.printStackTrace();
                }
                for (Camera camera : selectedCameras) {
                    if (idCameras.contains(camera.getId())) {
                        realmCameras.add(camera);
                    }
                }
                // Saves only when at least one selected camera was dropped; e.g. a selection of A,
                // B, C with B gone from the server saves A, C.
                if (!realmCameras.containsAll(selectedCameras)) {
                    ServidorBusiness.getCurrentInstance(getActivity()).saveSelectedCameras(realmCameras);
                }
            }
            mCameras = cameraBusiness.realmToList(selectedCameras);
        }
        doInUiThread(mCameras);
    }

    /**
     * Puts the camera at position into the player; it returns quietly while no cameras are loaded.
     */
    public void setupCamera(int position) {
        if (mCameras == null || mCameras.isEmpty()) {
            return;
        }
        mTvTitleCamera.setText(mCameras.get(position).getName());
        mIdSelectedPosition = position;

        // The surface is hidden only in JPEG mode or before the first setup, so in JPEG mode every
        // call restarts the frame loop with the new camera's tag, ending the previous chain.
        if (mSurfaceView.getVisibility() != View.VISIBLE) {
            changeRtspMode(mIsRtsp, mCameras.get(position));
        }

        if (mIsRtsp) {
            mRtsp.setupInstance(mSurfaceView, mCameras.get(position));
        }
    }

    /**
     * Records the position without showing it and stops RTSP playback; onResume later scrolls to
     * it and calls setupCamera.
     */
    public void setupPosition(int position) {
        if (mIsRtsp) {
            mRtsp.resetPlayer();
        }
        mIdSelectedPosition = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A nonzero position means the list is already loaded and only the player needs restoring;
        // position 0 always triggers a fresh doRequest.
        if (mIdSelectedPosition != 0) {
            mLtManager.scrollToPosition(mIdSelectedPosition);
            setupCamera(mIdSelectedPosition);
        } else {
            doRequest();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed in callFullscreenMode; the "result" extra carries
        // the camera position to return to, defaulting to 0.
        if (requestCode == 1 && data != null) {
            setupPosition(data.getIntExtra("result", 0));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the RTSP player only while it is playing; the JPEG loop ends because the image
        // view is no longer shown.
        if (mRtsp != null && mRtsp.isPlaying()) {
            mRtsp.releasePlayer();
        }
    }

    /**
     * Builds the screen from the loaded cameras on the UI thread; cloud servers get a
     * BasicListFragment in mainContent instead of the player and list.
     */
    @UiThread
    void doInUiThread(final ArrayList<Camera> cameras) {
        if (cameras != null && cameras.size() > 0) {
            if (NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), getActivity())) {
                emptyView.setVisibility(View.GONE);
                mLayoutPlayer.setVisibility(View.GONE);
                mCardViewTitleCamera.setVisibility(View.GONE);
                Fragment newFragment = (new BasicListFragment()).newInstance(cameras);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.mainContent, newFragment, "BASIC").addToBackStack(null).commit();
            } else {
                if (isLayout()) {
                    ((DGuardMainActivity) getActivity()).changeTitle(getLayoutName());
                }

                if (mLayoutPlayer != null) {
                    mLayoutPlayer.setVisibility(View.VISIBLE);
                }

                // The indicator view is looked up in the activity, not in this fragment's layout.
                startCircleRecordAnim(getActivity().findViewById(R.id.lt_icon_rtsp));

                getLayoutGridVisibility();

                int colorText = WindowUtil.getColorPrimaryText(getActivity());

                btnSelectGrid.setColorFilter(colorText);
                btnSelectDescription.setColorFilter(colorText);
                btnSelectDescription.setOnClickListener(changesLayout());
                btnSelectGrid.setOnClickListener(changesLayout());

                mCardViewTitleCamera.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // The last flag tells the adapter to use its compact item layout for GRID or LIST,
                // and the detailed one for DESCRIPTION.
                mRecyclerViewAdapter = new RecyclerViewAdapter(getActivity(), cameras, this, mIdSelectedPosition,
                        (mLayoutMode == OptionLayout.GRID || mLayoutMode == OptionLayout.LIST));
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setHasFixedSize(true);

                // False, since the adapter was just created with the current mode and needs no
                // switch.
                setupAdapterMode(false);

                mRlExpand.setOnClickListener(listenerExpendFullscreen());
                mBtExpand.setOnClickListener(listenerExpendFullscreen());

                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

                // 16:9 player height based on the screen width
                ViewGroup.LayoutParams layoutParams = mLayoutPlayer.getLayoutParams();
                // Division happens first, so 1080 px wide gives 1080 / 16 = 67, then 67 * 9 = 603
                // px, not 607.5.
                int height = dm.widthPixels / 16 * 9;
                layoutParams.height = height;
                mLayoutPlayer.setLayoutParams(layoutParams);

                if (mIsRtsp) {
                    ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                    params.height = height;
                    mSurfaceView.setLayoutParams(params);

                    mSurfaceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callFullscreenMode();
                        }
                    });

                    mIvFragment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callFullscreenMode();
                        }
                    });

                    // The player is built for the surface's size; the camera at
                    // mIdSelectedPosition must exist in cameras.
                    initializeRtsp(params, dm, cameras.get(mIdSelectedPosition));
                }
            }
        } else {
            // No cameras: the empty view's button leads to the camera selection section.
            emptyView.setVisibility(View.VISIBLE);
            mLayoutPlayer.setVisibility(View.GONE);
            mCardViewTitleCamera.setVisibility(View.GONE);
            btnAddCams.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CHOOSE_CAMERAS);
                }
            });
        }
    }

    /**
     * Updates the text label of the stream-mode indicator held by the activity.
     */
    private void setIconStreamMode(boolean rtspMode) {
        TextView tv = getActivity().findViewById(R.id.lt_icon_rtsp).findViewById(R.id.tv_stream_mode);
        tv.setText(rtspMode ? "RTSP" : "JPG");
    }

    /**
     * Runs both fade animations from resources on the record circle inside the given indicator
     * view.
     */
    private void startCircleRecordAnim(View v) {
        ImageView ivRecord = v.findViewById(R.id.circle_record);
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        ivRecord.startAnimation(fadeIn);
        ivRecord.startAnimation(fadeOut);
    }

    /**
     * GRID uses two columns; LIST and DESCRIPTION both use a single vertical column.
     */
    private void setupAdapterMode(boolean isChanged) {
        boolean isGrid = (mLayoutMode == OptionLayout.GRID);
        mLtManager = isGrid ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());

        mRecyclerView.setLayoutManager(mLtManager);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Only a user change needs the adapter to swap its item layout, since a new adapter
        // already starts in the right mode.
        if (isChanged) {
            mRecyclerViewAdapter.changeLayoutMode(isGrid || mLayoutMode == OptionLayout.LIST);
        }
    }

    /**
     * The clicked button's tag picks the mode: 1 gives DESCRIPTION, 2 gives GRID, and other
     * numbers keep the current mode; a non-numeric tag throws, is caught, and the click does
     * nothing.
     */
    private View.OnClickListener changesLayout() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int type = Integer.parseInt(String.valueOf(view.getTag()));
                    if (type == 1) {
                        mLayoutMode = OptionLayout.DESCRIPTION;
                    } else if (type == 2) {
                        mLayoutMode = OptionLayout.GRID;
                    }

                    // Saved before the views refresh, so onCreate restores the same mode next
                    // time.
                    Prefs.with(getActivity()).save(KEY_PRES_LAYOUT_MODE, mLayoutMode.getValue());
                    if (type != 0) {
                        getLayoutGridVisibility();
                    }
                    setupAdapterMode(true);
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * The two buttons act as a toggle: in DESCRIPTION only the grid button shows, in GRID only the
     * description button, and in LIST neither.
     */
    private void getLayoutGridVisibility() {
        btnSelectGrid.setVisibility(getVisibilityOptionLayout(OptionLayout.DESCRIPTION));
        btnSelectDescription.setVisibility(getVisibilityOptionLayout(OptionLayout.GRID));
    }

    private int getVisibilityOptionLayout(OptionLayout type) {
        return mLayoutMode == type ? View.VISIBLE : View.GONE;
    }

    /**
     * Connects the player's loading callbacks to the loading overlay and rate label.
     */
    private void initializeRtsp(ViewGroup.LayoutParams params, DisplayMetrics dm, Camera camera) {
        mRtsp = new RtspPlayer(getContext(), dm.widthPixels, params.height, new RtspPlayer.RtspListener() {

            @Override
            public void onStartLoading() {
                showLoadingBuffer();
            }

            @Override
            public void onFinishLoading() {
                hideLoadingBuffer();
            }

            @Override
            public void onPlaying() {

            }

            // Shows one decimal with a percent sign, e.g. 42.37 becomes "42.4%"; the decimal
            // separator follows the device locale.
            @SuppressLint("DefaultLocale")
            @Override
            public void onLoadingRate(float rate) {
                if (mTvLoadingRate != null) {
                    mTvLoadingRate.setText(String.format("%.1f", rate).concat("%"));
                }
            }

            @SuppressLint("ShowToast")
            @Override
            public void onErrorLoading(String message) {
                // The work is posted to the main looper because it touches views; on any RTSP
                // error the current camera falls back to JPEG frames.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishLoading();
                        changeRtspMode(false, mCameras.get(mIdSelectedPosition), false);
                    }
                });
            }
        });
    }

    private View.OnClickListener listenerExpendFullscreen() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFullscreenMode();
            }
        };
    }

    /**
     * Shortcut that leaves the surface hidden unless RTSP is shown.
     */
    public void changeRtspMode(boolean isShownRtsp, Camera camera) {
        changeRtspMode(isShownRtsp, camera, false);
    }

    /**
     * RTSP shows the surface and hides the image; JPEG does the opposite unless isShowSurface
     * keeps the surface visible.
     */
    public void changeRtspMode(boolean isShownRtsp, Camera camera, boolean isShowSurface) {
        int visibilityImage = isShownRtsp ? View.GONE : View.VISIBLE;
        mSurfaceView.setVisibility(isShowSurface || isShownRtsp ? View.VISIBLE : View.GONE);
        mIvFragment.setVisibility(visibilityImage);
        setIconStreamMode(isShownRtsp);
        // The resolution menu is shown only for JPEG, since resolution is used only in frame URLs.
        checkMenuResolutionVisibility(isShownRtsp);
        if (!isShownRtsp) {
            showLoadingBuffer();
            mTvLoadingRate.setText("");
            mIvFragment.setImageDrawable(null);
            // The tag marks which camera's frame loop is current; callbacks of older loops compare
            // it and stop.
            mIvFragment.setTag(camera.getId());
            // Both business objects are created once, on first use, and reused by every frame
            // request.
            if (mServidorBusiness == null) {
                mServidorBusiness = ServidorBusiness.getCurrentInstance(getActivity());
                mCameraBusiness = new CameraBusiness(mServidorBusiness.getServidor(), (Activity) getContext());
            }
            // The first frame is requested with a 30 ms refresh delay.
            showImageIntoImageView(camera, 30);
        }
    }

    /**
     * Appends the resolution with "&", so the camera URL must already hold a query string;
     * mResolution must be a valid index, e.g. 1 picks the second entry.
     */
    private String getUrlWithResolution(String url) {
        url += "&resolucao=" + CameraViewHolder.RESOLUTIONS[mResolution];
        return url;
    }

    /**
     * Loads one frame, then schedules the next one after refreshRate ms, forming a loop that lasts
     * while the view is shown and tagged with this camera.
     */
    private void showImageIntoImageView(final Camera camera, final int refreshRate) {
        final String urlCamera = getUrlWithResolution(mCameraBusiness.getURL(camera));
        // Both memory policies skip Picasso's memory cache, so each request fetches a new frame;
        // the server's headers go with every request.
        PabloPicasso.with((Activity) getContext(), mServidorBusiness.getHeaders()).load(urlCamera).memoryPolicy(MemoryPolicy.NO_CACHE,
                MemoryPolicy.NO_STORE).noPlaceholder().noFade().into(mIvFragment, new Callback() {
            @Override
            public void onSuccess() {
                // Success shortens the delay by 10 ms while it is above 30, e.g. 60 becomes 50,
                // then 40, then 30 and stays there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIvFragment != null && String.valueOf(mIvFragment.getTag()).equals(camera.getId())) {
                            int refresh = refreshRate;
                            if (refreshRate > 30) {
                                refresh -= 10;
                            }
                            if (mIvFragment != null && mIvFragment.isShown()) {
                                showImageIntoImageView(camera, refresh);
                            }
                            hideLoadingBuffer();
                        }
                    }
                }, refreshRate);
            }

            @Override
            public void onError() {
                // Errors lengthen the delay by 10 ms when the server answered with text, while it
                // is below 2000; e.g. 1990 becomes 2000 and then stays. Other errors clear the
                // image and retry at the same delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Like the success chain, the error chain ends once another camera is
                        // chosen.
                        if (mIvFragment == null || !String.valueOf(mIvFragment.getTag()).equals(camera.getId())) {
                            return;
                        }
                        int value = refreshRate;
                        // PabloPicasso keeps the last response per URL, which tells a text answer
                        // apart from other failures.
                        DataResponse rs = PabloPicasso.responseData.get(urlCamera);
                        if (rs != null && rs.isText()) {
                            if (refreshRate < 2000) {
                                value += 10;
                            }
                        } else {
                            mIvFragment.setImageDrawable(null);
                        }
                        if (mIvFragment.isShown()) {
                            showImageIntoImageView(camera, value);
                        }
                    }
                }, refreshRate);
            }
        });
    }

    /**
     * Null check, since the RTSP and frame callbacks can arrive when views are missing.
     */
    public void hideLoadingBuffer() {
        if (mRlLoading != null) {
            mRlLoading.setVisibility(View.GONE);
        }
    }

    private void showLoadingBuffer() {
        if (mRlLoading != null) {
            mRlLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the zoom screen with the selected camera id, the whole list and the stream mode, under
     * request code 1, which onActivityResult checks; the embedded RTSP player is released once the
     * screen is launched.
     */
    public void callFullscreenMode() {
        Intent intent = new Intent(getActivity(), CameraZoomActivity.class);
        intent.putExtra("selected_camera", mCameras.get(mIdSelectedPosition).getId());
        intent.putExtra("list_cameras", mCameras);
        intent.putExtra("is_rtsp", mIsRtsp);
        getActivity().startActivityForResult(intent, 1);
        if (mIsRtsp) {
            mRtsp.releasePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Clears the fragment selection held by rotateInterface; onStop does the same.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        rotateInterface.setSelectedFragment(null);
    }

    /**
     * Null for the selected-cameras mode, as set by the one-argument newInstance.
     */
    private String getLayoutName() {
        return getArguments().getString(LAYOUT_NAME);
    }

    public boolean isLayout() {
        return (getLayoutName() != null);
    }

    /**
     * The camera menu is added only while the drawer is closed and the server is not a cloud one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Camera menu only while the drawer is closed and the server is not a cloud one
        if (!((DGuardMainActivity) getActivity()).isOpenDrawer() && !NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), getActivity())) {
            menuInflater.inflate(R.menu.menu_cameras_grid, menu);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            // Each keystroke filters the adapter's list; returning false keeps the default search
            // handling.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.filter(newText);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            // The camera selection entry shows only in selection mode, not for a named layout.
            if (!isLayout()) {
                MenuItem itemCameras = menu.findItem(R.id.list_server_config);
                if (itemCameras != null) {
                    itemCameras.setVisible(true);
                }
            }

            // Kept so changeRtspMode can hide it while RTSP is shown.
            mIconResolution = menu.findItem(R.id.view_settings);
        }
    }

    private void checkMenuResolutionVisibility(boolean isShownRtsp) {
        if (mIconResolution != null) {
            mIconResolution.setVisible(!isShownRtsp);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        rotateInterface.setSelectedFragment(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each item is checked independently, and the event is still passed to the superclass
        // afterwards.
        if (id == R.id.view_settings) {
            showDialogResolution();
        }

        if (id == R.id.list_server_config) {
            // Hides the list before leaving for the camera selection section, except on cloud
            // servers.
            if (!NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), getActivity())) {
                mRecyclerView.setVisibility(View.GONE);
            }
            ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CHOOSE_CAMERAS);
        }

        if (id == android.R.id.home) {
            ((DGuardMainActivity) getActivity()).onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_LAYOUTS);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Single-choice dialog over CameraViewHolder.RESOLUTIONS, with the saved preference checked
     * beforehand.
     */
    private void showDialogResolution() {
        final Activity mainActivity = getActivity();
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choice_resolution, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                CameraViewHolder.RESOLUTIONS);
        final ListView listView = view.findViewById(R.id.listView_choice_resolution);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        Integer res = Prefs.with(getActivity()).getInt("camera_resolution", 1);

        // Checks the entry whose index equals the saved value; a value outside the array leaves
        // nothing checked.
        for (int i = 0; i < CameraViewHolder.RESOLUTIONS.length; i++) {
            if (res.equals(i)) {
                listView.setItemChecked(i, true);
            }
        }

        new AlertDialog.Builder(getActivity()).setView(view).setTitle(getString(R.string.lbl_cams_resolution)).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The saved index is used from the next frame URL on, since
                        // getUrlWithResolution reads mResolution for every request.
                        int resolution = listView.getCheckedItemPosition();
                        Prefs.with(mainActivity.getApplicationContext()).save("camera_resolution", resolution);
                        mResolution = listView.getCheckedItemPosition();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.lbl_action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    @AfterViews
    public void afterViews() {

    }

    /**
     * Display modes of the camera list; the numbers are what is stored under KEY_PRES_LAYOUT_MODE.
     */
    public enum OptionLayout {
        LIST(1),
        GRID(2),
        DESCRIPTION(3);

        private final int valor;

        private OptionLayout(int valor) {
            this.valor = valor;
        }

        public int getValue() {
            return valor;
        }

        /**
         * Maps a stored number back to its mode; any value other than 1, 2 or 3 gives null.
         */
        public static OptionLayout getType(int valor) {
            switch (valor) {
                case 1:
                    return LIST;
                case 2:
                    return GRID;
                case 3:
                    return DESCRIPTION;
                default:
                    return null;
            }
        }
    }
}
