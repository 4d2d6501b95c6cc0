/*
 * A user's name, avatar and link, parsed from same-named JSON keys; missing keys give null.
 */
package vn.fentavio.okara.model;

public class User extends BaseModel {
    private String name;
    private String avatar;
    private String link;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getLink() {
        return link;
    }
}
