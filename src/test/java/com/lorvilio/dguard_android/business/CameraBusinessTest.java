package com.lorvilio.dguard_android.business;

import android.app.Activity;

import com.lorvilio.dguard_android.AppTestBase;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.DGuardMainActivity;
import com.lorvilio.dguard_android.model.Camera;
import com.lorvilio.dguard_android.model.Servidor;
import com.lorvilio.dguard_android.util.network.NetworkException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CameraBusinessTest extends AppTestBase {

    private String answer;

    @Test
    public void aLayoutListsItsCamerasAndAnUnknownOneIsRefusedAsInvalid() throws Exception {
        DGuardMainActivity main = loginToMain().get();
        CameraBusiness cameras = new CameraBusiness(ServidorBusiness.getCurrentInstance(main).getServidor(), main);
        List<Camera> entrada = cameras.listByLayoutName("Entrada");
        assertEquals(2, entrada.size());
        assertEquals("1", entrada.get(0).getId());
        assertEquals("Servidor01.Recepcao.Entrada", entrada.get(1).getName());
        try {
            cameras.listByLayoutName("Cozinha");
            fail("an unknown layout was listed");
        } catch (NetworkException e) {
            assertEquals(main.getString(R.string.error_general_layout_invalid), e.getMessage());
        }
    }

    @Test
    public void rtspPathIsTakenOnlyFromAnAnswerHoldingAPath() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/camerartsp.cgi", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            Servidor servidor = new Servidor();
            servidor.setEnderecoIp("127.0.0.1");
            servidor.setPorta(server.getAddress().getPort());
            servidor.setLogin("admin");
            servidor.setSenha("admin");
            servidor.setSistemaOem("DGuardCenter 7.2.0.0");
            CameraBusiness cameras = new CameraBusiness(servidor, Robolectric.buildActivity(Activity.class).setup().get());
            answer = "/camera/1";
            assertEquals("/camera/1", cameras.getPathStreamRtsp("1"));
            answer = "";
            assertNull(cameras.getPathStreamRtsp("1"));
            answer = "desativado";
            assertNull(cameras.getPathStreamRtsp("1"));
        } finally {
            server.stop(0);
        }
    }
}
