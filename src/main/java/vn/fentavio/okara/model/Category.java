/*
 * Category parsed from JSON keys category_id, title and image; a missing key leaves its getter
 * null.
 */
package vn.fentavio.okara.model;

public class Category extends BaseModel {

    private String category_id;
    private String title;
    private String image;

    public String getCategory_id() {
        return category_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
