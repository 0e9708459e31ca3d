/*
 * Covers the server list screen from saving servers to logging in. It checks the empty state, a
 * saved server's row, login to the main screen with protocol version and RTSP handling, wrong
 * passwords, an address typed with a scheme, redirector and cloud servers, and the inline login
 * panel. Servers are saved through ServerSetupActivity as a user would, then read back with
 * savedServers. A failed login shows up as a MiscUtil dialog with no started activity. The
 * redirector test replaces the process-wide ProxySelector and restores it in a finally block.
 */
package com.lorvilio.dguard_android.activitys.server;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerListActivityTest extends AppTestBase {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Asks the adapter for a fresh row view for the position, so a row can be read without the
     * ListView having laid out its children.
     */
    private static TextView rowText(ServerListActivity list, int position, int id) {
        ListView servers = (ListView) list.findViewById(R.id.lv_servers);
        return (TextView) servers.getAdapter().getView(position, null, servers).findViewById(id);
    }

    /** Taps a server whose login is expected to fail and waits for the error dialog. */
    private static void tapFailing(ServerListActivity_ list, int position) throws Exception {
        // Unlike tapServer, waits for an error dialog rather than a started activity.
        shadowOf((ListView) list.findViewById(R.id.lv_servers)).performItemClick(position);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage() != null;
            }
        });
    }

    @Test
    public void emptyListShowsEmptyViewAndItsButtonOpensSetup() {
        ServerListActivity_ list = startServerList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ll_login).getVisibility());
        list.findViewById(R.id.btn_add_server).performClick();
        assertEquals(ServerSetupActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackFromSetupListsTheNewServer() {
        ActivityController<ServerListActivity_> controller = Robolectric.buildActivity(ServerListActivity_.class).setup();
        // Stopping before the save and restarting after it takes the list through its restart and
        // resume path, where it must show the new server.
        controller.pause().stop();
        addServer("Central", "admin", "admin");
        controller.restart().resume();
        ServerListActivity_ list = controller.get();
        assertEquals(View.GONE, list.findViewById(R.id.empty_view).getVisibility());
        // The row shows "name (login)" on one label and "address:port" on the other.
        assertEquals("Central (admin)", rowText(list, 0, R.id.labelModelIP).getText().toString());
        assertEquals("127.0.0.1:" + videoServer.getPort(), rowText(list, 0, R.id.labelAddress).getText().toString());
    }

    @Test
    public void loginReachesMainScreenWithTheServersVersion() throws Exception {
        loginToMain();
        // The system name the server reported at login is kept on the current server in
        // SessionTimeOutUtil.
        assertEquals("DGuardCenter 7.2.0.0", SessionTimeOutUtil.getServer().getSistemaOem());
        assertNull("no update message for the app's own protocol version", dialogMessage());
    }

    @Test
    public void anAddressTypedWithSchemeAndWwwLogsInToItsHost() throws Exception {
        addServer("Central", "http://www.localhost", "admin", "admin");
        assertEquals(DGuardMainActivity.class.getName(), tapServer(startServerList(), 0).getComponent().getClassName());
    }

    @Test
    public void loginStoresRtspPortAndPreferenceWhenTheServerPrefersRtsp() throws Exception {
        // The server reports that it prefers RTSP on port 9554. The login must save that port on
        // the server record and set the support_rtsp preference.
        videoServer.rtspPreferred = true;
        videoServer.rtspPort = 9554;
        addServer("Central", "admin", "admin");
        ServerListActivity_ list = startServerList();
        tapServer(list, 0);
        assertTrue(Prefs.with(list).getBoolean("support_rtsp", false));
        assertEquals(9554, savedServers().get(0).getPorta_rtsp());
    }

    @Test
    public void newerProtocolShowsUpdateMessageAndLoginGoesOn() throws Exception {
        // A protocol version above the app's own: the login still opens the main screen, and a
        // message asks the user to update the app.
        videoServer.protocolVersion = 2;
        addServer("Central", "admin", "admin");
        assertEquals(DGuardMainActivity.class.getName(), tapServer(startServerList(), 0).getComponent().getClassName());
        assertEquals(string(R.string.msg_server_update_app), dialogMessage());
    }

    @Test
    public void wrongPasswordShowsUserInvalidAndOpensNothing() throws Exception {
        // The saved password differs from the one videoServer accepts.
        addServer("Central", "admin", "errada");
        ServerListActivity_ list = startServerList();
        tapFailing(list, 0);
        assertEquals(string(R.string.error_server_user_invalid), dialogMessage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void redirectorServerLogsInAtItsRegisteredAddressAndAnUnknownNameIsTold() throws Exception {
        // The redirector maps central.example to the local video server. filial.example is not
        // registered, so logging in to it must fail with the redirect-host message.
        videoServer.redirectHosts.put("central.example", new InetSocketAddress("127.0.0.1", videoServer.getPort()));
        ProxySelector system = ProxySelector.getDefault();
        // The redirect service's host is fixed in the app: a proxy setting points it at the stand-in.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to the redirect host go through the proxy, which is the video
                // server's port. All other requests connect directly, including those to the video
                // server and the cloud service.
                return List.of("www.redirect.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", videoServer.getPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            addRedirector("Central", "central.example");
            addRedirector("Filial", "filial.example");
            ServerListActivity_ list = startServerList();
            // Position 1 is Filial, the server added second.
            tapFailing(list, 1);
            assertEquals(string(R.string.error_server_redirect_host), dialogMessage());
            assertNull(shadowOf(list).getNextStartedActivity());

            assertEquals(DGuardMainActivity.class.getName(), tapServer(list, 0).getComponent().getClassName());
            // After a redirected login, the store holds the resolved address and port instead of
            // the host name that was typed.
            assertEquals("127.0.0.1", savedServers().get(0).getEnderecoIp());
            assertEquals(videoServer.getPort(), savedServers().get(0).getPorta());
        } finally {
            // Restores the selector even when an assertion fails. The setting is process-wide and
            // would reroute later requests.
            ProxySelector.setDefault(system);
        }
    }

    private static void addRedirector(String name, String host) {
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.textNomeEdit)).setText(name);
        // Turns on redirector mode. Unlike addServer, no port is typed and the setup screen is not
        // checked for finishing.
        setup.findViewById(R.id.mySwitchEdit).performClick();
        ((EditText) setup.findViewById(R.id.textIPEdit)).setText(host);
        ((EditText) setup.findViewById(R.id.textUsuarioEdit)).setText("admin");
        ((EditText) setup.findViewById(R.id.textSenhaEdit)).setText("admin");
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
    }

    @Test
    public void cloudLoginStoresTheTokenAndAWrongPasswordIsRefused() throws Exception {
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.textNomeEdit)).setText("Nuvem");
        // Cloud mode needs no address or port, so the row shows the cloud label where an address
        // would be.
        setup.findViewById(R.id.mySwitchCloud).performClick();
        ((EditText) setup.findViewById(R.id.textUsuarioEdit)).setText("user@example.com");
        ((EditText) setup.findViewById(R.id.textSenhaEdit)).setText("secret");
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
        ServerListActivity_ list = startServerList();
        assertEquals(string(R.string.lbl_server_cloud), rowText(list, 0, R.id.labelAddress).getText().toString());

        // The cloud service now expects a different password, so this login must be refused with
        // the invalid-user message.
        cloud.password = "outra";
        tapFailing(list, 0);
        assertEquals(string(R.string.error_server_user_invalid), dialogMessage());
        assertNull(shadowOf(list).getNextStartedActivity());

        cloud.password = "secret";
        assertEquals(DGuardMainActivity.class.getName(), tapServer(list, 0).getComponent().getClassName());
        // The token stored in preferences must be one that the cloud service issued and still
        // accepts.
        assertTrue(cloud.isValidToken(Prefs.with(list).getString("token", null)));
    }

    @Test
    public void loginPanelStoresTypedCredentialsOnTheChosenServerAndLogsIn() throws Exception {
        addServer("Central", "admin", "admin");
        addServer("Filial", "outro", "errada");
        ServerListActivity_ list = startServerList();
        ((Spinner) list.findViewById(R.id.sp_local)).setSelection(1);
        EditText login = (EditText) list.findViewById(R.id.et_login);
        EditText password = (EditText) list.findViewById(R.id.et_password);
        login.setText("admin");
        // With the password empty, the login is refused with the required-fields error and nothing
        // is saved: Filial's login is still "outro".
        list.findViewById(R.id.btn_login).performClick();
        assertEquals(string(R.string.msg_tip_fields_required), String.valueOf(password.getError()));
        assertEquals("outro", savedServers().get(1).getLogin());

        password.setText("admin");
        // The typed credentials are saved onto Filial before logging in, replacing its old ones,
        // and the session's server becomes Filial.
        list.findViewById(R.id.btn_login).performClick();
        assertEquals(DGuardMainActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        assertEquals("Filial", SessionTimeOutUtil.getServer().getNome());
        assertEquals("admin", savedServers().get(1).getLogin());
        assertEquals("admin", savedServers().get(1).getSenha());
    }
}
