/*
 * Drives DGuardMainActivity after a full login through AppTestBase. It checks which fragment fills
 * R.id.container and which action bar title each drawer row sets, back navigation out of the
 * camera chooser, and logout. shown and title read the current fragment and title. Logout is
 * checked both against the video server's sessions and against SessionManager.
 */
package com.lorvilio.dguard_android.activitys;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.server.ServerListActivity_;
import com.lorvilio.dguard_android.fragments.ConfigurationSectionFragment;
import com.lorvilio.dguard_android.fragments.DispositivoSectionFragment;
import com.lorvilio.dguard_android.fragments.LayoutSectionFragment;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.fragments.camera.ListCameraFragment;
import com.lorvilio.dguard_android.util.network.SessionManager;

import org.junit.Test;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DGuardMainActivityTest extends AppTestBase {

    private static Fragment shown(DGuardMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(DGuardMainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    @Test
    public void opensOnCamerasAndEachDrawerRowShowsItsSectionWithItsTitle() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        assertTrue(shown(main) instanceof CameraSectionFragment);
        assertEquals(main.getString(R.string.lbl_cams), title(main));

        // Parallel arrays indexed by row - 1: drawer rows 1 to 3 map to layouts, devices and
        // settings. Row 0 is cameras, checked above.
        Class<?>[] sections = {LayoutSectionFragment.class, DispositivoSectionFragment.class, ConfigurationSectionFragment.class};
        int[] titles = {R.string.lbl_section_layouts, R.string.lbl_section_devices, R.string.lbl_section_settings};
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        for (int row = 1; row <= 3; row++) {
            shadowOf(drawer).performItemClick(row);
            // The row click commits a fragment transaction, which only runs when the main looper
            // is idled.
            shadowOf(getMainLooper()).idle();
            assertTrue(sections[row - 1].isInstance(shown(main)));
            assertEquals(main.getString(titles[row - 1]), title(main));
        }
    }

    @Test
    public void backFromChoosingCamerasGoesToCamerasInsteadOfLeaving() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        // This menu item opens the camera chooser, ListCameraFragment, in the container.
        shadowOf(main).clickMenuItem(R.id.list_server_config);
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main) instanceof ListCameraFragment);

        // Back from the chooser must put the cameras section back and keep the activity open.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(main) instanceof CameraSectionFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheServerList() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        // The stored cookie is the whole Set-Cookie value: "SessaoId=<id>; Path=/".
        final String id = SessionManager.getInstance().getSession().split(";")[0].substring("SessaoId=".length());
        assertTrue(videoServer.hasSession(id));

        // Row 4 of the drawer is logout.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(4);
        // The server drops the session only when the logout request reaches it, and that request
        // runs off the main thread.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !videoServer.hasSession(id);
            }
        });
        assertTrue(SessionManager.isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(ServerListActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
