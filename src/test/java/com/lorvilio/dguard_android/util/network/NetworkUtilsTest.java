/*
 * Checks how NetworkUtils reads server answers. Each refusal word in the table must be rejected by
 * isSuccessResponse and mapped by msgTypeError to its string resource, compared as resolved text.
 * Plain data answers must count as success.
 */
package com.lorvilio.dguard_android.util.network;

import android.app.Activity;

import com.lorvilio.dguard_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void refusalWordsAreErrorsWithTheirMessagesAndDataIsNot() {
        // The activity is only built, not set up; it serves just as the Context that resolves the
        // expected strings and that msgTypeError receives.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The two 401 rows show that a plain answer and one wrapped in HTML must give the same
        // message.
        Object[][] refusals = {
                {"ACESSONEGADO", R.string.lbl_server_user_permission_fail},
                {"NAOPERMITIDO", R.string.error_general_state_change},
                {"ESTADOINVALIDO", R.string.lbl_invalid_parameter},
                {"IDINVALIDO", R.string.lbl_invalid_device},
                {"LAYOUTINVALIDO", R.string.error_general_layout_invalid},
                {"ERROR", R.string.error_server_communication_fail},
                {"401 Falha na autenticação", R.string.error_server_user_invalid},
                {"<html><body><h1>401 Falha na autenticação</h1></body></html>", R.string.error_server_user_invalid},
                {"<HTML><body>404 Not Found</body></HTML>", R.string.error_server_communication_error},
        };
        for (Object[] refusal : refusals) {
            String answer = (String) refusal[0];
            assertFalse(answer, NetworkUtils.isSuccessResponse(answer));
            assertEquals(answer, activity.getString((Integer) refusal[1]), NetworkUtils.msgTypeError(answer, activity));
        }
        // The empty string is listed with the data answers, so an empty body must not be taken as
        // a refusal.
        for (String data : new String[]{"OK", "Entrada&Garagem", "Sensor Porta;Sensor;ON&Sirene;Rele;OFF", ""}) {
            assertTrue(data, NetworkUtils.isSuccessResponse(data));
        }
    }
}
