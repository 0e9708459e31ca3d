package com.lorvilio.dguard_android.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.model.LayoutCamera;

import org.junit.Test;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LayoutSectionFragmentTest extends AppTestBase {

    @Test
    public void listsTheServersLayoutsAndTappingOneShowsItsCameras() throws Exception {
        final DGuardMainActivity main = loginToMain().get();
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_LAYOUTS);
        shadowOf(getMainLooper()).idle();
        final ListView layouts = (ListView) main.findViewById(R.id.layout_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return layouts.getAdapter() != null;
            }
        });
        assertEquals(2, layouts.getAdapter().getCount());
        assertEquals("Entrada", ((LayoutCamera) layouts.getAdapter().getItem(0)).getName());
        assertEquals("Garagem", ((LayoutCamera) layouts.getAdapter().getItem(1)).getName());

        shadowOf(layouts).performItemClick(1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Garagem".equals(String.valueOf(main.getSupportActionBar().getTitle()));
            }
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment);
        RecyclerView cameras = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals(2, cameras.getAdapter().getItemCount());
    }

    @Test
    public void anAnswerArrivingAfterTheSectionWasLeftIsDropped() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_LAYOUTS);
        shadowOf(getMainLooper()).idle();
        LayoutSectionFragment layouts = (LayoutSectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_DEVICES);
        shadowOf(getMainLooper()).idle();

        // The request's answer, handed to the UI thread as the request does.
        layouts.updateUI(null);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DispositivoSectionFragment);
    }
}
