/*
 * Screen for changing the password of the currently selected server account. The button first
 * validates the three fields. When they pass, a background thread posts the old and new passwords
 * to the server. On a "200 OK" reply, the thread writes the new password into the stored Servidor
 * record inside a Realm transaction and finishes with RESULT_OK. Error dialogs are posted back to
 * the UI thread, and the progress dialog is dismissed once the request returns or throws
 * NetworkException.
 */
package com.lorvilio.dguard_android.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.business.ServidorBusiness;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.database.DatabaseManager;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    Toolbar mToolBar;
    Context mContext;

    TextInputLayout mTextConfirmPassword;
    ShowHidePasswordEditText mConfirmPassword;
    TextInputLayout mTextOldPassword;
    ShowHidePasswordEditText mOldPassword;
    TextInputLayout mTextNewPassword;
    ShowHidePasswordEditText mNewPassword;

    Button mResetPassword;

    /**
     * Função de criação do Layout e delegação da criação da ToolBar
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are reloaded before setContentView, so the layout is inflated after they are
        // applied.
        ReloaderSettings.reload(this);
        setContentView(R.layout.activity_change_password);

        mContext = this;

        loadToolbarView();
        // loadComponents must run before the listener is attached, because mResetPassword stays
        // null until then.
        loadComponents();

        mResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptResetPassword();
            }
        });
    }

    private void loadComponents() {
        mTextConfirmPassword = findViewById(R.id.textConfirmPassword);
        mConfirmPassword = findViewById(R.id.editConfirmPassword);

        mTextOldPassword = findViewById(R.id.textOldPassword);
        mOldPassword = findViewById(R.id.editOldPassword);

        mTextNewPassword = findViewById(R.id.textNewPassword);
        mNewPassword = findViewById(R.id.editNewPassword);
        mResetPassword = findViewById(R.id.btnResetPassword);
    }

    private void attemptResetPassword() {
        // Errors from the previous attempt are cleared first, so only the field that fails this
        // attempt shows a message.
        mTextOldPassword.setError(null);
        mTextConfirmPassword.setError(null);
        mTextNewPassword.setError(null);

        // Checks run in order and stop at the first failure: empty old password, empty new
        // password, then a mismatch between the new password and its confirmation. The
        // confirmation is never checked for emptiness by itself; an empty confirmation fails only
        // through the mismatch test.
        if (mTextOldPassword.getEditText().getText().toString().isEmpty()) {
            mOldPassword.requestFocus();
            mTextOldPassword.setError(getString(R.string.msg_tip_fields_required));
        } else if (mTextNewPassword.getEditText().getText().toString().isEmpty()) {
            mNewPassword.requestFocus();
            mTextNewPassword.setError(getString(R.string.msg_tip_fields_required));
        } else if (!mTextNewPassword.getEditText().getText().toString().equals(mTextConfirmPassword.getEditText().getText().toString())) {
            mConfirmPassword.requestFocus();
            mTextConfirmPassword.setError("Senha não confere");
        } else {
            changePassword(mTextOldPassword.getEditText().getText().toString(), mTextNewPassword.getEditText().getText().toString());
        }
    }

    private void changePassword(final String oldPassword, final String newPassword) {
        // The progress dialog is shown on the UI thread before the work moves to a separate
        // thread, because Android does not allow network calls on the main thread.
        MiscUtil.showProgressDialog(getString(R.string.lbl_action_load), mContext);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Servidor servidor = ServidorBusiness.getCurrentInstance(mContext).getServidor();
                    // Calls the four-argument overload below, which blocks on the HTTP POST and
                    // returns the reply as a string.
                    String response = changePassword(servidor, oldPassword, newPassword);
                    MiscUtil.dismissProgressDialog();

                    Intent data = new Intent();
                    data.putExtra("PASSWORD", "OK");

                    // Only the exact string "200 OK" counts as success. Any other reply leaves the
                    // stored password as it was and shows an error dialog instead.
                    if (response.equals("200 OK")) {
                        // The local record changes only after the server accepts the new password,
                        // so a rejected change never alters what is stored.
                        updatePasswordServer(servidor, newPassword);

                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MiscUtil.alertDialogMaterialErro("Não foi possível alterar a senha. Por favor, Verifique os dados e tente novamente!", (ChangePasswordActivity) mContext);
                            }
                        });
                    }
                } catch (final NetworkException e) {
                    MiscUtil.dismissProgressDialog();
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MiscUtil.alertDialogMaterialErro(e.getMessage(), (ChangePasswordActivity) mContext);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void updatePasswordServer(Servidor servidor, String newPassword) {
        // The Realm comes from a fresh DatabaseManager. The setSenha call sits between
        // beginTransaction and commitTransaction, so the new value is written as part of that
        // transaction.
        Realm realm = new DatabaseManager(getApplicationContext()).getRealm();

        realm.beginTransaction();
        servidor.setSenha(newPassword);
        realm.commitTransaction();
    }

    /**
     * Método carrega a ToolBar de acordo com o layout padrão
     */
    private void loadToolbarView() {
        mToolBar = findViewById(R.id.screen_default_toolbar);
        // The toolbar is optional in the layout; without it, no action bar is set and the up arrow
        // is not enabled.
        if (mToolBar != null) {
            setSupportActionBar(mToolBar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Encodes each password to ISO-8859-1 bytes and then Base64 (for example, "abc" becomes
     * "YWJj"). It puts both values in a JSON body, posts it to users/changepassword.cgi on the
     * given server and returns the string that executeRequestPost yields.
     */
    public String changePassword(Servidor servidor, final String oldPassword, final String newPassword) throws NetworkException {
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject parameters = new JSONObject();
        try {
            byte[] value_OldPass = oldPassword.getBytes("ISO-8859-1");
            byte[] value_NewPass = newPassword.getBytes("ISO-8859-1");

            parameters.put("OldPassword", ByteString.of(value_OldPass).base64());
            parameters.put("NewPassword", ByteString.of(value_NewPass).base64());
        } catch (JSONException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, parameters.toString());
        return NetworkUtils.executeRequestPost(servidor, this, "users/changepassword.cgi", null, body);
    }
}
