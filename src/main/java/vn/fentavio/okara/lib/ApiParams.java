/*
 * Chainable builder of String params: putParam stores value.toString(), so a null value throws,
 * and build returns this same map.
 */
package vn.fentavio.okara.lib;

import java.util.HashMap;

public class ApiParams extends HashMap<String, String> {
    public ApiParams putParam(String key, Object value) {
        this.put(key, value.toString());
        return this;
    }

    public static ApiParams getBuilder() {
        return new ApiParams();
    }

    public HashMap<String, String> build() {
        return this;
    }
}
