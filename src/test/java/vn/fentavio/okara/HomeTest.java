/*
 * Covers the home screen's session, login and navigation. started() waits until App has a session
 * id, app config and events. tapFacebookLogin goes through the login dialog until the app is
 * logged in or a toast appears. answer() replaces RequestManager's static request queue with one
 * that returns a fixed body for URLs containing a path, sends other requests over HTTP through
 * Volley, and counts replies to that path in delivered. The tests cover the shown user and avatar,
 * a failed login, logout, profile and battle links, MainActivity's lists, song menu, download and
 * entries, and the home button.
 */
package vn.fentavio.okara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import vn.fentavio.okara.lib.RequestManager;
import vn.fentavio.okara.main.AfterRecordActivity;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.HomeActivity;
import vn.fentavio.okara.main.MainActivity;
import vn.fentavio.okara.model.Song;

/** Issue 4: the session at start, login and logout, profile, battle, MainActivity, back home. */
public class HomeTest extends AppTest {
    /**
     * The queue installed by answer(); it is static so stopCanned can reach it from HomeSongsTest
     * too.
     */
    private static RequestQueue canned;
    /** Replies to URLs containing answer's path handed to the app so far. */
    static int delivered;

    /**
     * The app's queue answers body (null: the stand-in's reply) to URLs containing path, counted in
     * delivered; the others reach the stand-in server.
     */
    static void answer(String path, String body) throws Exception {
        BasicNetwork server = new BasicNetwork(new HurlStack());
        // Reset on each call, so the count covers only this path's replies.
        delivered = 0;
        // A request whose URL contains path gets body as its raw response; with body null, or any
        // other URL, it goes to the server through BasicNetwork. For example, answer("/song/top",
        // json) replaces only the top list.
        canned = new RequestQueue(new NoCache(), r -> r.getUrl().contains(path) && body != null
                ? new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)) : server.performRequest(r));
        // Counts finished requests whose URL contains path, so tests can wait until the reply has
        // been handed over.
        canned.addRequestFinishedListener(r -> delivered += r.getUrl().contains(path) ? 1 : 0);
        canned.start();
        // Sets RequestManager's static mRequestQueue by reflection, so every later request of the
        // app goes through this queue.
        Field f = RequestManager.class.getDeclaredField("mRequestQueue");
        f.setAccessible(true);
        f.set(null, canned);
    }

    @After
    public void stopCanned() {
        // Guards the case where the test never called answer; clearing the field keeps a stopped
        // queue from being stopped twice.
        if (canned != null) {
            canned.stop();
            canned = null;
        }
    }

    static HomeActivity started() {
        HomeActivity home = startHome();
        // Returns only after the session id, the app config and a non-empty event list have all
        // arrived.
        waitFor(() -> App.getInstance().getSessionId() != null && App.getInstance().getAppConfig(home) != null
                && !App.getInstance().getEvents().isEmpty());
        return home;
    }

    static void tapFacebookLogin(HomeActivity home) {
        home.findViewById(R.id.ll_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_btn_fb).performClick();
        // Ends on either outcome, a login or a toast, so the failure test can use it too.
        waitFor(() -> App.isLoggedIn() || ShadowToast.getLatestToast() != null);
    }

    static void pause(long ms) {
        // Lets ms of wall-clock time pass inside waitFor, so replies handled on other threads have
        // time to arrive.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void startGetsSessionConfigAndEvents() {
        HomeActivity home = started();
        // A session id of at least five characters, config whose event URL ends in
        // /media/page.html, and event 1 first.
        assertTrue(App.getInstance().getSessionId().length() >= 5);
        assertTrue(App.getInstance().getAppConfig(home).getEvent_urls().endsWith("/media/page.html"));
        assertEquals("1", App.getInstance().getEvents().get(0).getEvent_id());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the avatar is told from the placeholder
    public void facebookLoginShowsUser() {
        // An array so the anonymous receiver can count broadcasts.
        int[] received = {0};
        HomeActivity home = started();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter(Constant.EVENT_LOGIN));
        tapFacebookLogin(home);
        assertVisible(home.findViewById(R.id.ll_logedin), true);
        assertVisible(home.findViewById(R.id.ll_login), false);
        assertTrue(((TextView) home.findViewById(R.id.tv_user_name)).getText().toString().startsWith("Người hát"));
        // Exactly one EVENT_LOGIN broadcast per login.
        waitFor(() -> received[0] > 0);
        assertEquals(1, received[0]);
        ImageView avatar = home.findViewById(R.id.imv_avatar); // Picasso loads media/avatar.png into it
        Bitmap placeholder = ((BitmapDrawable) home.getDrawable(R.drawable.bg_placeholder_avatar)).getBitmap();
        // Waits until the avatar holds a bitmap whose pixels differ from the placeholder's, which
        // the native graphics mode makes comparable.
        BattleTest.awaitTimed(() -> avatar.getDrawable() instanceof BitmapDrawable
                && !((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(placeholder));
    }

    @Test
    public void failedAppLoginLogsOutOfFacebook() {
        // With a blank okara.fb.token the app login is expected to fail. The finally block clears
        // the property so other tests get the default.
        System.setProperty("okara.fb.token", " ");
        try {
            HomeActivity home = started();
            tapFacebookLogin(home);
            assertEquals(home.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
            assertNull(AccessToken.getCurrentAccessToken());
            assertFalse(App.isLoggedIn());
            assertVisible(home.findViewById(R.id.ll_login), true);
        } finally {
            System.clearProperty("okara.fb.token");
        }
    }

    @Test
    public void logoutStoresNewSessionAndShowsLogin() {
        HomeActivity home = started();
        tapFacebookLogin(home);
        // Logout must store a session id different from the logged-in one and clear the Facebook
        // token.
        String session = App.getInstance().getSessionId();
        home.findViewById(R.id.imv_btn_logout).performClick();
        waitFor(() -> home.findViewById(R.id.ll_login).getVisibility() == View.VISIBLE);
        assertVisible(home.findViewById(R.id.ll_logedin), false);
        assertNotEquals(session, App.getInstance().getSessionId());
        assertFalse(App.isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void profileAndBattleOpenTheirLinks() {
        HomeActivity home = started();
        tapFacebookLogin(home);
        // Profile and avatar open the user's link, and battle opens the configured event URL, each
        // as an ACTION_VIEW intent.
        for (int id : new int[] {R.id.ll_profile_page, R.id.imv_avatar, R.id.imv_home_battle}) {
            home.findViewById(id).performClick();
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(id == R.id.imv_home_battle ? App.getInstance().getAppConfig(home).getEvent_urls()
                    : App.getInstance().getCurrentUser().getLink(), view.getDataString());
        }
    }

    @Test
    public void recordOpensMainWithFeaturedSongsAndEntries() throws Exception {
        HomeActivity home = started();
        home.findViewById(R.id.imv_home_record).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The featured list loads first, with song 124 at the top.
        waitFor(() -> ((ListView) main.findViewById(R.id.listview)).getCount() > 1);
        assertEquals("124", ((Song) ((ListView) main.findViewById(R.id.listview)).getItemAtPosition(0)).getSong_id());
        main.findViewById(R.id.btn_hottest).performClick();
        // The expected hottest song comes from asking the API directly with ordering=1 and
        // limit=1.
        String hottest = KaraokeTest.songs("?ordering=1&limit=1").get(0).getSong_id();
        waitFor(() -> ((ListView) main.findViewById(R.id.listview)).getCount() > 1 && hottest.equals(
                ((Song) ((ListView) main.findViewById(R.id.listview)).getItemAtPosition(0)).getSong_id()));
        ListView hot = main.findViewById(R.id.listview);
        assertTrue(main.findViewById(R.id.btn_hottest).isSelected());
        // a tap on a row reaches the fragment's onListItemClick: its song menu opens
        hot.getChildAt(0).findViewById(R.id.rl_bg).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_sing_online));
        // a download goes on after the user turns to the newest songs: the song joins the offline ones
        Song downloading = (Song) hot.getItemAtPosition(0);
        // The download is started, then the tab is switched; waiting shows the song still reaches
        // the offline list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_offline).performClick();
        main.findViewById(R.id.btn_newest).performClick();
        waitFor(() -> App.getInstance().getListSongOffline().contains(downloading));

        // screens and ids are parallel arrays: the button at index i must start the activity named
        // at index i in the main package.
        String[] screens = {"SingerActivity", "CategoriesActivity", "CollectionActivity", "TopSongsActivity",
                "SongListActivity", "SongOfflineActivity", "SongRecordActivity", "KaraokeActivity",
                "BookRoomActivity", "EventDetailActivity", "SearchActivity"};
        int[] ids = {R.id.btn_entry_singers, R.id.btn_entry_categories, R.id.btn_entry_collections,
                R.id.btn_entry_top_songs, R.id.btn_entry_selected_songs, R.id.btn_entry_offline_songs,
                R.id.btn_entry_records, R.id.btn_entry_sing_now, R.id.btn_entry_book_room,
                R.id.btn_entry_event, R.id.btn_entry_search};
        Intent started = null;
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            started = shadowOf(main).getNextStartedActivity();
            assertEquals("vn.fentavio.okara.main." + screens[i], started.getComponent().getClassName());
        }
        // The last entry, search, opens SearchActivity with an empty search extra.
        assertEquals("", started.getStringExtra("search"));
    }

    @Test
    public void homeButtonClosesScreensAboveMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity after = Robolectric.buildActivity(AfterRecordActivity.class).setup().get();
        // Home on AfterRecordActivity finishes it but leaves MainActivity open.
        after.findViewById(R.id.ll_home).performClick();
        waitFor(after::isFinishing);
        assertTrue(after.isFinishing());
        assertFalse(main.isFinishing());
    }
}
