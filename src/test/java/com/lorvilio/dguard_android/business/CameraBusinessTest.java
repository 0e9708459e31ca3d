package com.lorvilio.dguard_android.business;

import android.app.Activity;

import com.lorvilio.dguard_android.model.Servidor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraBusinessTest {

    private String answer;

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
