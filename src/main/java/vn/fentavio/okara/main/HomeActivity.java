/*
 * Home screen that switches between a login panel and a logged-in panel showing the user's avatar
 * and name. Facebook login runs as a chain: the login tap opens a type-choice dialog, and the
 * chosen type starts the SDK login. The result comes back through onActivityResult into the
 * registered callback manager, and onSuccess sends the token to the app's login API, whose reply
 * becomes the app-wide user. Logout posts to the logout API, clears the app user and the Facebook
 * session, and stores the session id the server returns. On each resume the panel is chosen again
 * from the Facebook token and the stored user.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.dialog.DialogChoseLoginType;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.User;
import vn.fentavio.okara.view.RoundedImageView;

public class HomeActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<LoginResult>, DialogChoseLoginType.DialogChoseLoginTypeCallBack {
    RoundedImageView imvAvatar;
    TextView tvUserName;
    LinearLayout llLogin, llLogedin;
    /**
     * Receives Facebook login results only because onActivityResult forwards every activity result
     * to it.
     */
    CallbackManager callbackFbManager;

    DialogChoseLoginType dialogChoseLoginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        callbackFbManager = CallbackManager.Factory.create();
        // Registration has to happen before any login starts, or onSuccess and onError are never
        // called for it.
        LoginManager.getInstance().registerCallback(callbackFbManager,  this);
        dialogChoseLoginType =  new DialogChoseLoginType();
        // The dialog is created once and reused, and it reports the chosen login type back through
        // onSelectedLoginType.
        dialogChoseLoginType.setDialogChoseLoginTypeCallBack(this);
        findView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so the panel follows any change to the Facebook token or
        // the stored user made while this screen was paused.
        tryRetrievFacebookSession();
    }

    private void findView(){
        findViewById(R.id.ll_login).setOnClickListener(this);
        findViewById(R.id.imv_home_record).setOnClickListener(this);
        findViewById(R.id.imv_home_battle).setOnClickListener(this);
        findViewById(R.id.ll_profile_page).setOnClickListener(this);
        findViewById(R.id.imv_btn_logout).setOnClickListener(this);
        llLogedin = (LinearLayout)findViewById(R.id.ll_logedin);
        llLogin = (LinearLayout)findViewById(R.id.ll_login);
        imvAvatar = (RoundedImageView)findViewById(R.id.imv_avatar);
        imvAvatar.setOnClickListener(this);
        tvUserName = (TextView)findViewById(R.id.tv_user_name);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_login:
                dialogChoseLoginType.createDialog(this);
                dialogChoseLoginType.show();
                break;
            case R.id.imv_home_record:
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are closed, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.imv_home_battle:
                // The browser opens only when the config has an event address; otherwise the tap
                // does nothing.
                if(App.getInstance().getAppConfig(this).getEvent_urls() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getInstance().getAppConfig(this).getEvent_urls())));
                }
                break;
            case R.id.ll_profile_page:
            case R.id.imv_avatar:
                // Both the user and the user's link must be present; otherwise the tap does
                // nothing.
                if(App.getInstance().getCurrentUser() != null && App.getInstance().getCurrentUser().getLink() != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(App.getInstance().getCurrentUser().getLink()));
                    startActivity(i);
                }
                break;
            case R.id.imv_btn_logout:
                showLoading();
                ApiManager.post(Constant.API_LOGOUT, new ApiManager.CompleteListener() {
                    @Override
                    public void onResponse(ApiResponse responseData) {
                        // The loading indicator is hidden first, whether the call succeeds or
                        // fails.
                        hideLoading();
                        if (!responseData.isError()) {
                            try {
                                XLog.d(responseData.getData().toString());
                                App.getInstance().logout();
                                LoginManager.getInstance().logOut();
                                // The server returns a fresh session_id that replaces the stored
                                // one. If reading it throws, both logout calls above have already
                                // run, and the catch still switches to the login panel.
                                String sessionId = responseData.getData().getString("session_id");
                                App.getInstance().setSessionId(sessionId);
                                setViewLogin();

                            } catch (Exception e) {
                                setViewLogin();
                            }
                        }else {
                            //handle error
                            Toast.makeText(HomeActivity.this, responseData.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }


    /**
     * Shows the logged-in panel only when a Facebook token exists, it has not expired, and the app
     * has a current user; in every other case it shows the login panel.
     */
    public void tryRetrievFacebookSession(){
        if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()  && App.getInstance().getCurrentUser() != null){
                setViewLogedin();
        }else {
            setViewLogin();
        }
    }

    /**
     * Exchanges a Facebook access token for the app's user. If the app already reports a login, it
     * skips the request and just shows the logged-in panel.
     */
    private void login(String token){
        if (!App.isLoggedIn()) {
            showLoading();
            HashMap<String, String> params = new HashMap<>();
            params.put("token", token);
            ApiManager.post(Constant.API_LOGIN_FACEBOOK, params, new ApiManager.CompleteListener() {
                @Override
                public void onResponse(ApiResponse responseData) {
                    hideLoading();
                    if (!responseData.isError()) {
                        // The user must be stored in App before setViewLogedin, because that
                        // method reads the avatar and name back from App.
                        User user = BaseModel.newGson().fromJson(responseData.getData().toString(), User.class);
                        App.getInstance().setUser(user);
                        setViewLogedin();
                    }else {
                        // On a server error the Facebook session is ended too, so
                        // tryRetrievFacebookSession also shows the login panel on the next resume.
                        LoginManager.getInstance().logOut();
                        setViewLogin();
                        Toast.makeText(HomeActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            setViewLogedin();
        }
    }


    private void setViewLogin(){
        llLogedin.setVisibility(View.GONE);
        llLogin.setVisibility(View.VISIBLE);
    }

    private void setViewLogedin(){
        // Callers must make sure App has a current user first; the placeholder drawable shows
        // while the avatar loads and stays if loading fails.
        Picasso.with(this).load(App.getInstance().getCurrentUser().getAvatar()).error(R.drawable.bg_placeholder_avatar).placeholder(R.drawable.bg_placeholder_avatar).into(imvAvatar);
        tvUserName.setText(App.getInstance().getCurrentUser().getName());
        llLogedin.setVisibility(View.VISIBLE);
        llLogin.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what lets the Facebook SDK deliver the login result to onSuccess,
        // onCancel or onError.
        callbackFbManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The SDK token is handed to login, which trades it for the app's user record.
        login(loginResult.getAccessToken().getToken());
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        Toast.makeText(this, getString(R.string.login_fb_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSelectedLoginType(int type) {
        // Only the Facebook type is handled; any other type value is ignored.
        switch (type){
            case DialogChoseLoginType.TYPE_LOGIN_FACEBOOK:
                // Starts the SDK login with the permissions from Constant; the result returns
                // through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(HomeActivity.this, Constant.FACEBOOK_PERMISSION);
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "Home Screen";
    }
}
