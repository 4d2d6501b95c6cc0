/*
 * App settings model read from JSON; event_urls is kept as one string.
 */
package vn.fentavio.okara.model;

public class AppConfig extends BaseModel {
    private String event_urls;

    public String getEvent_urls() {
        return event_urls;
    }
}
