/*
 * Exercises the password change screen: field checks that need no server, an accepted change that
 * updates both videoServer and the Realm store and reports back to the settings, and a refused
 * change that leaves both alone. openFromSettings logs in through AppTestBase, opens the settings
 * card and keeps the for-result intent in the started field, so a test can later hand the screen's
 * result back to main. submit fills the three fields, taps the button and returns the three
 * TextInputLayout errors joined by '|'.
 */
package com.lorvilio.dguard_android.activitys;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.fragments.camera.CameraSectionFragment;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.MiscUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordActivityTest extends AppTestBase {

    private DGuardMainActivity main;
    /**
     * Set by openFromSettings. receiveResult needs this intent to deliver the screen's result to
     * the request main made.
     */
    private ShadowActivity.IntentForResult started;

    /** Logs in and opens the password change from the settings card. */
    private ChangePasswordActivity openFromSettings() throws Exception {
        main = loginToMain().get();
        main.onNavigationDrawerItemSelected(DGuardMainActivity.SECTION_SETTINGS);
        // Runs the pending fragment transaction, so the settings view with text_edit_password
        // exists before it is clicked.
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.text_edit_password).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ChangePasswordActivity.class, started.intent).setup().get();
    }

    private static String submit(ChangePasswordActivity screen, String old, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.editOldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.editNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editConfirmPassword)).setText(confirm);
        screen.findViewById(R.id.btnResetPassword).performClick();
        // Errors are read in the order old, new, confirm, each followed by '|'. A field without an
        // error leaves an empty slot, so only a new-password error gives "|msg||".
        StringBuilder errors = new StringBuilder();
        for (int id : new int[]{R.id.textOldPassword, R.id.textNewPassword, R.id.textConfirmPassword}) {
            CharSequence error = ((TextInputLayout) screen.findViewById(id)).getError();
            errors.append(error == null ? "" : error).append('|');
        }
        return errors.toString();
    }

    @Test
    public void emptyAndMismatchedFieldsAreRefusedWithTheirMessages() {
        // Built with no intent and no login, so each case here must be refused before any request
        // is sent. The last assertion checks that the server password is still "admin".
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        String required = screen.getString(R.string.msg_tip_fields_required);
        assertEquals(required + "|||", submit(screen, "", "nova", "nova"));
        assertEquals("|" + required + "||", submit(screen, "admin", "", ""));
        assertEquals("||Senha não confere|", submit(screen, "admin", "nova", "outra"));
        assertEquals("admin", videoServer.password);
    }

    @Test
    public void theRightOldPasswordChangesItOnTheServerAndInTheStore() throws Exception {
        final ChangePasswordActivity screen = openFromSettings();
        submit(screen, "admin", "nova", "nova");
        // The change request runs off the main thread. The screen finishes only after the server
        // has accepted it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("nova", videoServer.password);
        assertEquals("nova", Realm.getDefaultInstance().where(Servidor.class).findFirst().getSenha());

        // The result goes back to the settings, as the framework hands it over.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets main handle the result on its looper. Only then are the success toast and the
        // cameras section checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.msg_tip_fields_success), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraSectionFragment);
    }

    @Test
    public void aWrongOldPasswordIsToldAndChangesNothing() throws Exception {
        final ChangePasswordActivity screen = openFromSettings();
        submit(screen, "errada", "nova", "nova");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the progress dialog has been cleared, so the request has ended,
                // and an error dialog has been shown.
                return MiscUtil.progressDialog == null && dialogMessage() != null;
            }
        });
        assertEquals("Não foi possível alterar a senha. Por favor, Verifique os dados e tente novamente!", dialogMessage());
        assertEquals("admin", videoServer.password);
        assertEquals("admin", Realm.getDefaultInstance().where(Servidor.class).findFirst().getSenha());
        // The screen stays open, so the user can correct the fields and try again.
        assertFalse(screen.isFinishing());
    }
}
