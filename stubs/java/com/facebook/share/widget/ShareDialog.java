/*
 * Stand-in for the Facebook SDK's share dialog (a service that can't be had here). Showing it
 * keeps the shared content in SHARED and answers the registered callback's onSuccess.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final List<ShareLinkContent> SHARED = new ArrayList<>();
    private FacebookCallback<Sharer.Result> callback;

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareLinkContent content, Mode mode) {
        SHARED.add(content);
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
