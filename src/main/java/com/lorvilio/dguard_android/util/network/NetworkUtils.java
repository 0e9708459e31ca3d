/*
 * Builds HTTP and RTSP URLs for a video server described by a Servidor, sends authenticated
 * requests to it with OkHttp, and turns its plain-text replies into strings, key-value maps or
 * localized error messages. Each request path first rewrites a generic CGI name to the server's
 * OEM variant in getCgiNameWithSistemaOem, then builds the address with getUrl, then sends the
 * call synchronously in executeMain, which checks the body with isSuccessResponse and
 * msgTypeError. Static state ties the calls together: SessionManager keeps the cookie captured
 * from the first response and replays it on later ones, SessionTimeOutUtil receives the
 * SessionTimeLeft and Retry-After headers, and the CGI tables are filled once on the first lookup.
 * A separate group talks to a cloud JSON API. loginCloud returns a token, getCamerasCloud reads
 * one from the "token" preference, and logout removes it. The synchronous methods block on the
 * network, so Android does not allow them on the main thread.
 */
package com.lorvilio.dguard_android.util.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.SessionTimeOutUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.alexrs.prefs.lib.Prefs;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the session cookie, user agent and CGI tables it keeps are shared by
 * all callers and threads.
 */
public class NetworkUtils {

    /**
     * Log tag used when getUrl swallows an exception.
     */
    private static String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Matched with contains, not equality, so any body that includes this phrase anywhere counts
     * as an authentication failure.
     */
    private static final String ERRO_AUTH = "Falha na autenticação";
    /**
     * Compared against the lowercased body, so an error page starting with <HTML or <Html is
     * caught as well.
     */
    private static final String ERRO_HTML = "<html";

    /**
     * Reply codes below are compared case-insensitively against the whole body, so a code with
     * extra text or surrounding whitespace does not match.
     */
    private static final String ERROR = "ERROR";
    private static final String NAOPERMITIDO = "NAOPERMITIDO";
    private static final String ACESSONEGADO = "ACESSONEGADO";
    private static final String ESTADOINVALIDO = "ESTADOINVALIDO";
    private static final String IDINVALIDO = "IDINVALIDO";
    private static final String LAYOUTINVALIDO = "LAYOUTINVALIDO";
    private static final String NAOHAIMAGENS = "NAOHAIMAGENS";
    private static final String FRAMEVAZIO = "FRAMEVAZIO";
    private static final String LPRINDISPONIVEL = "LPRINDISPONIVEL";
    private static final String FIMDASIMAGENS = "FIMDASIMAGENS";
    private static final String ERRODATAHORAINVALIDA = "ERRO:DATAHORAINVALIDA";
    private static final String CAMERAINDISPONIVEL = "CAMERAINDISPONIVEL";

    /**
     * executeMain sends this as User-Agent only when it is non-empty; executeRequestIpDominio
     * always sends it, even when empty.
     */
    public static String userAgent = "";

    /**
     * Order matters: index 0 is the fallback for unknown systems, and positions 0 to 3 key
     * sistemasOemMap.
     */
    private static ImmutableList<String> nomesSistemasOemList = ImmutableList.of("dguardcenter", "dguardlite", "integra", "segvideo");
    /**
     * Splits on any whitespace; getCgiNameWithSistemaOem adds trimming and drops empty pieces
     * before taking the first word.
     */
    private static final Splitter whiteSpaceSplitter = Splitter.on(CharMatcher.whitespace());

    /**
     * Passes a null body to executeMain, so the request goes out as a GET.
     */
    public static String executeRequest(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters) throws NetworkException {
        return execute(servidor, callerActivity, cgiName, parameters);
    }

    /**
     * A non-null body makes executeMain send a POST; the CGI name and parameters still form the
     * URL, so query parameters travel in the URL alongside the body.
     */
    public static String executeRequestPost(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters,
                                            RequestBody body) throws NetworkException {
        return executeMain(servidor, callerActivity, cgiName, parameters, body);
    }

    /**
     * Same as the four-argument form, with no query string.
     */
    public static String executeRequest(Servidor servidor, Activity callerActivity, String cgiName) throws NetworkException {
        return execute(servidor, callerActivity, cgiName, null);
    }

    /**
     * executeMain throws on any body that isSuccessResponse rejects, so only accepted bodies reach
     * parseResponse, which can still return null when the body holds no pairs.
     */
    public static HashMap<String, String> executeRequestMap(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters) throws NetworkException {
        String rawResponse = execute(servidor, callerActivity, cgiName, parameters);
        return parseResponse(rawResponse);
    }

    /**
     * Sends one synchronous request and returns the body only when isSuccessResponse accepts it;
     * every failure leaves as a NetworkException whose text comes from callerActivity's string
     * resources. A new client with 10-second connect and read timeouts is created on each call,
     * and Basic credentials are sent every time, not only on the first request.
     */
    private static String executeMain(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters, RequestBody extraData) throws NetworkException {

        String login = Credentials.basic(servidor.getLogin(), servidor.getSenha());
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);

        try {
            // The OEM mapping runs inside the try, so a sistemaOem value that cannot be mapped
            // ends up in the RuntimeException handler and gets the invalid-IP message.
            String cgiNameServidor = getCgiNameWithServidor(servidor, cgiName);
            String url = getUrl(servidor, cgiNameServidor, parameters);

            Request.Builder builder = new Request.Builder()
                    .addHeader("Connection", "Keep-Alive")
                    .addHeader("Pragma", "no-cache")
                    .addHeader("Authorization", login)
                    .url(url);

            if (!userAgent.isEmpty())
                builder = builder.addHeader("User-Agent", userAgent);

            // Replays the stored session cookie; the first call has none yet, so the response
            // handling below captures one.
            if (!SessionManager.isEmpty())
                builder = builder.addHeader("Cookie", SessionManager.getInstance().getSession());

            Request request;
            if (extraData == null)
                request = builder.build();
            else
                request = builder.post(extraData).build();

            // execute() blocks until headers arrive; network failures surface as the IOException
            // subtypes handled below.
            Response response = client.newCall(request).execute();
            // Only the first response's Set-Cookie is kept; later cookies are ignored while a
            // session is stored.
            if (SessionManager.isEmpty())
                SessionManager.getInstance().setSession(response.header("Set-Cookie"));

            // The body can be read only once, so this one string serves both the error check and
            // the return value.
            final String resposta = response.body().string();

            // Integer.parseInt throws NumberFormatException on a non-numeric value; that is an
            // IllegalArgumentException, so it ends in the invalid-IP message.
            if (response.header("SessionTimeLeft") != null)
                SessionTimeOutUtil.updateTimeLeft(Integer.parseInt(response.header("SessionTimeLeft")));

            // Retry-After may be missing or a date; only a number of seconds is kept.
            Integer retryAfter = Ints.tryParse(String.valueOf(response.header("Retry-After")));
            // Example: a 503 with Retry-After: 30 passes 30 to setTimeout; with no header,
            // String.valueOf gives "null", tryParse returns null and nothing is set.
            if (response.code() == 503 && retryAfter != null)
                SessionTimeOutUtil.setTimeout(retryAfter);

            // The HTTP status is not consulted here; only the body text decides. For example, a
            // body of NAOHAIMAGENS becomes the localized no-images message.
            if (!isSuccessResponse(resposta)) {
                throw new NetworkException(msgTypeError(resposta, callerActivity));
            }

            return resposta;

        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException and must be caught first or this branch
            // would never run. With an active network, the host lookup failed on a working
            // connection, so a different message is chosen than when the device is offline.
            if (checkConnection(callerActivity)) {
                throw new NetworkException(callerActivity.getString(R.string.error_server_connection_fail));
            } else {
                throw new NetworkException(callerActivity.getString(R.string.error_server_communication_host));
            }
        } catch (SocketTimeoutException e) {
            // Also an IOException subtype, so it has to precede the general IOException catch.
            throw new NetworkException(callerActivity.getString(R.string.error_server_communication_crash));
        } catch (IOException e) {
            throw new NetworkException(callerActivity.getString(R.string.error_login_recheck));
        } catch (IllegalArgumentException e) {
            // Covers a malformed URL rejected by Request.Builder.url and the NumberFormatException
            // from the SessionTimeLeft header.
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        } catch (RuntimeException e) {
            // Catches any other unchecked failure, including those from the CGI name mapping.
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        }
    }

    /**
     * Common GET path for the public request methods that take no body.
     */
    private static String execute(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters) throws NetworkException {
        return executeMain(servidor, callerActivity, cgiName, parameters, null);
    }

    // Este é o request do getIpDominio
    public static String executeRequestIpDominio(Servidor servidor, Activity callerActivity, String cgiName, Map<String, String> parameters) throws NetworkException {

        // Unlike executeMain, this targets a host taken from the dguardcenter CGI table rather
        // than the server's own address. It uses OkHttp's default timeouts, sends no Cookie header
        // and returns the body without checking it for error codes.
        String login = Credentials.basic(servidor.getLogin(), servidor.getSenha());
        OkHttpClient client = new OkHttpClient();
        // The path is always the server's variant of getipdinamico.php, whatever cgiName is;
        // cgiName only selects the host.
        String cgiNameServidor = getCgiNameWithServidor(servidor, "getipdinamico.php");
        // cgiName is looked up in the dguardcenter table, and the value found is used as the
        // authority exactly as stored.
        String url = getUrlIpDominioServer(getCgiNameWithServidor(cgiName), cgiNameServidor, parameters);

        // The request is built before the try, so exceptions from building it are not turned into
        // NetworkException.
        Request request = new Request.Builder()
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Pragma", "no-cache")
                .addHeader("User-Agent", userAgent)
                .addHeader("Authorization", login)
                .url(url)
                .build();

        try {
            Response response = client.newCall(request).execute();
            // Uses the same session store as executeMain, so whichever call completes first sets
            // the cookie.
            if (SessionManager.isEmpty())
                SessionManager.getInstance().setSession(response.header("Set-Cookie"));

            if (response.header("SessionTimeLeft") != null)
                SessionTimeOutUtil.updateTimeLeft(Integer.parseInt(response.header("SessionTimeLeft")));

            // Retry-After may be missing or a date; only a number of seconds is kept.
            Integer retryAfter = Ints.tryParse(String.valueOf(response.header("Retry-After")));
            if (response.code() == 503 && retryAfter != null)
                SessionTimeOutUtil.setTimeout(retryAfter);

            // Returned as is, even when it is a reply code or an HTML page, since
            // isSuccessResponse is not applied here.
            return response.body().string();
        } catch (UnknownHostException e) {
            // Both network branches give the same general message; no connectivity check is made
            // on this path.
            throw new NetworkException(callerActivity.getString(R.string.error_general_network_fail));
        } catch (IOException e) {
            throw new NetworkException(callerActivity.getString(R.string.error_general_network_fail));
        } catch (IllegalArgumentException e) {
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        }

    }

    /**
     * Reply bodies use query-string form. Blank pieces between ampersands are dropped and the
     * whitespace around each piece is trimmed.
     */
    public static final Splitter ampersandSplitter = Splitter.on("&").omitEmptyStrings().trimResults();
    public static final Splitter equalSignSplitter = Splitter.on("=").omitEmptyStrings().trimResults();

    /**
     * Turns an "a=1&b=2" body into a map. It returns null, not an empty map, for null or empty
     * input and for input made only of ampersands, so callers must check for null.
     */
    public static HashMap<String, String> parseResponse(String resposta) {

        if (TextUtils.isEmpty(resposta)) return null;

        List<String> respostaSplitee = ampersandSplitter.splitToList(resposta);

        if (respostaSplitee == null || respostaSplitee.isEmpty()) {
            return null;
        }

        HashMap<String, String> parameters = new HashMap<>();
        for (String s : respostaSplitee) {
            List<String> keyAndValue = equalSignSplitter.splitToList(s);
            // Only pieces with exactly one key and one value are kept. For example, "cam=3&nome =
            // Porta" gives {cam=3, nome=Porta}, "a=1=2" splits into three parts and is dropped,
            // and "a=" loses its empty value and is dropped. A repeated key keeps its last value.
            if (keyAndValue.size() == 2) {
                parameters.put(keyAndValue.get(0), keyAndValue.get(1));
            }
        }
        return parameters;
    }

    public static String getUrl(Servidor servidor, String cgiName, Map<String, String> parameters) {

        Uri.Builder builder = new Uri.Builder();
        try {
            // With a null address no scheme or authority is set, so only the path and query remain
            // in the result.
            if (servidor.getEnderecoIp() != null)
                builder = builder
                        .scheme("http")
                        .encodedAuthority(String.format("%s:%s", getValidURL(servidor.getEnderecoIp()), servidor.getPorta()));

            // appendPath escapes a slash within a segment, so the name is split on '/' and each
            // piece is appended separately. Empty pieces from leading or doubled slashes are
            // dropped.
            Iterable<String> pathSegments = Splitter.on("/")
                    .omitEmptyStrings()
                    .trimResults()
                    .split(cgiName);

            for (String s : pathSegments) {
                builder = builder.appendPath(s);
            }

            // Query order follows the map's key iteration, and appendQueryParameter encodes both
            // keys and values.
            if (parameters != null) {
                for (String s : parameters.keySet()) {
                    builder = builder.appendQueryParameter(s, parameters.get(s));
                }
            }
        } catch (Exception e) {
            // Any error is logged and swallowed, and whatever the builder holds so far is still
            // returned, so a caller can get a partial URL instead of an exception.
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return builder.build().toString();
    }

    // Strips a leading scheme and "www." so that only host (or IP) remains
    private static String getValidURL(String urlServidor){

        // trim removes outer whitespace, including a trailing newline, and replace also removes
        // newlines inside the string.
        String ipOrDomain = urlServidor.trim().replace("\n", "");
        return ipOrDomain.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");

    }

    /**
     * Builds an rtsp URL on the RTSP port with the login and password embedded in the authority.
     * Uri.encode escapes reserved characters, so the password "p@ss:1" becomes "p%40ss%3A1" and
     * cannot be read as the host or port separator. The address is not passed through getValidURL,
     * so any scheme or www prefix in it stays.
     */
    public static String getUrlStreamRtsp(Servidor servidor, String cginame, Map<String, String> parameters) {

        Uri.Builder builder = new Uri.Builder()
                .scheme("rtsp")
                .encodedAuthority(String.format("%s:%s@%s:%s",
                        Uri.encode(servidor.getLogin()),
                        Uri.encode(servidor.getSenha()),
                        servidor.getEnderecoIp(),
                        servidor.getPorta_rtsp()));

        Iterable<String> pathSegments = Splitter.on("/")
                .omitEmptyStrings()
                .trimResults()
                .split(cginame);

        // Same splitting as in getUrl, so nested CGI names keep their slashes as real path
        // separators.
        for (String s : pathSegments) {
            builder.appendPath(s);
        }

        return builder.build().toString();
    }

    /**
     * hostName becomes the authority unchanged, and path is added as one encoded segment, so a
     * slash inside it becomes %2F rather than a separator, unlike in getUrl.
     */
    public static String getUrlIpDominioServer(String hostName, String path, Map<String, String> parameters) {

        Uri.Builder builder = new Uri.Builder();
        builder = builder.scheme("http").encodedAuthority(hostName).appendPath(path);

        if (parameters != null) {
            for (String s : parameters.keySet()) {
                builder = builder.appendQueryParameter(s, parameters.get(s));
            }
        }

        return builder.build().toString();
    }

    /**
     * Resolves cgiName against the table for this server's own OEM system.
     */
    public static String getCgiNameWithServidor(Servidor servidor, String cgiName) {
        String valor = servidor.getSistemaOem();
        return getCgiNameWithSistemaOem(valor, cgiName);
    }

    /**
     * Always resolves against the dguardcenter table, whatever server is in use.
     */
    public static String getCgiNameWithServidor(String cgiName) {
        String valor = "dguardcenter";
        return getCgiNameWithSistemaOem(valor, cgiName);
    }

    /**
     * The tables are public but filled lazily by getCgiNameWithSistemaOem, so reading them before
     * the first lookup gives empty maps. That first lookup replaces the other three with new
     * instances, so a reference taken earlier keeps pointing at an empty map.
     */
    public static Map<String, String> dGuardCenterMap = new HashMap<>();
    public static Map<String, String> dGuardLiteMap = new HashMap<>();
    public static Map<String, String> integraMap = new HashMap<>();
    public static Map<String, String> segVideoMap = new HashMap<>();

    /**
     * Keyed by the lowercase names in nomesSistemasOemList.
     */
    public static Map<String, Map<String, String>> sistemasOemMap = new HashMap<>();

    /**
     * Maps a generic CGI name to the one used by the given OEM system;
     * unknown systems fall back to dguardcenter.
     */
    public static synchronized String getCgiNameWithSistemaOem(String sistemaOem, String cgiName) {

        // Only the first whitespace-separated word counts, lowercased, so "SegVideo 2" selects
        // segvideo. A blank or empty value leaves no words, and get(0) throws
        // IndexOutOfBoundsException.
        String valueOfSistema = whiteSpaceSplitter.trimResults().omitEmptyStrings().splitToList(sistemaOem).get(0);
        valueOfSistema = valueOfSistema.toLowerCase();

        if (!nomesSistemasOemList.contains(valueOfSistema)) {

            valueOfSistema = nomesSistemasOemList.get(0);
        }

        // The first caller fills all four tables, and the isEmpty check on dGuardCenterMap alone
        // decides whether that has happened. synchronized stops two threads from filling or
        // reading them at the same time.
        if (dGuardCenterMap.isEmpty()) {

            // Keys are the generic names callers pass, and values are the names this system's
            // server expects; in the dguardcenter table every name maps to itself.
            dGuardCenterMap.put("users/changepassword.cgi", "users/changepassword.cgi");
            dGuardCenterMap.put("cameragetgravacao.cgi", "cameragetgravacao.cgi");
            dGuardCenterMap.put("isrtsppreferredformobile.cgi", "isrtsppreferredformobile.cgi");
            dGuardCenterMap.put("camerartsp.cgi", "camerartsp.cgi");
            dGuardCenterMap.put("rtspport.cgi", "rtspport.cgi");
            dGuardCenterMap.put("protocolo.cgi", "protocolo.cgi");
            dGuardCenterMap.put("camera.cgi", "camera.cgi");
            dGuardCenterMap.put("camerasnomes.cgi", "camerasnomes.cgi");
            dGuardCenterMap.put("controleptz.cgi", "controleptz.cgi");
            dGuardCenterMap.put("getdispositivos.cgi", "getdispositivos.cgi");
            dGuardCenterMap.put("setdispositivo.cgi", "setdispositivo.cgi");
            dGuardCenterMap.put("player/getdiascomimagens.cgi", "player/getdiascomimagens.cgi");
            dGuardCenterMap.put("player/gethorascomimagens.cgi", "player/gethorascomimagens.cgi");
            dGuardCenterMap.put("player/getminutoscomimagens.cgi", "player/getminutoscomimagens.cgi");
            dGuardCenterMap.put("player/getproxima.cgi", "player/getproxima.cgi");
            dGuardCenterMap.put("player/getimagem.cgi", "player/getimagem.cgi");
            dGuardCenterMap.put("getpresetsnames.cgi", "getpresetsnames.cgi");
            dGuardCenterMap.put("getptzfunctions.cgi", "getptzfunctions.cgi");
            dGuardCenterMap.put("getcameraslayout.cgi", "getcameraslayout.cgi");
            dGuardCenterMap.put("layoutslist.cgi", "layoutslist.cgi");
            dGuardCenterMap.put("getAlarmEnabled.cgi", "getAlarmEnabled.cgi");
            dGuardCenterMap.put("getAlarmArmed.cgi", "getAlarmArmed.cgi");
            dGuardCenterMap.put("setAlarmArmed.cgi", "setAlarmArmed.cgi");
            dGuardCenterMap.put("URL_REDIRECIONADOR", "www.redirect.example/ip");
            dGuardCenterMap.put("servidor.cgi", "servidor.cgi");
            dGuardCenterMap.put("getipdinamico.php", "getipdinamico.php");
            dGuardCenterMap.put("getcompanyinfo.cgi", "getcompanyinfo.cgi");
            dGuardCenterMap.put("customevents/getcustomevents.cgi", "customevents/getcustomevents.cgi");
            dGuardCenterMap.put("customevents/triggercustomevent.cgi", "customevents/triggercustomevent.cgi");
            dGuardCenterMap.put("mobile/getThumbnailRefreshEnabled.cgi", "mobile/getThumbnailRefreshEnabled.cgi");
            dGuardCenterMap.put("mobile/getThumbnailRefreshTime.cgi", "mobile/getThumbnailRefreshTime.cgi");

            // This table has no entries for users/changepassword.cgi, cameragetgravacao.cgi,
            // isrtsppreferredformobile.cgi, camerartsp.cgi, rtspport.cgi or the two mobile/ names,
            // so those lookups return null for this system.
            dGuardLiteMap = new HashMap<>();

            dGuardLiteMap.put("protocolo.cgi", "protocolo.cgi");
            dGuardLiteMap.put("camera.cgi", "lt_camera.cgi");
            dGuardLiteMap.put("camerasnomes.cgi", "lt_camerasnomes.cgi");
            dGuardLiteMap.put("controleptz.cgi", "controleptz.cgi");
            dGuardLiteMap.put("getdispositivos.cgi", "getdispositivos.cgi");
            dGuardLiteMap.put("setdispositivo.cgi", "setdispositivo.cgi");
            dGuardLiteMap.put("player/getdiascomimagens.cgi", "player/getdiascomimagens.cgi");
            dGuardLiteMap.put("player/gethorascomimagens.cgi", "player/gethorascomimagens.cgi");
            dGuardLiteMap.put("player/getminutoscomimagens.cgi", "player/getminutoscomimagens.cgi");
            dGuardLiteMap.put("player/getproxima.cgi", "player/getproxima.cgi");
            dGuardLiteMap.put("player/getimagem.cgi", "player/getimagem.cgi");
            dGuardLiteMap.put("getpresetsnames.cgi", "getpresetsnames.cgi");
            dGuardLiteMap.put("getptzfunctions.cgi", "getptzfunctions.cgi");
            dGuardLiteMap.put("getcameraslayout.cgi", "getcameraslayout.cgi");
            dGuardLiteMap.put("layoutslist.cgi", "layoutslist.cgi");
            dGuardLiteMap.put("getAlarmEnabled.cgi", "getAlarmEnabled.cgi");
            dGuardLiteMap.put("getAlarmArmed.cgi", "getAlarmArmed.cgi");
            dGuardLiteMap.put("setAlarmArmed.cgi", "setAlarmArmed.cgi");
            dGuardLiteMap.put("URL_REDIRECIONADOR", "www.redirect.example/ip");
            dGuardLiteMap.put("servidor.cgi", "servidor.cgi");
            dGuardLiteMap.put("getipdinamico.php", "getipdinamico.php");
            dGuardLiteMap.put("getcompanyinfo.cgi", "getcompanyinfo.cgi");
            dGuardLiteMap.put("customevents/getcustomevents.cgi", "customevents/getcustomevents.cgi");
            dGuardLiteMap.put("customevents/triggercustomevent.cgi", "customevents/triggercustomevent.cgi");

            // Many names differ here; for example, camera.cgi maps to getcam.cgi and
            // player/getimagem.cgi to player/getimg.cgi.
            integraMap = new HashMap<>();

            integraMap.put("users/changepassword.cgi", "users/changepassword.cgi");
            integraMap.put("cameragetgravacao.cgi", "cameragetgravacao.cgi");
            integraMap.put("isrtsppreferredformobile.cgi", "isrtsppreferredformobile.cgi");
            integraMap.put("camerartsp.cgi", "camerartsp.cgi");
            integraMap.put("rtspport.cgi", "rtspport.cgi");
            integraMap.put("protocolo.cgi", "protocolo.cgi");
            integraMap.put("camera.cgi", "getcam.cgi");
            integraMap.put("camerasnomes.cgi", "getnomescams.cgi");
            integraMap.put("controleptz.cgi", "controlarptz.cgi");
            integraMap.put("getdispositivos.cgi", "getdispositivos.cgi");
            integraMap.put("setdispositivo.cgi", "setdispositivo.cgi");
            integraMap.put("player/getdiascomimagens.cgi", "player/getdiasimg.cgi");
            integraMap.put("player/gethorascomimagens.cgi", "player/gethorasimg.cgi");
            integraMap.put("player/getminutoscomimagens.cgi", "player/getminimg.cgi");
            integraMap.put("player/getproxima.cgi", "player/getproximg.cgi");
            integraMap.put("player/getimagem.cgi", "player/getimg.cgi");
            integraMap.put("getpresetsnames.cgi", "getnomepresets.cgi");
            integraMap.put("getptzfunctions.cgi", "getfuncptz.cgi");
            integraMap.put("getcameraslayout.cgi", "getcameraslayout.cgi");
            integraMap.put("layoutslist.cgi", "layoutslist.cgi");
            integraMap.put("getAlarmEnabled.cgi", "getAlarmEnabled.cgi");
            integraMap.put("getAlarmArmed.cgi", "getAlarmArmed.cgi");
            integraMap.put("setAlarmArmed.cgi", "setAlarmArmed.cgi");
            integraMap.put("URL_REDIRECIONADOR", "www.redirect.example/ip");
            integraMap.put("servidor.cgi", "servidor.cgi");
            integraMap.put("getipdinamico.php", "getipdinamico.php");
            integraMap.put("getcompanyinfo.cgi", "getcompanyinfo.cgi");
            integraMap.put("customevents/getcustomevents.cgi", "customevents/getcustomevents.cgi");
            integraMap.put("customevents/triggercustomevent.cgi", "customevents/triggercustomevent.cgi");
            integraMap.put("mobile/getThumbnailRefreshEnabled.cgi", "mobile/getThumbnailRefreshEnabled.cgi");
            integraMap.put("mobile/getThumbnailRefreshTime.cgi", "mobile/getThumbnailRefreshTime.cgi");

            // Renamed entries here mostly gain a seg prefix; for example, controleptz.cgi becomes
            // segcontroleptz.cgi.
            segVideoMap = new HashMap<>();

            segVideoMap.put("users/changepassword.cgi", "users/changepassword.cgi");
            segVideoMap.put("cameragetgravacao.cgi", "cameragetgravacao.cgi");
            segVideoMap.put("isrtsppreferredformobile.cgi", "isrtsppreferredformobile.cgi");
            segVideoMap.put("camerartsp.cgi", "camerartsp.cgi");
            segVideoMap.put("rtspport.cgi", "rtspport.cgi");
            segVideoMap.put("protocolo.cgi", "protocolo.cgi");
            segVideoMap.put("camera.cgi", "segcamera.cgi");
            segVideoMap.put("camerasnomes.cgi", "segcamerasnomes.cgi");
            segVideoMap.put("controleptz.cgi", "segcontroleptz.cgi");
            segVideoMap.put("getdispositivos.cgi", "getdispositivos.cgi");
            segVideoMap.put("setdispositivo.cgi", "setdispositivo.cgi");
            segVideoMap.put("player/getdiascomimagens.cgi", "player/seggetdiascomimagens.cgi");
            segVideoMap.put("player/gethorascomimagens.cgi", "player/seggethorascomimagens.cgi");
            segVideoMap.put("player/getminutoscomimagens.cgi", "player/seggetminutoscomimagens.cgi");
            segVideoMap.put("player/getproxima.cgi", "player/seggetproxima.cgi");
            segVideoMap.put("player/getimagem.cgi", "player/seggetimagem.cgi");
            segVideoMap.put("getpresetsnames.cgi", "seggetpresetsnames.cgi");
            segVideoMap.put("getptzfunctions.cgi", "seggetptzfunctions.cgi");
            segVideoMap.put("getcameraslayout.cgi", "getcameraslayout.cgi");
            segVideoMap.put("layoutslist.cgi", "layoutslist.cgi");
            segVideoMap.put("getAlarmEnabled.cgi", "getAlarmEnabled.cgi");
            segVideoMap.put("getAlarmArmed.cgi", "getAlarmArmed.cgi");
            segVideoMap.put("setAlarmArmed.cgi", "setAlarmArmed.cgi");
            segVideoMap.put("URL_REDIRECIONADOR", "www.redirect.example/ip");
            segVideoMap.put("servidor.cgi", "servidor.cgi");
            segVideoMap.put("getipdinamico.php", "getipdinamico.php");
            segVideoMap.put("getcompanyinfo.cgi", "getcompanyinfo.cgi");
            segVideoMap.put("customevents/getcustomevents.cgi", "customevents/getcustomevents.cgi");
            segVideoMap.put("customevents/triggercustomevent.cgi", "customevents/triggercustomevent.cgi");
            segVideoMap.put("mobile/getThumbnailRefreshEnabled.cgi", "mobile/getThumbnailRefreshEnabled.cgi");
            segVideoMap.put("mobile/getThumbnailRefreshTime.cgi", "mobile/getThumbnailRefreshTime.cgi");

            // Built from list positions, so reordering nomesSistemasOemList would attach these
            // tables to the wrong names.
            sistemasOemMap = new HashMap<>();

            sistemasOemMap.put(nomesSistemasOemList.get(0), dGuardCenterMap);
            sistemasOemMap.put(nomesSistemasOemList.get(1), dGuardLiteMap);
            sistemasOemMap.put(nomesSistemasOemList.get(2), integraMap);
            sistemasOemMap.put(nomesSistemasOemList.get(3), segVideoMap);

        }

        // mapaCgi is never null, because valueOfSistema was forced into the list above. A cgiName
        // missing from the chosen table returns null rather than the input name, with no error
        // raised here.
        Map<String, String> mapaCgi = sistemasOemMap.get(valueOfSistema);
        return mapaCgi.get(cgiName);
    }

    /**
     * A body fails if it equals one of the code constants ignoring case, contains the
     * authentication phrase, or contains "<html" in any case. Anything else passes, including an
     * empty string. For example, "acessonegado" fails, while "ACESSONEGADO 1" passes because the
     * match must cover the whole body.
     */
    public static boolean isSuccessResponse(String resposta) {
        if (resposta.equalsIgnoreCase(ACESSONEGADO)) return false;
        if (resposta.equalsIgnoreCase(NAOPERMITIDO)) return false;
        if (resposta.equalsIgnoreCase(ERROR)) return false;
        if (resposta.contains(ERRO_AUTH)) return false;
        if (resposta.equalsIgnoreCase(ESTADOINVALIDO)) return false;
        if (resposta.equalsIgnoreCase(IDINVALIDO)) return false;
        if (resposta.equalsIgnoreCase(LAYOUTINVALIDO)) return false;
        if (resposta.equalsIgnoreCase(NAOHAIMAGENS)) return false;
        if (resposta.equalsIgnoreCase(FRAMEVAZIO)) return false;
        if (resposta.equalsIgnoreCase(LPRINDISPONIVEL)) return false;
        if (resposta.equalsIgnoreCase(FIMDASIMAGENS)) return false;
        if (resposta.equalsIgnoreCase(ERRODATAHORAINVALIDA)) return false;
        if (resposta.equalsIgnoreCase(CAMERAINDISPONIVEL)) return false;
        return !resposta.toLowerCase().contains(ERRO_HTML);
    }

    /**
     * Tests the same conditions as isSuccessResponse and returns the matching localized message.
     * The authentication phrase is checked before the HTML test, so an HTML page containing it
     * gets the invalid-user message. A body that isSuccessResponse would accept falls through to
     * the generic crash message.
     */
    public static String msgTypeError(String resposta, Activity callerActivity) {

        if (resposta.equalsIgnoreCase(ACESSONEGADO))
            return callerActivity.getString(R.string.lbl_server_user_permission_fail);
        if (resposta.equalsIgnoreCase(NAOPERMITIDO))
            return callerActivity.getString(R.string.error_general_state_change);
        if (resposta.equalsIgnoreCase(ESTADOINVALIDO))
            return callerActivity.getString(R.string.lbl_invalid_parameter);
        if (resposta.equalsIgnoreCase(IDINVALIDO))
            return callerActivity.getString(R.string.lbl_invalid_device);
        if (resposta.equalsIgnoreCase(ERROR))
            return callerActivity.getString(R.string.error_server_communication_fail);
        if (resposta.equalsIgnoreCase(LAYOUTINVALIDO))
            return callerActivity.getString(R.string.error_general_layout_invalid);
        if (resposta.equalsIgnoreCase(NAOHAIMAGENS))
            return callerActivity.getString(R.string.error_cams_images_empty);
        if (resposta.equalsIgnoreCase(FRAMEVAZIO))
            return callerActivity.getString(R.string.lbl_empty_frame);
        if (resposta.equalsIgnoreCase(LPRINDISPONIVEL))
            return callerActivity.getString(R.string.error_general_lpr_unavailable);
        if (resposta.equalsIgnoreCase(FIMDASIMAGENS))
            return callerActivity.getString(R.string.lbl_cams_image_end);
        if (resposta.equalsIgnoreCase(ERRODATAHORAINVALIDA))
            return callerActivity.getString(R.string.error_general_datetime_invalid);
        if (resposta.contains(ERRO_AUTH))
            return callerActivity.getString(R.string.error_server_user_invalid);
        if (resposta.equalsIgnoreCase(CAMERAINDISPONIVEL))
            return callerActivity.getString(R.string.error_cams_unavailable);
        if (resposta.toLowerCase().contains(ERRO_HTML))
            return callerActivity.getString(R.string.error_server_communication_error);

        return callerActivity.getString(R.string.error_server_communication_crash);
    }

    public static boolean checkConnection(Activity mActivity) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network; true also while a connection is still being set
        // up.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Removes every WebView cookie. The session cookie kept in SessionManager for OkHttp calls is
     * separate and is not touched.
     */
    public static void clearCookies(Activity mActivity) {
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Drops the cloud token, or sends the logout request to the server.
     */
    public static void logout(Servidor servidor, final Activity context) {

        boolean isCloud = isCloud(servidor, context);

        if (isCloud) {

            // Only the stored token is removed; no request is sent to the cloud.
            Prefs.with(context).remove("token");

        } else {

            // BODY level logs the full request and response, including headers such as
            // Authorization.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient client = new OkHttpClient();
            client.interceptors().add(logging);

            // An empty cgiName gives the server root, with no path or query.
            String url = getUrl(servidor, "", null);

            // Sends the fixed logout:logout Basic credentials and a SessaoId of logout instead of
            // the user's own login; no stored session cookie is attached.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Basic " + new String(new Base64().encode("logout:logout".getBytes())))
                    .addHeader("SessaoId", "logout")
                    .build();

            // enqueue returns at once and runs the call on OkHttp's own thread. Both callbacks
            // post empty runnables, so neither success nor failure is acted on.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Check if current server is the cloud instance
     */
    public static boolean isCloud(Servidor servidor, Activity callerActivity) {

        if (servidor == null) {
            return false;
        }
        // This is a substring test: the server counts as cloud if its address appears anywhere in
        // the cloud host string, so a shorter fragment of that host also matches.
        return callerActivity.getString(R.string.monuv_host).contains(servidor.getEnderecoIp());
    }

    /**
     * Posts the login form to the cloud's authenticate endpoint and returns the token field of the
     * JSON reply. It returns "NAK" when the reply has no non-empty token or is not valid JSON. The
     * token is only returned here, not stored.
     */
    public static String loginCloud(Servidor servidor, Activity callerActivity) throws NetworkException {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(logging);
        String url = (servidor.getEnderecoIp().equals("app.monuv.com.br")) ?
                "https://app.monuv.com.br/api/authenticate" :
                servidor.getEnderecoIp() + "api/authenticate";

        String token = "NAK";

        try {

            RequestBody formBody = new FormEncodingBuilder()
                    .add("email", servidor.getLogin())
                    .add("password", servidor.getSenha())
                    .add("w", "562")
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // A synchronous call; the HTTP status is ignored and only the body is parsed.
            Response response = client.newCall(request).execute();

            JSONObject obj = new JSONObject(response.body().string());

            // optString returns "" for a missing key, so a reply without a token leaves the value
            // at "NAK".
            if (!obj.optString("token").isEmpty()) token = obj.optString("token");

        } catch (UnknownHostException e) {
            // Caught before IOException, its superclass, so an unresolvable host gets the general
            // network message.
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_general_network_fail));
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_login_recheck));
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        } catch (JSONException e) {
            // The JSON error is swallowed, so an unparsable reply returns "NAK" instead of
            // throwing.
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Fetches the camera list as a JSON array and builds one Camera per element from its id,
     * description, live_url and digest; a missing field becomes an empty string. The connect and
     * read timeouts are 120 seconds, far longer than the 10 used by executeMain.
     */
    public static ArrayList<Camera> getCamerasCloud(Servidor servidor, Activity callerActivity) throws NetworkException {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient();

        client.setConnectTimeout(120, TimeUnit.SECONDS);
        client.setReadTimeout(120, TimeUnit.SECONDS);
        client.interceptors().add(logging);
        ArrayList<Camera> result = new ArrayList<>();

        // The token is read from preferences, not passed in, so a new token from loginCloud takes
        // effect only once it has been saved under this key.
        String token = Prefs.with(callerActivity).getString("token", "NAK");

        // Same host rule as in loginCloud; the token goes into the query unescaped, and p=hls is
        // always added.
        String url = (servidor.getEnderecoIp().equals("app.monuv.com.br")) ?
                "https://app.monuv.com.br/api/cameras?token=" + token + "&p=hls" :
                servidor.getEnderecoIp() + "api/cameras?token=" + token + "&p=hls";

        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            JSONArray obj = new JSONArray(response.body().string());

            for (int i = 0; i < obj.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // aborts the whole list.
                JSONObject json = obj.getJSONObject(i);

                result.add(new Camera(json.optString("id"), json.optString("description"), json.optString("live_url"), json.optString("digest")));
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_general_network_fail));
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_login_recheck));
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new NetworkException(callerActivity.getString(R.string.error_server_connection_ip_invalid));
        } catch (JSONException e) {
            // An error object (an expired token, say) instead of the camera array.
            e.printStackTrace();
            // Unlike in loginCloud, a JSON failure here becomes a NetworkException, so a caller
            // never receives a partly filled list.
            throw new NetworkException(callerActivity.getString(R.string.error_server_communication_error));
        }
        // An empty array gives an empty list, not null.
        return result;
    }
}
