/*
 * Wraps one API reply or failure as a code, message, isError flag, update link and the raw JSON in
 * data. The JSON constructor treats a top-level "error" object as a failure and anything else as a
 * success. The code-and-message constructor, used for transport failures, marks an error whenever
 * the code is not 0. The list and total getters read from data and fall back to an empty list or
 * 0.
 */
package vn.fentavio.okara.lib;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    /*Api Error Code*/
    public static final int ERROR_CODE_NOERROR = 0;
    /**
     * Local failure codes, all negative; code may instead hold a server error code or an HTTP
     * status.
     */
    public static final int ERROR_CODE_UNKOWN = -9000;
    public static final int ERROR_CODE_JSON_ERROR = -9001;
    public static final int ERROR_CODE_INVALID_RESPONSE_FORMAT = -9002;
    public static final int ERROR_CODE_REQUEST_TIMEOUT = -9003;

    /*Api response json key string*/
    public static final String KEY_NAME_CODE = "code";
    public static final String KEY_NAME_MESSAGE = "message";
    public static final String KEY_NAME_TOTAL = "total";
    public static final String KEY_NAME_ERROR = "error";
    public static final String KEY_NAME_DATA = "data";
    public static final String KEY_NAME_UPDATELINK = "update_link";

    private String message;
    private int code;
    private boolean isError;
    private String updateLink;

    private JSONObject data;

    /**
     * Example: {"error":{"code":12}} gives code 12, message "Json error", updateLink "" and data
     * set to the whole reply. An "error" value that is not an object makes getJSONObject throw;
     * the catch then leaves code 0 and message and data null, with isError still true.
     */
    public ApiResponse(JSONObject response) {
        if (response == null) {
            this.isError = true;
            this.message = "Empty json";
            this.code = ERROR_CODE_JSON_ERROR;
        } else if (response.has(KEY_NAME_ERROR)) {
            this.isError = true;
            try {
                JSONObject error = response.getJSONObject(KEY_NAME_ERROR);
                this.code = error.optInt(KEY_NAME_CODE, ERROR_CODE_JSON_ERROR);
                this.message = error.optString(KEY_NAME_MESSAGE, "Json error");
                this.updateLink = error.optString(KEY_NAME_UPDATELINK, "");

                this.data = response;

            } catch (JSONException e) {
            }
        } else {
            // Success replies keep code 0, and message stays null when the key is absent.
            if (response.has(KEY_NAME_MESSAGE)) {
                this.message = response.optString(KEY_NAME_MESSAGE, "");
            }
            this.data = response;
        }
    }
    /**
     * isError is derived from the code, so (0, "x") is a success and any other code is an error; a
     * null message becomes "".
     */
    public ApiResponse(int errorCode, String errorMsg) {
        this.setCode(errorCode);
        this.message = errorMsg == null ? "" :  errorMsg;
        this.isError = errorCode != ERROR_CODE_NOERROR;
    }

    public List<JSONObject> getResponseObjects() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = null;
        if (data != null)
            array = data.optJSONArray(KEY_NAME_DATA);

        if (array != null) {
            // Items that are not objects are skipped, and a missing array or null data gives an
            // empty list, never null. Example: [{"a":1},5] gives one item.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Same as above, but for any named array in data.
     */
    public List<JSONObject> getResponseObjects(String jsonArrayName) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = null;
        if (data != null)
            array = data.optJSONArray(jsonArrayName);

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }
    /**
     * 0 when data is null or has no numeric total.
     */
    public int getResponseTotalObject() {
        int total = 0;
        if (data != null)
            total = data.optInt(KEY_NAME_TOTAL, 0);
        return total;
    }

    //Getter And Setter

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isError() {
        return isError;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }
}
