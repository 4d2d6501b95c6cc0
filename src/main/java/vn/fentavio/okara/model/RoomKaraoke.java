/*
 * A karaoke room's name, address, image and phone, parsed from same-named JSON keys; a missing key
 * gives null.
 */
package vn.fentavio.okara.model;

public class RoomKaraoke extends BaseModel {

    private String name;
    private String address;
    private String image;
    private String phone;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getImage() {
        return image;
    }

    public String getPhone() {
        return phone;
    }
}
