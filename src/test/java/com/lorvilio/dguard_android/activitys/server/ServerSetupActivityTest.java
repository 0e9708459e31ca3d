package com.lorvilio.dguard_android.activitys.server;

import android.widget.EditText;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerSetupActivityTest extends AppTestBase {

    private static ServerSetupActivity fillSetup(String name, String address, String port, String login, String password) {
        ServerSetupActivity setup = Robolectric.buildActivity(ServerSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.textNomeEdit)).setText(name);
        ((EditText) setup.findViewById(R.id.textIPEdit)).setText(address);
        ((EditText) setup.findViewById(R.id.textPortaEdit)).setText(port);
        ((EditText) setup.findViewById(R.id.textUsuarioEdit)).setText(login);
        ((EditText) setup.findViewById(R.id.textSenhaEdit)).setText(password);
        return setup;
    }

    @Test
    public void emptyRequiredFieldIsMarkedAndNothingSaved() {
        ServerSetupActivity setup = fillSetup("Central", "127.0.0.1", "8080", "admin", "");
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
        EditText password = (EditText) setup.findViewById(R.id.textSenhaEdit);
        assertEquals(setup.getString(R.string.msg_tip_fields_required), String.valueOf(password.getError()));
        assertTrue(savedServers().isEmpty());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void nameOfASavedServerIsRefusedWhateverItsCase() {
        addServer("Central", "admin", "admin");
        ServerSetupActivity setup = fillSetup(" central ", "127.0.0.2", "80", "admin", "admin");
        shadowOf(setup).clickMenuItem(R.id.save_new_server);
        assertEquals(setup.getString(R.string.error_server_name_exists), dialogMessage());
        assertEquals(1, savedServers().size());
        assertFalse(setup.isFinishing());
    }
}
