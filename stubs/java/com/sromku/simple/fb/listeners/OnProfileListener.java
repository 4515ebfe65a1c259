// Stand-in for Simple Facebook's OnProfileListener (facebook sign-in): answers a profile request.
package com.sromku.simple.fb.listeners;

public abstract class OnProfileListener extends OnActionListener {
}
