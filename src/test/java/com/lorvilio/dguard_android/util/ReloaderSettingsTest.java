package com.lorvilio.dguard_android.util;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;

public class ReloaderSettingsTest extends AppTestBase {

    @Test
    public void aSavedLanguageShowsTheScreensInItFromTheStart() throws Exception {
        Prefs.with(RuntimeEnvironment.getApplication()).save("language", "es");
        DGuardMainActivity main = loginToMain().get();
        assertEquals("Cámaras", String.valueOf(main.getSupportActionBar().getTitle()));
    }
}
