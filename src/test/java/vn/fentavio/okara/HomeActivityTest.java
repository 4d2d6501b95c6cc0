package vn.fentavio.okara;

import org.junit.Test;

import vn.fentavio.okara.main.HomeActivity;

/**
 * Checks that a freshly started home screen shows the login panel and hides the logged-in panel.
 */
public class HomeActivityTest extends AppTest {
    @Test
    public void startShowsLoginPanel() {
        HomeActivity home = startHome();
        assertVisible(home.findViewById(R.id.ll_login), true);
        assertVisible(home.findViewById(R.id.ll_logedin), false);
    }
}
