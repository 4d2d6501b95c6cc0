/*
 * Stand-in for the Facebook SDK's login manager (sign-in is a service that can't be had here).
 * Logging in signs in a local test account at once: its token is the system property
 * okara.fb.token (default "local-test-account"), and the registered callback gets onSuccess.
 * The callback answered is the activity's own when it registered itself, else the last one
 * registered.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private final List<FacebookCallback<LoginResult>> callbacks = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.remove(callback);
        callbacks.add(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(System.getProperty("okara.fb.token", "local-test-account"));
        AccessToken.setCurrentAccessToken(token);
        FacebookCallback<LoginResult> callback = callbacks.get(callbacks.size() - 1);
        if (activity instanceof FacebookCallback && callbacks.contains(activity)) {
            callback = (FacebookCallback<LoginResult>) activity;
        }
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
