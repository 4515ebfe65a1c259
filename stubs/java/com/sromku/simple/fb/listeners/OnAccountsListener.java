// Stand-in for Simple Facebook's OnAccountsListener (facebook sign-in): answers an accounts request.
package com.sromku.simple.fb.listeners;

public abstract class OnAccountsListener extends OnActionListener {
}
