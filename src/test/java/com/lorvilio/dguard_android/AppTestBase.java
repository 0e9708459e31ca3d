package com.lorvilio.dguard_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.activitys.server.ServerListActivity_;
import com.lorvilio.dguard_android.activitys.server.ServerSetupActivity;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.fragments.camera.ListCameraFragment;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.database.DatabaseManager;
import com.lorvilio.dguard_android.util.network.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.CloudService;
import standin.VideoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-ins on loopback (the cloud service on the port of R.string.monuv_host) and
 * drives the app from its server list, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected VideoServer videoServer;
    protected CloudService cloud;

    @Before
    public void startStandIns() throws Exception {
        videoServer = new VideoServer(0);
        videoServer.start();
        String host = RuntimeEnvironment.getApplication().getString(R.string.monuv_host);
        cloud = new CloudService(URI.create(host).getPort());
        cloud.start();
        // Process-wide state the app keeps between screens.
        SessionManager.getInstance().setSession(null);
        SessionTimeOutUtil.setServer(null);
        MiscUtil.progressDialog = null;
        MiscUtil.mMaterialDialog = null;
    }

    @After
    public void stopStandIns() {
        videoServer.stop();
        cloud.stop();
    }

    /**
     * Background work runs on real threads: runs the main looper until the condition holds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The message of the dialog MiscUtil showed last (null when none was shown). */
    protected static String dialogMessage() {
        if (MiscUtil.mMaterialDialog == null) {
            return null;
        }
        View root = MiscUtil.mMaterialDialog.getPositiveButton().getRootView();
        return ((TextView) root.findViewById(R.id.message)).getText().toString();
    }

    /** The servers in the app's store. */
    protected static List<Servidor> savedServers() {
        return new DatabaseManager(RuntimeEnvironment.getApplication()).getRealm().where(Servidor.class).findAll();
    }

    /**
     * Like waitUntil, but the main looper's clock (which also times the other loopers) moves on
     * with real time, so delayed work runs: Picasso's deliveries, polling loops, delayed tasks.
     */
    protected static void waitUntilAdvancing(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The server list, as the splash opens it. */
    protected static ServerListActivity_ startServerList() {
        return Robolectric.buildActivity(ServerListActivity_.class).setup().get();
    }

    /** Adds a video server through the setup screen, as a user fills it in and saves. */
    protected void addServer(String name, String login, String password) {
        addServer(name, "127.0.0.1", login, password);
    }

    /** As addServer, at the address typed, on the video server's port. */
    protected void addServer(String name, String address, String login, String password) {
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.textNomeEdit)).setText(name);
        ((EditText) setup.findViewById(R.id.textIPEdit)).setText(address);
        ((EditText) setup.findViewById(R.id.textPortaEdit)).setText(String.valueOf(videoServer.getPort()));
        ((EditText) setup.findViewById(R.id.textUsuarioEdit)).setText(login);
        ((EditText) setup.findViewById(R.id.textSenhaEdit)).setText(password);
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
        assertEquals(true, setup.isFinishing());
    }

    /** Taps the list's server at position and waits for the activity the login opens. */
    protected static Intent tapServer(ServerListActivity_ list, int position) throws Exception {
        ListView servers = (ListView) list.findViewById(R.id.lv_servers);
        shadowOf(servers).performItemClick(position);
        return nextStarted(list);
    }

    /** Waits for the activity the given one starts next. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Adds a server, logs in to it from the list and opens the main screen on cameras. */
    protected ActivityController<DGuardMainActivity> loginToMain() throws Exception {
        return loginToMain("admin");
    }

    /** As loginToMain(), with this password on the server and in the app. */
    protected ActivityController<DGuardMainActivity> loginToMain(String password) throws Exception {
        videoServer.password = password;
        addServer("Central", "admin", password);
        Intent main = tapServer(startServerList(), 0);
        assertEquals(DGuardMainActivity.class.getName(), main.getComponent().getClassName());
        final ActivityController<DGuardMainActivity> controller = Robolectric.buildActivity(DGuardMainActivity.class, main).setup();
        // The camera section has loaded: with no camera chosen yet, its empty view shows.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View empty = controller.get().findViewById(R.id.empty_view);
                return empty != null && empty.getVisibility() == View.VISIBLE;
            }
        });
        return controller;
    }

    /**
     * Chooses every camera of the server in the chooser (section 10: check all, save) and returns
     * the camera section that then opens.
     */
    protected static Fragment chooseAllCameras(final DGuardMainActivity main) throws Exception {
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_CHOOSE_CAMERAS);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
                return f instanceof ListCameraFragment && ((ListCameraFragment) f).mListView.getCount() > 0;
            }
        });
        Fragment chooser = main.getSupportFragmentManager().findFragmentById(R.id.container);
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.check_all_view));
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.save_camera_view));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment;
            }
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The texts of the latest dialog while it shows (an error dialog's title and message), or "". */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
