package client;

import devTools.AppGlobals;

/**
 * How the chat socket's handshake names this app: its platform and the device's id.
 */
public class ClientInfo {

    public static String clientName = "android";

    /**
     * Read on each call, so a later change to deviceId shows here.
     */
    public static String getClientId() {
        return AppGlobals.Device.deviceId;
    }
}
