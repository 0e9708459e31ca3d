package com.lorvilio.dguard_android.activitys.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.adapter.ServerListAdapter;
import com.lorvilio.dguard_android.model.Empresa;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.MiscUtil;
import com.lorvilio.dguard_android.util.ReloaderSettings;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.lorvilio.dguard_android.util.database.DatabaseManager;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.lorvilio.dguard_android.util.network.NetworkUtils;
import com.lorvilio.dguard_android.util.network.SessionManager;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.alexrs.prefs.lib.Prefs;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The saved servers: tapping one logs in to it (a video server through its CGIs, or the cloud
 * service) and opens the main screen; the panel below logs in to a chosen server with other
 * credentials. Created as ServerListActivity_, which runs the chain's steps on their threads.
 */
@EActivity
public class ServerListActivity extends AppCompatActivity {

    /** The newest protocol version (protocolo.cgi) this app speaks. */
    static final int PROTOCOL_VERSION = 1;
    private static final String PREF_SUPPORT_RTSP = "support_rtsp";
    private static final String NAK = "NAK";

    @ViewById(R.id.ll_login)
    LinearLayout ll_login;

    @ViewById(R.id.ll_local)
    LinearLayout ll_local;

    @ViewById(R.id.sp_local)
    Spinner sp_local;

    @ViewById(R.id.et_login)
    MaterialEditText etLogin;

    @ViewById(R.id.et_password)
    ShowHidePasswordEditText etPassword;

    @ViewById(R.id.btn_login)
    Button btn_login;

    @ViewById(R.id.empty_view)
    LinearLayout emptyView;

    @ViewById(R.id.btn_add_server)
    Button btnAddServer;

    ListView listServers;
    ArrayList<Servidor> servidores = new ArrayList<>();

    /** The server being logged in to; findEmpresa and gotoSpash read it. */
    volatile String idServerLogin;
    /** What rtspport.cgi and isrtsppreferredformobile.cgi answered, for responseServerOEM. */
    volatile String rtspPortAnswer;
    volatile String rtspPreferredAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReloaderSettings.reload(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_default_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);
        }

        listServers = (ListView) findViewById(R.id.lv_servers);
        listServers.setEmptyView(emptyView);
        listServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                login((Servidor) parent.getItemAtPosition(position));
            }
        });
        btnAddServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openServerSetup();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadServers();
    }

    /**
     * Shows the saved servers in the list and in the login panel's spinner (keeping its choice);
     * the panel shows only when there are servers.
     */
    void loadServers() {
        Servidor selected = sp_local != null ? (Servidor) sp_local.getSelectedItem() : null;
        servidores = new ArrayList<>(getRealm().where(Servidor.class).findAll());
        listServers.setAdapter(new ServerListAdapter(servidores, this));

        ArrayAdapter<Servidor> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, servidores);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_local.setAdapter(spinnerAdapter);
        for (int i = 0; selected != null && i < servidores.size(); i++) {
            if (servidores.get(i).getId() != null && servidores.get(i).getId().equals(selected.getId())) {
                sp_local.setSelection(i);
            }
        }
        ll_login.setVisibility(servidores.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void openServerSetup() {
        startActivity(new Intent(this, ServerSetupActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_server) {
            openServerSetup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the typed login and password on the chosen server and logs in to it; an empty field
     * is marked and nothing else happens.
     */
    @Click(R.id.btn_login)
    public void onClickLogin(View view) {
        String login = etLogin.getText().toString().trim();
        String senha = etPassword.getText().toString();
        boolean valid = true;
        if (login.isEmpty()) {
            etLogin.setError(getString(R.string.msg_tip_fields_required));
            valid = false;
        }
        if (senha.isEmpty()) {
            etPassword.setError(getString(R.string.msg_tip_fields_required));
            valid = false;
        }
        Servidor servidor = (Servidor) sp_local.getSelectedItem();
        if (!valid || servidor == null) {
            return;
        }
        Realm realm = getRealm();
        realm.beginTransaction();
        servidor.setLogin(login);
        servidor.setSenha(senha);
        realm.commitTransaction();
        loadServers();
        login(servidor);
    }

    /**
     * Starts the login chain; the session is cleared so the new server's cookie and time left
     * are taken.
     */
    void login(Servidor servidor) {
        SessionManager.getInstance().setSession(null);
        SessionTimeOutUtil.setServer(null);
        MiscUtil.showProgressDialog(getString(R.string.lbl_action_load), this);
        loginServer(servidor.getId(), this);
    }

    /**
     * The cloud service answers a token; a redirector server first asks the redirect service for
     * its address; any other server is asked its protocol version.
     */
    @Background
    public void loginServer(String idServer, Activity context) {
        idServerLogin = idServer;
        Servidor servidor = findServer(getRealm(), idServer);
        try {
            if (NetworkUtils.isCloud(servidor, context)) {
                String token = NetworkUtils.loginCloud(servidor, context);
                if (NAK.equals(token)) {
                    showError(getString(R.string.error_server_user_invalid));
                    return;
                }
                Prefs.with(context).save("token", token);
                gotoSpash(null);
            } else if (servidor.isRedirecionador()) {
                Map<String, String> params = new HashMap<>();
                params.put("host", servidor.getHost());
                String answer = NetworkUtils.executeRequestIpDominio(servidor, context, "URL_REDIRECIONADOR", params);
                responseServerDominio(answer, idServer, context);
            } else {
                responseServer(NetworkUtils.executeRequest(servidor, context, "protocolo.cgi"), idServer, context);
            }
        } catch (NetworkException e) {
            showError(e.getMessage());
        }
    }

    /**
     * Stores the address and port the redirect service answered ("ip=...&porta=...") and goes on
     * as for any server.
     */
    @Background
    void responseServerDominio(String responseIpPorta, String idServer, Activity context) {
        HashMap<String, String> answer = NetworkUtils.parseResponse(responseIpPorta);
        String ip = answer != null ? answer.get("ip") : null;
        String porta = answer != null ? answer.get("porta") : null;
        Realm realm = getRealm();
        Servidor servidor = findServer(realm, idServer);
        if (TextUtils.isEmpty(ip) || porta == null || !porta.matches("\\d{1,9}")) {
            showError(getString(R.string.error_server_redirect_host));
            return;
        }
        realm.beginTransaction();
        servidor.setEnderecoIp(ip);
        servidor.setPorta(Integer.parseInt(porta));
        realm.commitTransaction();
        // A cookie the redirect service may have set is not the video server's.
        SessionManager.getInstance().setSession(null);
        try {
            responseServer(NetworkUtils.executeRequest(servidor, context, "protocolo.cgi"), idServer, context);
        } catch (NetworkException e) {
            showError(e.getMessage());
        }
    }

    /**
     * The protocol version answered: a newer one than the app speaks is told, then the login
     * goes on.
     */
    @UiThread
    void responseServer(String response, String id_server, Activity context) {
        try {
            if (response != null && Double.parseDouble(response.trim()) > PROTOCOL_VERSION) {
                showUpdateMessage();
            }
        } catch (NumberFormatException e) {
            // Not a version number: nothing to tell.
        }
        requestServerOEM(id_server);
    }

    @UiThread
    void showUpdateMessage() {
        MiscUtil.alertDialogMaterialOk(getString(R.string.title_server_update), getString(R.string.msg_server_update_app), this);
    }

    /**
     * Asks the system name and version, then the RTSP port and whether RTSP is preferred (a
     * server without RTSP answers counts as not preferring it).
     */
    @Background
    void requestServerOEM(String id_server) {
        Servidor servidor = findServer(getRealm(), id_server);
        String sistemaOem;
        try {
            sistemaOem = NetworkUtils.executeRequest(servidor, this, "servidor.cgi");
        } catch (NetworkException e) {
            showError(e.getMessage());
            return;
        }
        try {
            rtspPortAnswer = NetworkUtils.executeRequest(servidor, this, "rtspport.cgi");
            rtspPreferredAnswer = NetworkUtils.executeRequest(servidor, this, "isrtsppreferredformobile.cgi");
        } catch (NetworkException e) {
            rtspPortAnswer = null;
            rtspPreferredAnswer = null;
        }
        responseServerOEM(sistemaOem, id_server);
    }

    /**
     * Stores the system answer (its first word picks the CGI names, the second is the version)
     * and the RTSP port when RTSP is preferred (else 0), then asks for the company.
     */
    @UiThread
    void responseServerOEM(String response, String id_server) {
        boolean rtsp = rtspPreferredAnswer != null && rtspPreferredAnswer.trim().equalsIgnoreCase("true");
        String port = rtspPortAnswer != null ? rtspPortAnswer.trim() : "";
        Realm realm = getRealm();
        Servidor servidor = findServer(realm, id_server);
        realm.beginTransaction();
        servidor.setSistemaOem(response.trim());
        servidor.setPorta_rtsp(rtsp ? Integer.parseInt(port) : 0);
        realm.commitTransaction();
        Prefs.with(this).save(PREF_SUPPORT_RTSP, rtsp);
        findEmpresa();
    }

    /**
     * The company answer ("nome=...&telefone=..."); without it the login still goes on.
     */
    @Background
    void findEmpresa() {
        Servidor servidor = findServer(getRealm(), idServerLogin);
        Empresa empresa = null;
        try {
            HashMap<String, String> answer = NetworkUtils.executeRequestMap(servidor, this, "getcompanyinfo.cgi", null);
            if (answer != null) {
                empresa = new Empresa(answer.get("nome"));
            }
        } catch (NetworkException e) {
            empresa = null;
        }
        gotoSpash(empresa);
    }

    /**
     * Makes the server the current one and opens the main screen; empresa may be null.
     */
    @UiThread
    void gotoSpash(Empresa empresa) {
        MiscUtil.dismissProgressDialog();
        Servidor servidor = findServer(getRealm(), idServerLogin);
        if (empresa != null && !TextUtils.isEmpty(empresa.getNome())) {
            Toast.makeText(this, empresa.getNome(), Toast.LENGTH_LONG).show();
        }
        SessionTimeOutUtil.setServer(servidor);
        startActivity(new Intent(this, DGuardMainActivity.class));
    }

    /**
     * Ends a failed login on the UI thread: the progress closes and the message shows.
     */
    void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiscUtil.dismissProgressDialog();
                if (!isFinishing()) {
                    MiscUtil.alertDialogMaterialErro(message, ServerListActivity.this);
                }
            }
        });
    }


    Realm getRealm() {
        return new DatabaseManager(getApplicationContext()).getRealm();
    }

    static Servidor findServer(Realm realm, String id) {
        return realm.where(Servidor.class).equalTo("id", id).findFirst();
    }
}
