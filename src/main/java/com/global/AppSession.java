/*
 * Signs the user in through Facebook, gathers their profile and, on request, the pages they
 * manage, then checks them with the app's server and reports the outcome through the static
 * SessionCallback. Control runs from loginAndSync through the Facebook login and profile
 * callbacks, optionally through requestPagePermission and fetchAccounts, into requestVerification,
 * whose worker thread passes the server's integer reply to LoginHandler. Each step writes into the
 * shared static store and businesses fields. setLoginCallback must be called before a login
 * starts, because loginCallback is invoked without a null check.
 */
package com.global;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lormeDex.AdminPreview;
import com.app.model.LabelSet;
import com.app.model.LinkInfo;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Account;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnAccountsListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import devTools.ApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppSession {
    private static SessionCallback loginCallback;

    /**
     * Turns the server's reply code into labels. 0 marks a registration, -1 records only the code,
     * and any other value such as 42 stores "42" with the "login" reset label. All three cases
     * then report true.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<AppSession> owner;

        LoginHandler(AppSession app) {
            this.owner = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message message) {
            // The owner is held weakly. If the AppSession has been collected before the message
            // arrives, nothing is stored and loginCallback is not called.
            AppSession client = this.owner.get();
            if (client != null) {
                if (message.what == 0) {
                    store.setSaveLabel("0");
                    store.setResetLabel("register");
                    store.setSearchLabel("0");
                } else if (message.what == -1) {
                    store.setSaveLabel("-1");
                } else {
                    store.setSaveLabel(String.format("%s", message.what));
                    store.setResetLabel("login");
                    store.setSearchLabel("0");
                }

                loginCallback.onLoginResult(true);
            }
        }
    }

    /**
     * The default Handler constructor binds it to the Looper of the thread that constructs this
     * AppSession, so results are delivered on that thread.
     */
    private LoginHandler handler = new LoginHandler(this);
    public static LabelSet store = new LabelSet();
    /**
     * Shared across logins. store is cleared at every login start, but businesses is cleared only
     * when accounts are fetched, so a login without sync keeps the previous list.
     */
    public static ArrayList<LinkInfo> businesses = new ArrayList<>();
    private static List<Account> accounts;

    public static void loginWithoutSync(Activity activity) {
        loginAndSync(activity, false);
    }

    /**
     * With sync false the profile goes straight to verification. With true, the page permission
     * and account list are gathered first.
     */
    public static void loginAndSync(final Activity activity, final boolean sync) {
        store.clear();
        SimpleFacebook facebook = SimpleFacebook.getInstance(activity);

        facebook.login(new OnLoginListener() {
            @Override
            public void onLogin(String s, List<Permission> list, List<Permission> list1) {
                Log.i("", "Logged in");
                Profile.Properties properties = new Profile.Properties.Builder()
                        .add(Profile.Properties.ID)
                        .add(Profile.Properties.NAME)
                        .add(Profile.Properties.PICTURE)
                        .add(Profile.Properties.EMAIL)
                        .build();

                SimpleFacebook.getInstance(activity).getProfile(properties, new OnProfileListener() {

                    @Override
                    public void onComplete(Object response) {
                        handleProfile((Profile) response);
                    }

                    public void handleProfile(Profile profile) {
                        super.onComplete(profile);
                        // The email goes into the confirm message and the id into the loading
                        // message. requestVerification later reads these two fields back as the
                        // user's identity.
                        store.setConfirmMessage(profile.getEmail());
                        store.setLoadingMessage(profile.getId());
                        store.setHint(profile.getName());
                        store.setDeleteLabel(profile.getPicture());
                        if (!sync)
                            new AppSession().requestVerification(activity);
                        else requestPagePermission(activity);
                    }

                });

                store.setEditLabel(s);
            }

            // Cancellation, failure and exception all assume the activity is an AdminPreview and
            // report through it, not through loginCallback.
            @Override
            public void onCancel() {
                ((AdminPreview)activity).onLoginFailed();
                Log.i("", "Cancel");
            }

            @Override
            public void onFail(String s) {
                ((AdminPreview)activity).onLoginFailed();
                Log.i("", "Fail");
            }

            @Override
            public void onException(Throwable throwable) {
                ((AdminPreview)activity).onLoginFailed();
                Log.i("", "Exception");

            }
        });
    };

    private static void requestPagePermission(final Activity activity) {
        SimpleFacebook facebook = SimpleFacebook.getInstance(activity);
        // Asks for manage_pages only when it is not yet granted. Every outcome of the request,
        // including a decline or a cancel, still goes on to fetchAccounts.
        if (!facebook.getGrantedPermissions().contains("manage_pages")) {
            Permission permissions[] = {
                    Permission.MANAGE_PAGES
            };
            facebook.requestNewPermissions(permissions, new OnNewPermissionsListener() {

                @Override
                public void onSuccess(String s, List<Permission> grantedPermissions,
                                      List<Permission> declinedPermissions) {
                    // A successful permission request replaces the string stored at login with the
                    // one it reports.
                    store.setEditLabel(s);
                    fetchAccounts(activity);
                }

                @Override
                public void onFail(String reason) {
                    fetchAccounts(activity);
                }

                @Override
                public void onException(Throwable throwable) {
                    fetchAccounts(activity);
                }

                @Override
                public void onCancel() {
                    fetchAccounts(activity);
                }
            });
        } else fetchAccounts(activity);
    }

    /**
     * onFail and onException report false. onThinking just logs, so loginCallback is not
     * called on that path.
     */
    private static void fetchAccounts(final Activity activity) {
        SimpleFacebook.getInstance(activity).getAccounts(new OnAccountsListener() {
            @Override
            public void onComplete(Object response) {
                handleAccounts((List<Account>)response);
            }

            @Override
            public void onThinking() {
                Log.e("onFail Login", "thinking");
            }

            @Override
            public void onException(Throwable throwable) {
                Log.e("onFail Login", "exception", throwable);
                loginCallback.onLoginResult(false);
            }

            @Override
            public void onFail(String reason) {
                Log.e("onFail Login", reason);
                loginCallback.onLoginResult(false);
            }

            // Each account becomes one LinkInfo, with its id as URL, its name as icon and its
            // category as text, in the order received.
            public void handleAccounts(List<Account> accountList) {
                accounts = accountList;
                businesses.clear();
                for (int i = 0; i < accounts.size(); i++) {
                    Account account = accounts.get(i);
                    LinkInfo target = new LinkInfo();
                    target.setUrl(account.getId());
                    target.setIcon(account.getName());
                    target.setText(account.getCategory());
                    businesses.add(target);
                }

                new AppSession().requestVerification(activity);
            }
        });
    }

    public static void setLoginCallback(SessionCallback callback) {
        loginCallback = callback;
    }

    /**
     * Runs the network call off the calling thread. The reply must parse as an int. A parse
     * failure or any other exception is printed and loginCallback is told false on the
     * handler's thread.
     */
    private void requestVerification(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sends the email, the id, the fixed "0", the activity and the edit label. The
                    // parsed reply becomes the message code, so a reply of "-1" reaches
                    // LoginHandler's -1 branch.
                    int result = Integer.parseInt(ApiClient.verifyUser(store.getConfirmMessage(), store.getLoadingMessage(), "0", activity, store.getEditLabel()));
                    handler.sendEmptyMessage(result);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            loginCallback.onLoginResult(false);
                        }
                    });
                }
            }
        }).start();
    }

}
