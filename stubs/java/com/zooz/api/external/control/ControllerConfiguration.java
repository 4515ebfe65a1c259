// Stand-in for the Zooz payments SDK's ControllerConfiguration (billing): where and for which
// program a payment request would go.
package com.zooz.api.external.control;

import android.content.Context;

public class ControllerConfiguration {

    private final String serverUrl;
    private final String programId;
    private final String paymentToken;
    private final Context context;

    public ControllerConfiguration(String serverUrl, String programId, String paymentToken, Context context) {
        this.serverUrl = serverUrl;
        this.programId = programId;
        this.paymentToken = paymentToken;
        this.context = context;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
