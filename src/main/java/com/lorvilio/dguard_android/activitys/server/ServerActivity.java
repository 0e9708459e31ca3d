package com.lorvilio.dguard_android.activitys.server;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.database.DatabaseManager;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

/**
 * Base of the screens that edit a server's data (ServerSetupActivity): the fields, the switches
 * that show only the fields the chosen kind of server uses, and the checks before saving.
 */
public class ServerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    protected EditText sNome;
    protected EditText sPorta;
    protected EditText sIP;
    protected EditText sUsuario;
    protected SwitchCompat sRedirec;
    protected SwitchCompat sCloud;
    protected ShowHidePasswordEditText sSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReloaderSettings.reload(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the layout's toolbar as the action bar, with Up; call it after setContentView.
     */
    protected void loadComponents() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_default_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        restoreActionBar();
    }

    /**
     * A cloud server uses neither address, port nor redirector; with the redirector the address
     * field takes the host name registered at the redirect service and the port is not used.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean cloud = sCloud != null && sCloud.isChecked();
        if (cloud && sRedirec != null && sRedirec.isChecked()) {
            // Unchecking calls this listener again, which then lays the fields out.
            sRedirec.setChecked(false);
            return;
        }
        boolean redirect = sRedirec != null && sRedirec.isChecked();
        if (sIP != null) {
            sIP.setVisibility(cloud ? View.GONE : View.VISIBLE);
            sIP.setHint(redirect ? R.string.hint_server_host_redirect : R.string.hint_server_address);
        }
        if (sPorta != null) {
            sPorta.setVisibility(cloud || redirect ? View.GONE : View.VISIBLE);
        }
        if (sRedirec != null) {
            sRedirec.setVisibility(cloud ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Marks every empty required field (name, login and password; address unless cloud; port
     * unless cloud or redirector) and returns whether none was empty.
     */
    protected boolean validationFields() {
        boolean cloud = sCloud != null && sCloud.isChecked();
        boolean redirect = sRedirec != null && sRedirec.isChecked();
        boolean valid = checkRequired(sNome);
        if (!cloud) {
            valid &= checkRequired(sIP);
            if (!redirect) {
                valid &= checkRequired(sPorta);
            }
        }
        valid &= checkRequired(sUsuario);
        valid &= checkRequired(sSenha);
        return valid;
    }

    private boolean checkRequired(EditText field) {
        if (field == null) {
            return true;
        }
        if (field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.msg_tip_fields_required));
            return false;
        }
        field.setError(null);
        return true;
    }

    /**
     * False (with a message) when another saved server already has the typed name; editing is
     * the server being edited (it may keep its own name), null when adding.
     */
    protected boolean isValidServer(Servidor editing) {
        String nome = sNome.getText().toString().trim();
        for (Servidor servidor : new DatabaseManager(getApplicationContext()).getRealm().where(Servidor.class).findAll()) {
            boolean same = editing != null && editing.getId() != null && editing.getId().equals(servidor.getId());
            if (!same && servidor.getNome() != null && servidor.getNome().trim().equalsIgnoreCase(nome)) {
                sNome.setError(getString(R.string.error_server_name_exists));
                MiscUtil.alertDialogMaterialErro(getString(R.string.error_server_name_exists), this);
                return false;
            }
        }
        return true;
    }

    protected boolean isNumeric(String value) {
        return value != null && value.matches("\\d{1,9}");
    }

    protected void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.title_server_setup);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
