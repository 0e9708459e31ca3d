package com.lorvilio.dguard_android.fragments.camera;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Camera;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.realm.RealmList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListCameraFragmentTest extends AppTestBase {

    /** Logs in with Garagem already chosen, and opens the chooser from the cameras' menu. */
    private ListView openChooser(DGuardMainActivity main) throws Exception {
        RealmList<Camera> chosen = new RealmList<>();
        chosen.add(new Camera("2", "Garagem", "", ""));
        ServidorBusiness.getCurrentInstance(main).saveSelectedCameras(chosen);
        shadowOf(main).clickMenuItem(R.id.list_server_config);
        shadowOf(getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.list_view_camera);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    private static List<String> ids(List<Camera> cameras) {
        List<String> ids = new ArrayList<>();
        for (Camera camera : cameras) {
            ids.add(camera.getId());
        }
        return ids;
    }

    @Test
    public void listsTheServersCamerasWithTheSavedChoiceAndSavesCheckAll() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        ListView list = openChooser(main);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(1));
        assertFalse(list.isItemChecked(0));

        shadowOf(main).clickMenuItem(R.id.check_all_view);
        shadowOf(main).clickMenuItem(R.id.save_camera_view);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("1", "2", "3", "4"),
                ids(ServidorBusiness.getCurrentInstance(main).getProperties().getSelectedCameras()));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment);
    }

    @Test
    public void searchFiltersTheListByName() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        ListView list = openChooser(main);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.screen_default_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_camera_name).getActionView();

        search.setQuery("GAR", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garagem", ((Camera) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void afterAFailedLoadSearchCheckAllAndSaveKeepTheSavedChoice() throws Exception {
        final DGuardMainActivity main = loginToMain().get();
        RealmList<Camera> chosen = new RealmList<>();
        chosen.add(new Camera("2", "Garagem", "", ""));
        ServidorBusiness.getCurrentInstance(main).saveSelectedCameras(chosen);
        videoServer.password = "trocada";
        shadowOf(main).clickMenuItem(R.id.list_server_config);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.error_server_user_invalid).equals(dialogMessage());
            }
        });
        videoServer.password = "admin";

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.screen_default_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_camera_name).getActionView()).setQuery("GAR", false);
        shadowOf(main).clickMenuItem(R.id.check_all_view);
        shadowOf(main).clickMenuItem(R.id.save_camera_view);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("2"), ids(ServidorBusiness.getCurrentInstance(main).getProperties().getSelectedCameras()));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment);
    }
}
