/*
 * Callback pair for the moments a user logs in and logs out.
 */
package vn.fentavio.okara.lib;

public interface IAuthenticationEvent {
    void onLoggedIn();

    void onLoggedOut();
}
