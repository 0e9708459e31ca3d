package com.lorvilio.dguard_android.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DispositivoSectionFragmentTest extends AppTestBase {

    /** Opens the devices section and waits for its two rows. */
    private static ListView openDevices(DGuardMainActivity main) throws Exception {
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_DEVICES);
        shadowOf(getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.list_dispositivos);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        return list;
    }

    @Test
    public void sensorShowsItsStateAndTheSwitchSendsTheChange() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        ListView list = openDevices(main);
        TextView sensor = (TextView) list.getChildAt(0).findViewById(R.id.textView_status);
        assertEquals(main.getString(R.string.lbl_sensors_on), sensor.getText().toString());
        final Switch sirene = (Switch) list.getChildAt(1).findViewById(R.id.switch_status);
        assertEquals(View.VISIBLE, sirene.getVisibility());
        assertFalse(sirene.isChecked());
        // The sensor's row, recycled for the switch's device, shows the switch alone.
        View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.textView_status).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.switch_status).getVisibility());
        list.getAdapter().getView(0, recycled, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.switch_status).getVisibility());

        sirene.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "ON".equals(videoServer.deviceState("Sirene"));
            }
        });
    }

    @Test
    public void aRefusedChangeShowsTheErrorDialogAndTheSwitchGoesBack() throws Exception {
        final DGuardMainActivity main = loginToMain().get();
        ListView list = openDevices(main);
        videoServer.password = "trocada";

        list.getChildAt(1).findViewById(R.id.switch_status).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogText().contains("Sirene\n" + main.getString(R.string.error_server_user_invalid));
            }
        });
        assertEquals("OFF", videoServer.deviceState("Sirene"));
        assertFalse(((Switch) list.getChildAt(1).findViewById(R.id.switch_status)).isChecked());
    }
}
