/*
 * Keeps one static WebSocket connection. connect stores the listener, builds a client for a fixed
 * wss URI and starts it. Once open, the client sends a "handShake" JSON message naming this
 * client. Each received text is parsed as JSON and passed to the listener. Because client and
 * listener are static, a later connect replaces both, and disconnect closes the client made last.
 */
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

    private static org.java_websocket.client.WebSocketClient client;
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

        client = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", "handShake");
                    // Client name and id joined by an underscore: a name "shop" with id "42" sends
                    // "shop_42".
                    jo.put("data", String.format("%s_%s", ClientInfo.clientName, ClientInfo.getClientId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebSocketManager.client.send(jo.toString());
            }

            @Override
            public void onMessage(String s) {
                Log.i("Websocket", "onMessage " + s);
                // If the text is not valid JSON, the listener receives this empty object instead.
                JSONObject jo = new JSONObject();
                try {
                    jo = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebSocketManager.listener.onMessage(jo);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "Closed " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Websocket", "Error " + ex.getMessage());
            }
        };
        // Starts the connection and returns; onOpen and onMessage are called later by the library.
        client.connect();
    }

    public static void disconnect() {
        try {
            // Any exception is ignored, including a null client when connect never got this far.
            client.close();
        } catch (Exception ex) {}
    }
}
