package devTools;

import android.os.AsyncTask;

import com.app.model.AppState;
import com.zooz.api.external.requests.AbstractPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

/**
 * A request to the payment server: without a body it reads the business's payment programs,
 * with one it posts that JSON command under the business's program id and key. The reply goes
 * to the callback under the request id (0 when the server cannot be reached).
 */
public class RequestTask extends HttpRequestTask {

    private static final String PAYMENT_SERVER = "https://app.zooz.com/";

    public interface Listener {
        void onRequestError(String message);

        void onPaymentMethodAdded(ZoozServerResponse<? extends ZoozResponseObject> response);
    }

    public RequestTask(JsonCallback callback, int requestId) {
        super(requestId, callback, null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // With no body this is the read of the business's payment programs.
        if (params.length == 0) {
            return sendRequest(PAYMENT_SERVER, null);
        }
        // params[0] must be the JSON string. The program id and key are read from the session when
        // the task runs, not when it is created.
        return sendRequest(PAYMENT_SERVER, null, (String) params[0], AppState.Session.getProgramId(), AppState.Session.getProgramKey());
    }

    /**
     * Adds the card to the payment server and tells the listener the outcome.
     */
    public static class AddPaymentMethodTask extends AsyncTask<AbstractPaymentMethod, Void, Object> {
        private final Listener listener;

        public AddPaymentMethodTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(AbstractPaymentMethod... methods) {
            try {
                // Only the first method is sent. Calling execute() with none throws here.
                return methods[0].execute();
            } catch (ZoozException e) {
                // Returned rather than thrown, so onPostExecute can report it on the main thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof ZoozException) {
                listener.onRequestError(((ZoozException) result).getMessage());
            } else {
                // Any result that is not a ZoozException, null included, is treated as success.
                listener.onPaymentMethodAdded((ZoozServerResponse<? extends ZoozResponseObject>) result);
            }
        }
    }
}
