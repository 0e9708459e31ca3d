/*
 * A form screen that saves a new Servidor record to Realm. onCreate sets the layout, calls
 * loadComponents, binds the inherited form fields and makes this activity the check-change
 * listener of both switches. The save menu item calls add, which writes the record only when both
 * validation checks pass and then finishes the screen.
 */
package com.lorvilio.dguard_android.activitys.server;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.database.DatabaseManager;

import io.realm.Realm;

import java.util.UUID;

public class ServerSetupActivity extends ServerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setup);
        loadComponents();
        sNome = findViewById(R.id.textNomeEdit);
        sPorta = findViewById(R.id.textPortaEdit);
        sIP = findViewById(R.id.textIPEdit);
        sRedirec = findViewById(R.id.mySwitchEdit);
        sCloud = findViewById(R.id.mySwitchCloud);
        sUsuario = findViewById(R.id.textUsuarioEdit);
        sSenha = findViewById(R.id.textSenhaEdit);
        // A listener is attached only to a switch the layout contains.
        if (sRedirec != null) {
            sRedirec.setOnCheckedChangeListener(this);
        }
        if (sCloud != null) {
            sCloud.setOnCheckedChangeListener(this);
        }
    }

    private void add() {
        // Both checks must return true; the && stops at the first false, so isValidServer is not
        // called when validationFields fails, and nothing is written.
        if (validationFields() && isValidServer(null)) {
            DatabaseManager databaseManager = new DatabaseManager(this.getApplicationContext());
            Realm realm = databaseManager.getRealm();
            realm.beginTransaction();
            Servidor newServer = realm.createObject(Servidor.class);
            newServer.setSistemaOem("DGuardCenter");
            newServer.setNome(sNome.getText().toString());
            // With the cloud switch on, the typed IP is ignored and both the address and the host
            // take the monuv_host string resource; otherwise both take the typed IP.
            if (sCloud.isChecked()) {
                newServer.setEnderecoIp(getString(R.string.monuv_host));
                newServer.setHost(getString(R.string.monuv_host));
            } else {
                newServer.setEnderecoIp(sIP.getText().toString());
                newServer.setHost(sIP.getText().toString());
            }
            // Text that isNumeric rejects is stored as port 0; accepted text is parsed, e.g.
            // "8080" gives 8080.
            if (isNumeric(sPorta.getText().toString())) {
                newServer.setPorta(Integer.parseInt(sPorta.getText().toString()));
            } else {
                newServer.setPorta(0);
            }
            newServer.setRedirecionador(sRedirec.isChecked());
            newServer.setLogin(sUsuario.getText().toString());
            newServer.setSenha(sSenha.getText().toString());
            // Each record gets a new random UUID as its id, set inside the same transaction as the
            // other fields.
            newServer.setId(UUID.randomUUID().toString());
            realm.commitTransaction();
            cancelar();
            // The toast uses the application context, not this activity, which finish has already
            // been called on.
            Toast.makeText(this.getApplicationContext(), R.string.msg_tip_generic_record_success, Toast.LENGTH_SHORT).show();
        }

    }

    private void cancelar() {
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_server, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the save item is handled here; any other item goes to the superclass.
        if (id == R.id.save_new_server) {
            this.add();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
