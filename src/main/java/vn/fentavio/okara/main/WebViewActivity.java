/*
 * Hosts an in-app browser that loads the URL passed in the launching Intent and lets the page
 * drive the app through "kara:" command links. Each navigation passes through WebClient, which
 * updates the progress bar, the URL and title labels and the back/forward buttons, and hands the
 * link to setAction. Most commands close the screen and hand an action code plus a JSON string
 * back to the caller through setResult. The share button either shares the current page in a
 * Facebook share dialog or first runs a Facebook login, whose token login exchanges with the
 * backend before sharing. Login and share results both reach their callbacks only because
 * onActivityResult feeds callbackFbManager.
 */
package vn.fentavio.okara.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.User;

/**
 * The activity is its own click listener for the four toolbar buttons and its own Facebook login
 * callback, so `this` is registered with both the buttons and LoginManager.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<LoginResult> {
    /**
     * Value of the showshare/showurl/showtitle flags in an "openwebview" payload that makes a
     * control visible; any other integer hides it.
     */
    private static final int IS_SHOW = 1;
    /**
     * Start page read from the "url" extra and loaded once in onCreate; later pages come from
     * navigation or "openwebview" commands.
     */
    private String sturl;
    private WebView webView;
    private TextView tvUrl, tvTitle;
    private ImageView btn_back, btn_next, btn_close, btn_share;
    ProgressBar progressBar;
    ShareDialog shareDialog;
    /**
     * Shared by the login callback and the share dialog callback, and fed every activity result in
     * onActivityResult.
     */
    CallbackManager callbackFbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        callbackFbManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFbManager, this);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The launching Intent must carry extras with a "url" string.
        sturl = b.getString("url");
        progressBar = findViewById(R.id.progressBar);
        btn_back = findViewById(R.id.btn_back);
        btn_next = findViewById(R.id.btn_next);
        btn_close = findViewById(R.id.btn_close);
        btn_share = findViewById(R.id.btn_sharefacebook);
        tvTitle = findViewById(R.id.tv_tilte);
        tvUrl = findViewById(R.id.tv_url);
        webView = (WebView) findViewById(R.id.webview);
        // Set before loadUrl so the very first page already updates the labels, spinner and
        // history buttons.
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Only copies load progress (0 to 100) into the bar; WebClient shows and hides the bar.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
        webView.loadUrl(sturl);
        btn_back.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        isLoading = false;
        // Both history buttons start disabled and are re-evaluated from the WebView history each
        // time a page finishes.
        btn_back.setEnabled(false);
        btn_next.setEnabled(false);
        shareDialog = new ShareDialog(this);
        // Registered on the same CallbackManager so share outcomes routed through onActivityResult
        // arrive here; all three outcomes are ignored.
        shareDialog.registerCallback(callbackFbManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    /**
     * The Facebook access token string goes to login, which signs in with the backend and then
     * opens the share dialog.
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        login(loginResult.getAccessToken().getToken());
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
    }

    /**
     * Keeps the toolbar in step with the page and diverts "kara:" links to setAction before the
     * WebView can load them.
     */
    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
            tvUrl.setText(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            tvTitle.setText(view.getTitle());
            // Back and forward availability is only recomputed here, so the buttons reflect the
            // history after the last completed load.
            if (webView.canGoForward()) {
                btn_next.setEnabled(true);
            } else {
                btn_next.setEnabled(false);
            }
            if (webView.canGoBack()) {
                btn_back.setEnabled(true);
            } else {
                btn_back.setEnabled(false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; false lets ordinary
            // links load in place.
            if (setAction(url)) {
                XLog.d("action set");
                return true;
            } else {
                XLog.d("action not set: " + url);
                return false;
            }
        }
    }

    // Handles "kara:" command urls sent by the page; returns true when the url was consumed.
    private boolean setAction(String url) {
        // Every URL with this prefix is consumed and returns true, even an unknown command.
        if (url.startsWith("kara:")) {
            // the command name sits between the fixed 15-char prefix and the "/#" that starts its JSON payload
            String action = url.length() > 15 ? url.substring(15,
                    url.lastIndexOf("/#")) : "";
            if (action.equals("alert")) {
                // The payload is everything after the first "#", with only %22 and %20 undone, so
                // {%22title%22:%22Hi%22} becomes {"title":"Hi"}; other escapes stay encoded.
                String json = url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " ");
                String title = "";
                String message = "";
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String jsonTitle = jsonObj.getString("title");
                    message = jsonObj.getString("mess");
                    // The title is assigned only after both keys are read, so a missing "mess"
                    // leaves the title empty as well.
                    title = jsonTitle;
                } catch (JSONException e) {
                    message = "";
                }

                // Not cancelable, so the only way out is OK, which closes this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (action.equals("sms")) {
                String json = url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " ");
                String phone = "";
                String message = "";
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String number = jsonObj.getString("number");
                    message = jsonObj.getString("mess");
                    // As with the alert, the number is kept only when both "number" and "mess"
                    // parse.
                    phone = number;
                } catch (JSONException e) {
                    message = "";
                }
                // Opens the messaging app addressed to the number with the text prefilled; this
                // screen finishes immediately afterwards.
                Uri uri = Uri.parse("smsto:" + phone);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", message);
                startActivityForResult(it, 0);
                finish();
            } else if (action.equals("close")) {
                finish();
            } else if (action.equals("openurl")) {
                String json = url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " ");
                String link = "";
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // If the JSON does not parse, link stays "", and parsing that gives an empty
                    // Uri.
                    link = jsonObj.getString("url");
                } catch (JSONException e) {
                }

                if (link != null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(i);
                    } catch (Exception e) {
                        // Failures such as no app able to view the link are only logged; the
                        // screen still closes.
                        XLog.e("Open url " + link + " error: " + e.getMessage());
                    }
                }
                finish();
            } else if (action.equals("viewsongs")) {
                // The navigation commands below return an action code; most send an empty json,
                // while viewtop100, record, addsongs, download and viewsinger pass the decoded
                // payload on.
                finishWithResult(Constant.ACTION_VIEW_SONG, "");
                finish();
            } else if (action.equals("viewsingers")) {
                finishWithResult(Constant.ACTION_VIEW_SINGER, "");
                finish();
            } else if (action.equals("viewtop100")) {
                finishWithResult(Constant.ACTION_VIEW_TOP100, url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " "));
                finish();
            } else if (action.equals("viewselected")) {
                finishWithResult(Constant.ACTION_VIEW_SELECTED, "");
                finish();
            } else if (action.equals("viewoffline")) {
                finishWithResult(Constant.ACTION_VIEW_OFFLINE, "");
                finish();
            } else if (action.equals("viewpersonal")) {
                finishWithResult(Constant.ACTION_VIEW_PERSONAL, "");
                finish();
            } else if (action.equals("viewmore")) {
                finishWithResult(Constant.ACTION_VIEW_MORE, "");
                finish();
            } else if (action.equals("singnow")) {
                finishWithResult(Constant.ACTION_VIEW_SINGNOW, "");
                finish();
            } else if (action.equals("record")) {
                finishWithResult(Constant.ACTION_VIEW_RECORD_ID, url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " "));
                finish();
            } else if (action.equals("addsongs")) {
                finishWithResult(Constant.ACTION_VIEW_ADD_SONG, url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " "));
                finish();
            } else if (action.equals("download")) {
                finishWithResult(Constant.ACTION_VIEW_DOWNLOAD, url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " "));
                finish();
            } else if (action.equals("viewsinger")) {
                finishWithResult(Constant.ACTION_VIEW_SINGER_ID, url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " "));
                finish();
            } else if (action.equals("openwebview")) {
                // Unlike the other commands, this one keeps the screen open and loads a new page
                // in it.
                String json = url.trim().substring(url.indexOf("#") + 1).replace("%22", "\"").replace("%20", " ");
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // All three flags must be present integers; a missing one throws before any
                    // visibility changes.
                    int showshare = jsonObj.getInt("showshare");
                    int showurl = jsonObj.getInt("showurl");
                    int showtitle = jsonObj.getInt("showtitle");
                    if (showshare == IS_SHOW) {
                        btn_share.setVisibility(View.VISIBLE);
                    } else {
                        btn_share.setVisibility(View.INVISIBLE);
                    }
                    if (showurl == IS_SHOW) {
                        tvUrl.setVisibility(View.VISIBLE);
                    } else {
                        tvUrl.setVisibility(View.INVISIBLE);
                    }
                    if (showtitle == IS_SHOW) {
                        tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        tvTitle.setVisibility(View.INVISIBLE);
                    }
                    // The visibility flags have already been applied when this runs, so a payload
                    // without "url" changes the toolbar but loads nothing.
                    String opurl = jsonObj.getString("url");
                    webView.loadUrl(opurl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Unrecognised command: shows an error toast and closes the screen.
                Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                webView.goBack();
                break;
            case R.id.btn_next:
                webView.goForward();
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_sharefacebook:
                // Sharing needs an app login; otherwise the Facebook login result comes back
                // through onActivityResult to onSuccess, which logs in and then shares.
                if(App.isLoggedIn()) {
                    shareFacebook();
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(this, Constant.FACEBOOK_PERMISSION);
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding neither the Facebook login callback nor the share callback would
        // ever fire.
        callbackFbManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also aborts any page still loading; onResume resumes the WebView but does not
        // reload that page.
        webView.onPause();
        webView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The caller reads the int "action" and the String "json" from the result Intent, which is
     * always sent with RESULT_OK.
     */
    private void finishWithResult(int action, String json) {
        Intent i = new Intent();
        i.putExtra("action", action);
        i.putExtra("json", json);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void login(String token) {
        // Already logged in: the token is not sent and the page is shared straight away.
        if (!App.isLoggedIn()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            ApiManager.post(Constant.API_LOGIN_FACEBOOK, params, new ApiManager.CompleteListener() {
                @Override
                public void onResponse(ApiResponse responseData) {
                    if (!responseData.isError()) {
                        // The response data is parsed with Gson into a User and stored as the
                        // current user before the share dialog opens.
                        User user = BaseModel.newGson().fromJson(responseData.getData().toString(), User.class);
                        App.getInstance().setUser(user);
                        shareFacebook();
                    } else {
                        // A rejected token clears the app login and logs the message; nothing is
                        // shared.
                        App.getInstance().logout();
                        XLog.e("Login error : ", responseData.getMessage().toString());
                    }
                }
            });
        } else {
            shareFacebook();
        }
    }

    private void shareFacebook(){
        // URL and title are read when this runs, so after an asynchronous login they belong to
        // whatever page is showing when the response arrives.
        String url = webView.getUrl();
        String title = webView.getTitle();

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(url))
                .build();
        shareDialog.show(linkContent);
    }

}
