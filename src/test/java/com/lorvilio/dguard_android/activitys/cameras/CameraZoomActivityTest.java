/*
 * Tests the full-screen camera viewer that opens when the camera section's player is expanded. It
 * covers the recorded-time and live buttons, PTZ touch commands and presets, paging between
 * cameras, and recreation. openViewer logs in, chooses all four cameras and builds
 * CameraZoomActivity from the intent main started. page reaches a camera's page view through the
 * pager adapter's surface view. The waits use waitUntilAdvancing because frame loading and clock
 * updates run as delayed work. PTZ commands are read as the last one videoServer received for
 * camera "1", and displayed times are compared with the wall clock through secondsAgo.
 */
package com.lorvilio.dguard_android.activitys.cameras;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.CameraZoomViewPagerAdapter;
import com.lorvilio.dguard_android.model.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CameraZoomActivityTest extends AppTestBase {

    @Test
    public void timeButtonsShowRecordedFramesAndLiveReturnsAndExitGivesThePosition() throws Exception {
        final CameraZoomActivity zoom = openViewer().get();
        final View portaria = page(zoom, 0);
        final TextView hour = (TextView) portaria.findViewById(R.id.tv_hour);
        // The page is ready once the time buttons show and a first frame has been drawn.
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return portaria.findViewById(R.id.ll_buttons).getVisibility() == View.VISIBLE
                        && ((ImageView) portaria.findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        });

        // Asks for recorded video. The hour label should then read 300 to 365 seconds in the past,
        // and the extra 65 seconds cover the request and the polling.
        portaria.findViewById(R.id.delay_5m).performClick();
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int ago = secondsAgo(hour.getText());
                return ago >= 300 && ago <= 365;
            }
        });
        // Keeps the first recorded label, to compare with the next different one.
        final String first = hour.getText().toString();
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hour.getText().toString().equals(first);
            }
        });
        // Both values are measured against nearly the same moment at the assertion. A drop of
        // exactly 1, for example from 310 to 309, means the new label is one second after the
        // first.
        assertEquals(secondsAgo(first) - 1, secondsAgo(hour.getText()));

        // Back to live: the label must come within 5 seconds of the wall clock.
        portaria.findViewById(R.id.live).performClick();
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int ago = secondsAgo(hour.getText());
                return ago >= 0 && ago < 5;
            }
        });

        ((ViewPager) zoom.findViewById(R.id.pager_camera_zoom)).setCurrentItem(1);
        // After paging, exit returns RESULT_OK with the pager's position, 1, in the "result"
        // extra.
        page(zoom, 1).findViewById(R.id.button_exit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(zoom).getResultCode());
        assertEquals(1, shadowOf(zoom).getResultIntent().getIntExtra("result", -1));
    }

    @Test
    public void ptzPressMovesReleaseStopsAndAPresetSendsTheCameraThere() throws Exception {
        CameraZoomActivity zoom = openViewer().get();
        final View portaria = page(zoom, 0);
        final View garagem = page(zoom, 1);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return portaria.findViewById(R.id.button_up).getVisibility() == View.VISIBLE
                        && portaria.findViewById(R.id.linear_preset).getVisibility() == View.VISIBLE
                        && garagem.findViewById(R.id.button_plus).getVisibility() == View.VISIBLE;
            }
        });
        // The camera at position 1 shows zoom (button_plus) but no directional buttons or presets,
        // so these controls are set per camera and not once for the whole viewer.
        assertEquals(View.GONE, garagem.findViewById(R.id.button_up).getVisibility());
        assertEquals(View.GONE, garagem.findViewById(R.id.linear_preset).getVisibility());

        View up = portaria.findViewById(R.id.button_up);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. A press at
        // (1,1) should send UP for camera "1".
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForPtz("UP");
        // Release sends STOP.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitForPtz("STOP");
        // A gesture taken over by a parent stops the camera too.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForPtz("UP");
        // ACTION_CANCEL must send STOP just as a release does, or the camera would keep moving.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        waitForPtz("STOP");

        portaria.findViewById(R.id.button_preset).performClick();
        // The preset chooser opens in its own window. The most recently added window view is taken
        // as the chooser, and findList searches it for its ListView.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView presets = findList(windows.get(windows.size() - 1));
        assertEquals("Rua", presets.getAdapter().getItem(1).toString());
        // Choosing position 1, "Rua", must send "PRESET 2": the command carries 2 for that
        // position.
        presets.performItemClick(null, 1, presets.getItemIdAtPosition(1));
        waitForPtz("PRESET 2");
    }

    @Test
    public void aRecordedTimeOnOnePageLeavesTheNextPageLive() throws Exception {
        final CameraZoomActivity zoom = openViewer().get();
        final View portaria = page(zoom, 0);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return portaria.findViewById(R.id.ll_buttons).getVisibility() == View.VISIBLE;
            }
        });
        // Puts page 0 on recorded video before paging away.
        portaria.findViewById(R.id.delay_5m).performClick();
        final TextView portariaHour = (TextView) portaria.findViewById(R.id.tv_hour);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return secondsAgo(portariaHour.getText()) >= 300;
            }
        });

        ViewPager pager = (ViewPager) zoom.findViewById(R.id.pager_camera_zoom);
        // Passing false changes the page at once, with no scroll animation.
        pager.setCurrentItem(1, false);
        final TextView hour = (TextView) page(zoom, 1).findViewById(R.id.tv_hour);
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return secondsAgo(hour.getText()) >= 0 && secondsAgo(hour.getText()) < 5;
            }
        });
        // The adapter's recorded-playback flag must be false after the page change, not carried
        // over from page 0.
        assertFalse(((CameraZoomViewPagerAdapter) pager.getAdapter()).isPlayingVideoRecorded());
    }

    @Test
    public void rotatingAfterPagingKeepsThePageAndLoadsItsFrame() throws Exception {
        ActivityController<CameraZoomActivity> viewer = openViewer();
        ((ViewPager) viewer.get().findViewById(R.id.pager_camera_zoom)).setCurrentItem(1);
        // Destroys and rebuilds the activity as a configuration change does, so page 1 must be
        // restored from saved state.
        viewer.recreate();
        final CameraZoomActivity rotated = viewer.get();
        waitUntilAdvancing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) page(rotated, 1).findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        });
        assertEquals(1, ((ViewPager) rotated.findViewById(R.id.pager_camera_zoom)).getCurrentItem());
    }

    /**
     * Polls until the last PTZ command videoServer recorded for camera "1" equals command.
     */
    private void waitForPtz(final String command) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return command.equals(videoServer.lastPtzCommand("1"));
            }
        });
    }

    /**
     * Searches depth first, the view itself included, and returns the first ListView found, or
     * null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Expands the camera section's player, as the user does, and builds the viewer it asks for. */
    private ActivityController<CameraZoomActivity> openViewer() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        final Fragment section = chooseAllCameras(main);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return section.getView().findViewById(R.id.rl_layout_player).getVisibility() == View.VISIBLE;
            }
        });
        section.getView().findViewById(R.id.bt_expand).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 is the one main uses to receive the viewer's result.
        assertEquals(1, started.requestCode);
        Intent intent = started.intent;
        assertEquals(CameraZoomActivity.class.getName(), intent.getComponent().getClassName());
        // Camera "1" is the selected one. All four of the server's cameras were chosen, so all
        // four go to the viewer in the intent.
        assertEquals("1", intent.getStringExtra("selected_camera"));
        assertEquals(4, ((ArrayList<Camera>) intent.getSerializableExtra("list_cameras")).size());
        return Robolectric.buildActivity(CameraZoomActivity.class, intent).setup();
    }

    private static View page(CameraZoomActivity zoom, int position) {
        ViewPager pager = (ViewPager) zoom.findViewById(R.id.pager_camera_zoom);
        // The parent of the surface view is the page root, which holds the buttons and labels
        // looked up by id.
        return (View) ((CameraZoomViewPagerAdapter) pager.getAdapter()).getSurfaceView(position).getParent();
    }

    /** How long ago a "weekday, HH:mm:ss" text was, in seconds (-1 without a time). */
    private static int secondsAgo(CharSequence text) {
        // Takes the text after the last space, so "day, 14:05:09" gives "14:05:09". Text that does
        // not split into three parts on ':' returns -1.
        String[] hms = text.toString().substring(text.toString().lastIndexOf(' ') + 1).split(":");
        if (hms.length != 3) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        int then = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
        int today = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Adding 86400 before the modulo wraps across midnight. With then = 86395 and now = 5,
        // this gives (5 - 86395 + 86400) % 86400 = 10.
        return (today - then + 86400) % 86400;
    }
}
