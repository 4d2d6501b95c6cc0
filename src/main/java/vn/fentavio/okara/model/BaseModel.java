package vn.fentavio.okara.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * Base of the API models: they are read from and written to JSON by field name.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public static Gson newGson() {
        return new GsonBuilder().registerTypeHierarchyAdapter(java.util.Collection.class, new CollectionDeserializer()).create();
    }

    public String toJson() {
        return newGson().toJson(this);
    }
}
