/*
 * Returns a new Gson from BaseModel.newGson, with its collection deserializer.
 */
package vn.fentavio.okara.lib;

import com.google.gson.Gson;

import vn.fentavio.okara.model.BaseModel;

public class GsonHelper {
    public static Gson getGsonSetting() {
        return BaseModel.newGson();
    }
}
