/*
 * Signs the new owner in with Facebook through AppSession, which reports back to the callback set
 * here. The callback must be registered before the login starts so the result has a listener. On
 * success it fills the inherited account fields and moves on to CreatorFragment; on failure it
 * shows a snackbar.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.global.AppSession;
import com.global.SessionCallback;
import com.paptap.pt390037.R;

import devTools.AppUtils;

/**
 * Signs the new app owner up with Facebook; once signed in, the app is created on that account.
 */
public class FacebookFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_facebook_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        AppSession.setLoginCallback(new SessionCallback() {
            @Override
            public void onLoginResult(boolean success) {
                // The login can answer after the fragment has left its activity; getActivity is
                // then null, and getString or the cast would fail.
                if (getActivity() == null) {
                    return;
                }
                if (success) {
                    // Copies the values AppSession.store returns from these two getters as they
                    // stand, then marks the login type "0" and the account type "facebook".
                    email = AppSession.store.getConfirmMessage();
                    password = AppSession.store.getLoadingMessage();
                    loginType = "0";
                    accountType = "facebook";
                    ((AdminPreview) getActivity()).showFragment("CreatorFragment", true);
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.admin_facebook_failed));
                }
            }
        });
        AppSession.loginWithoutSync(getActivity());
        return rootView;
    }
}
