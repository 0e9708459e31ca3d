package com.lorvilio.dguard_android.fragments;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.business.CameraBusiness;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.WindowUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigurationSectionFragmentTest extends AppTestBase {

    private static DGuardMainActivity openSettings(ActivityController<DGuardMainActivity> controller) {
        controller.get().onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_SETTINGS);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void showsTheVersionAndThePasswordCardForA7_2Server() throws Exception {
        DGuardMainActivity main = openSettings(loginToMain());
        assertEquals("4.3.44.75", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cv_change_password).getVisibility());
        assertEquals("admin", ((TextView) main.findViewById(R.id.text_user_name)).getText().toString());
    }

    @Test
    public void showsTheSessionTimeLeftRightAfterLoginUntilTheSettingsAreLeft() throws Exception {
        videoServer.sessionTimeoutSeconds = 600;
        DGuardMainActivity main = openSettings(loginToMain());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_timeleft).getVisibility());
        String left = ((TextView) main.findViewById(R.id.text_timeleft)).getText().toString();
        assertTrue(left, left.startsWith("00:09:5"));

        CountDownTimer timer = ((ConfigurationSectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).countDownTimer;
        assertTrue(shadowOf(timer).hasStarted());
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_DEVICES);
        shadowOf(getMainLooper()).idle();
        assertFalse(shadowOf(timer).hasStarted());
    }

    @Test
    public void hidesThePasswordCardForAServerBelow7_1_1_9() throws Exception {
        videoServer.systemName = "DGuardCenter 7.0.0.0";
        DGuardMainActivity main = openSettings(loginToMain());
        assertEquals(View.GONE, main.findViewById(R.id.cv_change_password).getVisibility());
    }

    @Test
    public void keepServerNameOffListsTheCamerasShortName() throws Exception {
        DGuardMainActivity main = openSettings(loginToMain());
        Switch keepServerName = (Switch) main.findViewById(R.id.keep_server_name);
        assertTrue(keepServerName.isChecked());
        keepServerName.performClick();

        List<String> names = new ArrayList<>();
        for (Camera camera : new CameraBusiness(ServidorBusiness.getCurrentInstance(main).getServidor(), main).listAll()) {
            names.add(camera.getName());
        }
        assertEquals(List.of("Portaria", "Garagem", "Recepcao", "Fundos"), names);
    }

    @Test
    public void darkThemeSwitchRecreatesTheScreenDark() throws Exception {
        ActivityController<DGuardMainActivity> controller = loginToMain();
        DGuardMainActivity main = openSettings(controller);
        main.findViewById(R.id.dark_theme).performClick();
        shadowOf(getMainLooper()).idle();

        DGuardMainActivity recreated = controller.get();
        assertTrue(recreated != main);
        assertEquals(ContextCompat.getColor(recreated, R.color.color_on_dark), WindowUtil.getColorFromAttrOnOff(recreated, true));
    }

    @Test
    public void languageRadioSavesItAndReopensTheScreenInThatLanguage() throws Exception {
        DGuardMainActivity main = openSettings(loginToMain());
        main.findViewById(R.id.radio_spanish).performClick();
        assertEquals("es", Prefs.with(main).getString("language", null));
        assertTrue(main.isFinishing());

        Intent again = shadowOf(main).getNextStartedActivity();
        DGuardMainActivity reopened = Robolectric.buildActivity(DGuardMainActivity.class, again).setup().get();
        assertEquals("Cámaras", String.valueOf(reopened.getSupportActionBar().getTitle()));
    }
}
