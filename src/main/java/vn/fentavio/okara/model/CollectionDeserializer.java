/*
 * Lets Gson turn a JSON array into an ArrayList when this class is registered as the deserializer
 * for a Collection type. deserialize reads the element type from the declared generic type and
 * passes the array to parseAsArrayList, which converts each element with a fresh Gson instance.
 */
package vn.fentavio.okara.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class CollectionDeserializer implements
        JsonDeserializer<Collection<?>> {

    @Override
    public Collection<?> deserialize(JsonElement json, Type typeOfT,
                                     JsonDeserializationContext context) throws JsonParseException {

        // typeOfT must be a ParameterizedType such as Collection<Song>, or this cast throws
        // ClassCastException. Argument 0 is the element type.
        Type objType = ((ParameterizedType) typeOfT)
                .getActualTypeArguments()[0];
        return parseAsArrayList(json, objType);

    }

    /**
     * json must be an array, or getAsJsonArray throws IllegalStateException. Each element is
     * parsed by a new Gson rather than the given context, so adapters registered on the calling
     * Gson do not apply to elements.
     */
    public <T> ArrayList<T> parseAsArrayList(JsonElement json, T type) {
        ArrayList<T> arrayList = new ArrayList<T>();
        Gson gson = new Gson();
        JsonArray array = json.getAsJsonArray();
        for (JsonElement jsonElement : array) {
            T obj = gson.fromJson(jsonElement,
                    ((Class<T>) type));
            arrayList.add(obj);
        }
        return arrayList;
    }

}
