/*
 * Collection parsed from JSON keys collection_id, title and image; a missing key leaves its getter
 * null.
 */
package vn.fentavio.okara.model;

public class Collection extends BaseModel {

    private String collection_id;
    private String title;
    private String image;

    public String getCollection_id() {
        return collection_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
