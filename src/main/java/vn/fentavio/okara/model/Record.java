/*
 * A recording's id and link, parsed from JSON keys record_id and link.
 */
package vn.fentavio.okara.model;

public class Record extends BaseModel {

    private String record_id;
    private String link;

    public String getRecord_id() {
        return record_id;
    }

    public String getLink() {
        return link;
    }
}
