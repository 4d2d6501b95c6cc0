/*
 * Delivers login and logout events to subclasses, which implement onLoggedIn and onLoggedOut.
 * onCreate registers two receivers through XUtil, one for the login event and one for the logout
 * event, and each receiver forwards to its callback. onDestroy unregisters both before the base
 * teardown, so the callbacks stop once the activity is destroyed.
 */
package vn.fentavio.okara.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import vn.fentavio.okara.lib.IAuthenticationEvent;
import vn.fentavio.okara.lib.XUtil;

public abstract class BaseAuthActivity extends BaseActivity implements
        IAuthenticationEvent {
    private BroadcastReceiver loginBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoggedIn();
        }
    };

    private BroadcastReceiver logoutBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLoggedOut();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XUtil.registerEventListener(this, loginBroadcastListener,
                Constant.EVENT_LOGIN);
        XUtil.registerEventListener(this, logoutBroadcastListener,
                Constant.EVENT_LOGOUT);
    }

    @Override
    public void onDestroy() {
        // Unregistering needs the same receiver instances that onCreate registered, which is why
        // they are held in fields.
        XUtil.unregisterEventListener(this, loginBroadcastListener);
        XUtil.unregisterEventListener(this, logoutBroadcastListener);
        super.onDestroy();
    }

}
