/*
 * Callback receiving messages from a shell run, then its exit value.
 */
package vn.fentavio.okara.lib;

public interface ShellCallback {
    public void shellOut(String msg);
    public void processComplete(int exitValue);
}
