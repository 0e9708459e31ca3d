/*
 * Checks that DGuardApplication applies the "language" preference when its base context is
 * attached, so strings resolve in that language from the first lookup.
 */
package com.lorvilio.dguard_android;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DGuardApplicationTest {

    /** The language chosen in the settings is the one of the application that starts next. */
    @Test
    public void theSavedLanguageAppliesWhenTheApplicationStarts() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        Prefs.with(base).save("language", "es");
        // A new instance rather than the running application, so the saved preference is read in
        // attachBaseContext and not applied earlier.
        DGuardApplication next = new DGuardApplication();
        next.attachBaseContext(base);
        assertEquals("Cámaras", next.getString(R.string.lbl_cams));
    }
}
