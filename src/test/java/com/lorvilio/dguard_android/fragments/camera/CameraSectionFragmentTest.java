package com.lorvilio.dguard_android.fragments.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.fragments.LayoutSectionFragment;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.util.ui.PabloPicasso;
import com.lorvilio.dguard_android.util.ui.RtspPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraSectionFragmentTest extends AppTestBase {

    @Test
    public void thumbnailsAndPlayerGetFramesWithTheirTime() throws Exception {
        final DGuardMainActivity main = loginToMain().get();
        final Fragment section = chooseAllCameras(main);
        final RecyclerView list = (RecyclerView) section.getView().findViewById(R.id.recycler_view);
        final ImageView player = (ImageView) section.getView().findViewById(R.id.image_view_fragment);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0 && player.getDrawable() != null
                        && ((ImageView) list.getChildAt(0).findViewById(R.id.video_view)).getDrawable() != null;
            }
        });
        // The thumbnail's date is the frame's Last-Modified, which the stand-in sets to the present.
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.date_text)).getText().toString();
        long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date.substring(date.indexOf(", ") + 2)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60000);

        shadowOf(main).clickMenuItem(R.id.view_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.listView_choice_resolution);
        choices.setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, Prefs.with(main).getInt("camera_resolution", 1));
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String url : PabloPicasso.responseData.keySet().toArray(new String[0])) {
                    if (url.contains(":" + videoServer.getPort() + "/") && url.endsWith("camera=1&resolucao=1280x720")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void rtspCameraPlaysItsStreamAndOneWithoutRtspFallsBackToJpg() throws Exception {
        videoServer.rtspPreferred = true;
        DGuardMainActivity main = loginToMain("p@ss/1").get();
        final Fragment section = openLayout(main, 0);
        final TextView mode = (TextView) section.getView().findViewById(R.id.tv_stream_mode);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mediaPlayer(section) != null && mediaPlayer(section).isPlaying();
            }
        });
        // The password's '@' and '/' are escaped, so the address stays the server's.
        String stream = "rtsp://admin:p%40ss%2F1@127.0.0.1:" + videoServer.rtspPort + "/camera/1";
        assertEquals(stream, mediaPlayer(section).getMedia().getUri().toString());
        assertEquals(stream, ((List<Camera>) field(section, CameraSectionFragment.class, "mCameras")).get(0).getStream_rtsp());
        assertEquals("RTSP", mode.getText().toString());

        RecyclerView list = (RecyclerView) section.getView().findViewById(R.id.recycler_view);
        list.getChildAt(1).performClick();
        final ImageView player = (ImageView) section.getView().findViewById(R.id.image_view_fragment);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "JPG".equals(mode.getText().toString()) && player.getDrawable() != null;
            }
        });
        assertEquals("Servidor01.Recepcao.Entrada", ((TextView) section.getView().findViewById(R.id.tv_title_camera)).getText().toString());
    }

    /**
     * A second camera tapped within 2 s of the first setup plays on the retry 2 s later, and the
     * viewer then opens on it while it plays. RtspPlayer reads the looper's clock here, so the
     * retry comes exactly 2000 ms after the tap; that clock starts near 0, so it is first moved
     * past the 2 s a first setup needs.
     */
    @Test
    @Config(instrumentedPackages = "com.lorvilio.dguard_android.util.ui")
    public void aCameraTappedWithin2sPlaysOnTheRetryAndTheViewerOpensWhileItPlays() throws Exception {
        videoServer.rtspPreferred = true;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        DGuardMainActivity main = loginToMain().get();
        final Fragment section = chooseAllCameras(main);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mediaPlayer(section) != null && mediaPlayer(section).isPlaying();
            }
        });
        ((RecyclerView) section.getView().findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        assertEquals("Garagem", ((TextView) section.getView().findViewById(R.id.tv_title_camera)).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mediaPlayer(section) != null && mediaPlayer(section).getMedia() != null
                        && mediaPlayer(section).getMedia().getUri().toString().endsWith("/camera/2");
            }
        });

        section.getView().findViewById(R.id.bt_expand).performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("selected_camera"));
        assertNull(mediaPlayer(section));
    }

    /** Opens the layouts section and taps the layout at position, as the user does. */
    private static Fragment openLayout(final DGuardMainActivity main, int position) throws Exception {
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_LAYOUTS);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
                return f instanceof LayoutSectionFragment && ((LayoutSectionFragment) f).mListView.getCount() > 0;
            }
        });
        ListView layouts = ((LayoutSectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).mListView;
        layouts.performItemClick(null, position, layouts.getItemIdAtPosition(position));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment;
            }
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static MediaPlayer mediaPlayer(Fragment section) throws Exception {
        Object rtsp = field(section, CameraSectionFragment.class, "mRtsp");
        return rtsp == null ? null : (MediaPlayer) field(rtsp, RtspPlayer.class, "mMediaPlayer");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
