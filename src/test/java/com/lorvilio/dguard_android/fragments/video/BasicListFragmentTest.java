package com.lorvilio.dguard_android.fragments.video;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.activitys.server.ServerSetupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BasicListFragmentTest extends AppTestBase {

    /** Adds a cloud account, logs in to it and opens the main screen. */
    private static DGuardMainActivity loginToCloud() throws Exception {
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.textNomeEdit)).setText("Nuvem");
        ((SwitchCompat) setup.findViewById(R.id.mySwitchCloud)).setChecked(true);
        ((EditText) setup.findViewById(R.id.textUsuarioEdit)).setText("user@example.com");
        ((EditText) setup.findViewById(R.id.textSenhaEdit)).setText("secret");
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
        Intent intent = tapServer(startServerList(), 0);
        return Robolectric.buildActivity(DGuardMainActivity.class, intent).setup().get();
    }

    @Test
    public void cloudCamerasAreListedAndTheChosenOnesLiveUrlPlays() throws Exception {
        final DGuardMainActivity main = loginToCloud();
        chooseAllCameras(main);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof BasicListFragment;
            }
        });

        BasicListFragment list = (BasicListFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        ListView cameras = (ListView) list.getView().findViewById(R.id.list_view_basic);
        // The count and order follow CloudService's cameras map, a LinkedHashMap filled with c1
        // then c2, so position 1 is Estoque with id c2.
        assertEquals(2, cameras.getCount());
        assertEquals("Entrada Loja", cameras.getItemAtPosition(0));
        assertEquals("Estoque", cameras.getItemAtPosition(1));
        cameras.performItemClick(null, 1, cameras.getItemIdAtPosition(1));
        VideoView video = (VideoView) list.getView().findViewById(R.id.video_view_basic);
        assertEquals("http://127.0.0.1:" + cloud.getPort() + "/live/c2.m3u8", shadowOf(video).getVideoURIString());
    }

    @Test
    public void anExpiredTokenIsToldInsteadOfAnEmptyList() throws Exception {
        final DGuardMainActivity main = loginToCloud();
        Prefs.with(main).save("token", "expirado");
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CHOOSE_CAMERAS);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.error_server_communication_error).equals(dialogMessage());
            }
        });
    }
}
