/*
 * Does the view work the parent fragment declares. It inflates the layout, looks up every view
 * field once the view exists and then calls afterInjected. It clears those fields when the view is
 * destroyed and runs doFakeRequest on a background executor after a delay. The order matters:
 * onCreate registers this fragment with its own notifier. onViewCreated then fires that notifier,
 * which calls onViewChanged and binds the fields before the parent's wiring runs.
 */
package com.lorvilio.dguard_android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfigurationSectionFragment_
    extends ConfigurationSectionFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in so that init_ registers with it. The previous
        // notifier is put back afterwards, so other registrations are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // There is no view before onCreateView or after onDestroyView, so every lookup then
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent returns null, so the layout is inflated here with attachToRoot false and the
        // container attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_configuration_section, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first, so the parent cancels the timer before the fields, including
        // textTimeleft, are nulled.
        super.onDestroyView();
        contentView_ = null;
        keepProportion = null;
        keepServerName = null;
        userDarkTheme = null;
        radioLanguages = null;
        linearTimeleft = null;
        llKeepProportion = null;
        llSettingCameras = null;
        llKeepServerName = null;
        tvCamera = null;
        textTimeleft = null;
        version = null;
        textUser = null;
        textAddress = null;
        cardviewChangePassword = null;
        callEditPassword = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the notifier after the view exists, so contentView_ is set when onViewChanged
        // looks views up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Each field is looked up by id, and an id missing from the layout leaves its field null.
     * afterInjected is called last, so doInUiThread sees bound views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        keepProportion = ((Switch) hasViews.internalFindViewById(R.id.keep_proportion));
        keepServerName = ((Switch) hasViews.internalFindViewById(R.id.keep_server_name));
        userDarkTheme = ((Switch) hasViews.internalFindViewById(R.id.dark_theme));
        radioLanguages = ((RadioGroup) hasViews.internalFindViewById(R.id.radioLanguages));
        linearTimeleft = ((LinearLayout) hasViews.internalFindViewById(R.id.linear_timeleft));
        llKeepProportion = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_keepProportion));
        llSettingCameras = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_cameras));
        llKeepServerName = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_keepServerName));
        tvCamera = ((TextView) hasViews.internalFindViewById(R.id.tv_camera));
        textTimeleft = ((TextView) hasViews.internalFindViewById(R.id.text_timeleft));
        version = ((TextView) hasViews.internalFindViewById(R.id.version));
        textUser = ((TextView) hasViews.internalFindViewById(R.id.text_user_name));
        textAddress = ((TextView) hasViews.internalFindViewById(R.id.text_address_name));
        cardviewChangePassword = ((CardView) hasViews.internalFindViewById(R.id.cv_change_password));
        callEditPassword = ((TextView) hasViews.internalFindViewById(R.id.text_edit_password));
        afterInjected();
    }

    @Override
    void doFakeRequest(final Activity activity) {
        // The task waits 1000 ms, matching the parent's delay. Any throwable is passed to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    ConfigurationSectionFragment_.super.doFakeRequest(activity);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Creates this subclass rather than the parent and gives it the builder's arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ConfigurationSectionFragment>
    {


        @Override
        public ConfigurationSectionFragment build() {
            ConfigurationSectionFragment_ fragment_ = new ConfigurationSectionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
