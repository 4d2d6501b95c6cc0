package vn.fentavio.okara.model;

public class Singer extends BaseModel {

    // JSON key "singer_id", like the ids of the other models.
    private String singer_id;
    private String title;
    private String image;

    public String getSingerId() {
        return singer_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
