/*
 * Event parsed from JSON by field name: its id, cover, description, prize description and details
 * link, all kept as strings. A key absent from the JSON leaves its getter returning null.
 */
package vn.fentavio.okara.model;

public class Event extends BaseModel {
    private String event_id;
    private String cover;
    private String description;
    private String description_prize;
    private String link_details;

    public String getEvent_id() {
        return event_id;
    }

    public String getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_prize() {
        return description_prize;
    }

    public String getLink_details() {
        return link_details;
    }
}
