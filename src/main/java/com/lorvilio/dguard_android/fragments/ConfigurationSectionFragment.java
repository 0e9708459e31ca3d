/*
 * Settings screen for the current server. It shows the app version, ties switches to per-server
 * and app-wide preferences, offers a language choice and a change-password card, and counts down
 * the session time. All wiring happens in doInUiThread, which runs only once the view fields are
 * bound. The countdown started there is cancelled in onDestroyView. When it finishes, it triggers
 * a delayed background request. A successful password change sends the user to the cameras
 * section.
 */
package com.lorvilio.dguard_android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.LocaleList;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvilio.dguard_android.DGuardApplication;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.ChangePasswordActivity;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.LanguageSpinnerListAdapter;
import com.lorvilio.dguard_android.business.LayoutBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.interfaces.OnFragmentInteractionListener;
import com.lorvilio.dguard_android.model.Language;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.WindowUtil;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.ui.RotateFragmentListener;

import java.util.Date;
import java.util.Locale;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * onCreateView here returns null, so the layout named in the annotation is inflated by
 * ConfigurationSectionFragment_.
 */
@EFragment(R.layout.fragment_configuration_section)
public class ConfigurationSectionFragment extends RotateFragmentListener implements View.OnClickListener {
    /**
     * Argument key for the section number, which onAttach passes to
     * DGuardMainActivity.onSectionAttached.
     */
    private static final String ARG_SECTION_NUMBER = "section_configurations";
    /**
     * Request code for ChangePasswordActivity, matched again in onActivityResult.
     */
    private static final Integer CODE_UPDATE_PASSWORD = 2020;
    /**
     * Lowest server version for which the change-password card is shown, checked through
     * ServidorBusiness.compareVersions.
     */
    private static final String API_VERSION_SUPPORT_CHANGE_PASSWORD = "7.1.1.9";

    @ViewById(R.id.keep_proportion)
    Switch keepProportion;

    @ViewById(R.id.keep_server_name)
    Switch keepServerName;

    @ViewById(R.id.dark_theme)
    Switch userDarkTheme;

    @ViewById(R.id.radioLanguages)
    RadioGroup radioLanguages;

    @ViewById(R.id.linear_timeleft)
    LinearLayout linearTimeleft;

    @ViewById(R.id.ll_keepProportion)
    LinearLayout llKeepProportion;

    @ViewById(R.id.ll_cameras)
    LinearLayout llSettingCameras;

    @ViewById(R.id.ll_keepServerName)
    LinearLayout llKeepServerName;

    @ViewById(R.id.tv_camera)
    TextView tvCamera;

    @ViewById(R.id.text_timeleft)
    TextView textTimeleft;

    @ViewById(R.id.version)
    TextView version;

    @ViewById(R.id.text_user_name)
    TextView textUser;

    @ViewById(R.id.text_address_name)
    TextView textAddress;

    @ViewById(R.id.cv_change_password)
    CardView cardviewChangePassword;

    @ViewById(R.id.text_edit_password)
    TextView callEditPassword;

    private OnFragmentInteractionListener mListener;

    // Counts the session time down while the view shows it.
    CountDownTimer countDownTimer;

    /**
     * Instantiates ConfigurationSectionFragment_ so that view binding and the background
     * doFakeRequest take effect, and stores the section number onAttach needs.
     */
    public static ConfigurationSectionFragment newInstance(int sectionNumber) {
        ConfigurationSectionFragment fragment = new ConfigurationSectionFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ConfigurationSectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run only after the view fields are set, because doInUiThread dereferences them without
     * null checks, apart from textTimeleft in the timer.
     */
    @AfterViews
    public void afterInjected() {
        doInUiThread();
    }

    /**
     * Needs an attached activity, since it reads preferences through it and casts the context to
     * DGuardMainActivity.
     */
    void doInUiThread() {
        final Activity activity = getActivity();

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Shown as name and code joined by a dot: versionName "2.3" with versionCode 45 gives
            // "2.3.45".
            version.setText(pInfo.versionName + "." + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final ServidorBusiness servidorBusiness = ServidorBusiness.getCurrentInstance(activity);
        // The key is "KP" plus the server's string, default false, so each server keeps its own
        // setting. It is separate from the "KP_SERVER_" key used below.
        keepProportion.setChecked(Prefs.with(activity).getBoolean("KP" + servidorBusiness.getServidor().toString(), false));
        keepProportion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).save("KP" + servidorBusiness.getServidor().toString(), isChecked);
            }
        });
        Servidor s = servidorBusiness.getServidor();
        // The card appears only for a non-cloud server whose version check passes; otherwise it
        // keeps the visibility set in the layout.
        if (!NetworkUtils.isCloud(s, (DGuardMainActivity) getContext()) && serverVersionSupportChangePassword(servidorBusiness)) {
            cardviewChangePassword.setVisibility(View.VISIBLE);
            textUser.setText(s.getLogin());
            textAddress.setText(s.getEnderecoIp().concat(":").concat(String.valueOf(s.getPorta())));
        }

        callEditPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getContext(), ChangePasswordActivity.class);
                startActivityForResult(it, CODE_UPDATE_PASSWORD);
            }
        });
        userDarkTheme.setChecked(Prefs.with(activity).getBoolean(getString(R.string.prefs_key_theme_dark), false));
        userDarkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is saved before the host activity is recreated, so it is already
                // stored when the activity rebuilds.
                Prefs.with(activity).save(getString(R.string.prefs_key_theme_dark), isChecked);
                getActivity().recreate();
            }
        });

        // CameraBusiness.listAll reads this same key, also with default true, to decide whether
        // camera names are cut at the dot.
        keepServerName.setChecked(Prefs.with(activity).getBoolean("KP_SERVER_" + servidorBusiness.getServidor().toString(), true));
        keepServerName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.with(activity).save("KP_SERVER_" + servidorBusiness.getServidor().toString(), isChecked);
            }
        });

        // The cloud check here uses SessionTimeOutUtil's server rather than servidorBusiness's.
        // For cloud, the camera-related rows are hidden.
        if(NetworkUtils.isCloud(SessionTimeOutUtil.getServer(), activity)){
            tvCamera.setVisibility(View.GONE);
            llKeepProportion.setVisibility(View.GONE);
            llKeepServerName.setVisibility(View.GONE);
            llSettingCameras.setVisibility(View.GONE);
        }else{
            tvCamera.setVisibility(View.VISIBLE);
            llKeepProportion.setVisibility(View.VISIBLE);
            llKeepServerName.setVisibility(View.VISIBLE);
            llSettingCameras.setVisibility(View.VISIBLE);
        }

        //set the option default radio
        String userLanguage = Prefs.with(activity).getString("language", null);
        // Without a saved choice, the application supplies the language, so the matching radio
        // button is still preselected.
        if (userLanguage == null) {
            userLanguage = ((DGuardApplication) getActivity().getApplicationContext()).getLanguage(null);
        }
        // A code other than es, en or pt leaves no radio button checked.
        switch (userLanguage) {
            case "es":
                radioLanguages.check(R.id.radio_spanish);
                break;
            case "en":
                radioLanguages.check(R.id.radio_english);
                break;
            case "pt":
                radioLanguages.check(R.id.radio_portuguese);
                break;
        }
        radioLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Position of the checked button among the group's children. The adapter's items
                // are offset by one, so the first radio (index 0) reads adapter item 1. An item
                // with an empty code changes nothing.
                int indexLanguage = radioLanguages.indexOfChild(activity.findViewById(radioLanguages.getCheckedRadioButtonId()));

                LanguageSpinnerListAdapter adapter = new LanguageSpinnerListAdapter(activity);
                Language language = (Language) adapter.getItem(indexLanguage + 1);
                if (!language.getCode().equals("")) {
                    changeLanguage(language.getCode());
                }
            }

            // Sets the locale on the resource configuration; on API 24 and above it also sets the
            // default LocaleList. It then saves the code under "language" before finishing the
            // activity and restarting it with its own intent.
            private void changeLanguage(String l) {
                Locale locale = new Locale(l);

                Resources resources = getResources();
                DisplayMetrics d = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.setLocale(locale);
                    LocaleList localeList = new LocaleList(locale);
                    LocaleList.setDefault(localeList);
                    configuration.setLocales(localeList);
                    getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
                } else {
                    resources.updateConfiguration(configuration, d);
                }

                Prefs.with(activity).save("language", l);

                final Intent intent = activity.getIntent();
                activity.finish();
                startActivity(intent);

            }
        });

        // Remaining time is the stored seconds minus the time since the last update. For example,
        // 600 s left and an update 90 s ago give 600000 − 90000 = 510000 ms. The timer ticks once
        // per second. Without a last-update date, the time row is hidden.
        if (SessionTimeOutUtil.getLastDateUpdate() != null) {
            Long diffInMs = (new Date().getTime() - SessionTimeOutUtil.getLastDateUpdate().getTime());
            Long timeout = (SessionTimeOutUtil.getTimeLeft() * 1000) - diffInMs;
            countDownTimer = new CountDownTimer(timeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000);
                    // The subclass clears view fields in onDestroyView, so the text view is
                    // checked before each tick writes to it.
                    if (textTimeleft != null)
                        textTimeleft.setText(WindowUtil.convertSecondToHHMMString(seconds));
                }

                @Override
                public void onFinish() {
                    //make fake request
                    doFakeRequest(activity);
                }
            };
            countDownTimer.start();
        } else
            linearTimeleft.setVisibility(View.GONE);
    }

    /**
     * True when compareVersions returns 0 or more. Any exception gives false, which hides the
     * change-password card.
     */
    private boolean serverVersionSupportChangePassword(ServidorBusiness servidorBusiness) {
        try {
            return servidorBusiness.compareVersions(API_VERSION_SUPPORT_CHANGE_PASSWORD) > -1;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Lists the current server's layouts and discards the result; a network error is only printed.
     */
    @Background(delay = 1000)
    void doFakeRequest(Activity activity) {
        ServidorBusiness servidorBusiness = ServidorBusiness.getCurrentInstance(activity);
        LayoutBusiness layoutBusiness = new LayoutBusiness(servidorBusiness.getServidor(), activity);
        try {
            layoutBusiness.listAll();
        } catch (NetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning null leaves inflation to the subclass. The options menu is invalidated and enabled
     * so onCreateOptionsMenu runs for this section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        return null;
    }

    /**
     * Requires a DGuardMainActivity host and the section-number argument, which newInstance
     * supplies.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((DGuardMainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The menu is always cleared, and the empty menu is inflated only while the navigation drawer
     * is closed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setHasOptionsMenu(true);
        menu.clear();
        if (!((DGuardMainActivity) getActivity()).isOpenDrawer()) {
            getActivity().getMenuInflater().inflate(R.menu.menu_empty, menu);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view starts its own timer.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //refresh fragment (edit password)
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_UPDATE_PASSWORD) {
            Toast.makeText(getContext(), getString(R.string.msg_tip_fields_success), Toast.LENGTH_LONG).show();
            DGuardMainActivity act = (DGuardMainActivity) getActivity();
            if (act != null)
                act.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CAMERAS);
        }
    }
}
