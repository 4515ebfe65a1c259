package devTools;

import android.util.Log;

import client.ClientInfo;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {

    public interface MessageListener {
        void onMessage(JSONObject jo);
    }

    private static org.java_websocket.a.a_2 client;
    private static MessageListener listener;

    public static void connect(MessageListener l) {
        listener = l;
        URI uri;
        try {
            uri = new URI("wss://ws.appserver.example/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        client = new org.java_websocket.a.a_2(uri) {
            @Override
            public void a(org.java_websocket.e.h serverHandshake) {
                Log.i("Websocket", "Opened");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "handShake");
                    jo.put("data", String.format("%s_%s", ClientInfo.clientName, ClientInfo.getClientId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebSocketManager.client.b(jo.toString());
            }

            @Override
            public void a(String s) {
                Log.i("Websocket", "onMessage " + s);
                JSONObject jo = new JSONObject();
                try {
                    jo = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebSocketManager.listener.onMessage(jo);
            }

            @Override
            public void a(int code, String reason, boolean remote) {
                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void a(Exception ex) {
                Log.i("Websocket", "Error " + ex.getMessage());
            }
        };
        client.f();
    }

    public static void disconnect() {
        try {
            client.g();
        } catch (Exception ex) {}
    }
}
