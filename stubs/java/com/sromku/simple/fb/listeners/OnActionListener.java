// Stand-in for Simple Facebook's OnActionListener (facebook sign-in): the answers of one request.
package com.sromku.simple.fb.listeners;

public abstract class OnActionListener {

    public void onComplete(Object response) {
    }

    public void onThinking() {
    }

    public void onException(Throwable throwable) {
    }

    public void onFail(String reason) {
    }
}
