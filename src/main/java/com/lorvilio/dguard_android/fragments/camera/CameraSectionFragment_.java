/*
 * Subclass of CameraSectionFragment that fills its view fields and runs its thread-annotated
 * methods on the right threads. During onCreate it installs its own OnViewChangedNotifier, so
 * init_ registers this fragment as a listener, and then restores the previous notifier.
 * onCreateView inflates fragment_camera_section unless the parent supplies a view. onViewCreated
 * fires the notifier, which calls onViewChanged to look up every field by id and then afterViews.
 * showAlertError, showErrorMessage and doInUiThread are posted to the UI thread, doRequest runs on
 * BackgroundExecutor, and onDestroyView nulls the root and every view field.
 */
package com.lorvilio.dguard_android.fragments.camera;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Camera;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraSectionFragment_
    extends CameraSectionFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance. It is notified on every view creation, so fields are looked up again
     * when the view is recreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view read by internalFindViewById. It is null before onCreateView and after
     * onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current. This one is
        // therefore installed before init_ and the previous one is put back after the parent's
        // onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View > T internalFindViewById(int id) {
        // With no root view, every lookup yields null, so onViewChanged leaves the fields null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        // Unchecked cast to the caller's type. A view of the wrong class fails with
        // ClassCastException at the assignment in onViewChanged.
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence. Otherwise the layout is inflated with
        // attachToRoot false, because the fragment manager adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_camera_section, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and each injected field so the destroyed views are not kept. Code
        // running afterwards finds these fields null.
        contentView_ = null;
        mPager = null;
        mRecyclerView = null;
        mIvFragment = null;
        mTvLoadingRate = null;
        mPbLoadingRate = null;
        mRlExpand = null;
        mBtExpand = null;
        mRlLoading = null;
        mSurfaceView = null;
        mLayoutPlayer = null;
        mCardViewTitleCamera = null;
        mTvTitleCamera = null;
        menuItemList = null;
        emptyView = null;
        btnAddCams = null;
        btnSelectGrid = null;
        btnSelectDescription = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's onViewCreated. This calls onViewChanged on this fragment, which
        // was registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The builder's build creates this subclass with the arguments gathered by FragmentBuilder.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id absent from the inflated layout leaves its field null.
        mPager = (ViewPager) hasViews.internalFindViewById(R.id.mPager);
        mRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler_view));
        mIvFragment = ((ImageView) hasViews.internalFindViewById(R.id.image_view_fragment));
        mTvLoadingRate = ((TextView) hasViews.internalFindViewById(R.id.tv_loading_rate));
        mPbLoadingRate = ((ProgressBar) hasViews.internalFindViewById(R.id.pb_loading_rate));
        mRlExpand = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_expand));
        mBtExpand = ((ImageButton) hasViews.internalFindViewById(R.id.bt_expand));
        mRlLoading = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_loading));
        mSurfaceView = ((SurfaceView) hasViews.internalFindViewById(R.id.surface_view_fragment));
        mLayoutPlayer = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_layout_player));
        mCardViewTitleCamera = ((CardView) hasViews.internalFindViewById(R.id.cv_title_camera));
        mTvTitleCamera = ((TextView) hasViews.internalFindViewById(R.id.tv_title_camera));
        menuItemList = hasViews.internalFindViewById(R.id.list_server_config);
        emptyView = ((LinearLayout) hasViews.internalFindViewById(R.id.empty_view));
        btnAddCams = ((Button) hasViews.internalFindViewById(R.id.btn_add_cams));
        btnSelectGrid = ((ImageButton) hasViews.internalFindViewById(R.id.btn_select_grid));
        btnSelectDescription = ((ImageButton) hasViews.internalFindViewById(R.id.btn_select_description));
        // Called only after every field is assigned, so afterViews can use all of them.
        afterViews();
    }

    @Override
    public void showAlertError(final String msg) {
        // Posts the parent implementation to the main thread with no delay, so background code can
        // report errors. The CameraSectionFragment_.super call reaches the parent method and
        // avoids re-entering this override.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CameraSectionFragment_.super.showAlertError(msg);
            }
        }, 0L);
    }

    @Override
    void showErrorMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CameraSectionFragment_.super.showErrorMessage(message);
            }
        }, 0L);
    }

    @Override
    void doInUiThread(final ArrayList<Camera> cam) {
        // The list reference is captured as final and passed unchanged to the parent's
        // doInUiThread on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CameraSectionFragment_.super.doInUiThread(cam);
            }
        }, 0L);
    }

    @Override
    void doRequest() {
        // Runs the parent's doRequest on BackgroundExecutor with no delay, so callers on the main
        // thread return at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CameraSectionFragment_.super.doRequest();
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler, so a
                    // failure in the task is reported there instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, CameraSectionFragment>
    {


        @Override
        public CameraSectionFragment build() {
            // Arguments collected by the builder become the fragment's arguments, as
            // newInstance-style factories do.
            CameraSectionFragment_ fragment_ = new CameraSectionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
