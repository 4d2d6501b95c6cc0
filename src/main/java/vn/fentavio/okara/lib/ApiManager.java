/*
 * Sends the app's HTTP calls and turns each reply into an ApiResponse for a callback. request
 * queues a Volley JSON request on RequestManager's queue; its subclass adds the apikey and sid
 * headers and form-encodes POST params. The two multipart methods build an Apache HttpClient POST
 * on a new thread. sendFileToServer writes a multipart body by hand over HttpURLConnection and
 * blocks until the status arrives. request and both multipart methods first merge defaultParams
 * with the caller's params, and the static helpers all reach one instance through getInstance.
 */
package vn.fentavio.okara.lib;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.Constant;

public class ApiManager {

    public static final String TAG = "ApiManager";

    /**
     * Same values as Volley's Request.Method codes, which are the values request compares against.
     */
    public static final int METHOD_GET = Request.Method.GET;
    public static final int METHOD_POST = Request.Method.POST;
    public static final int METHOD_PUT = Request.Method.PUT;
    public static final int METHOD_DELETE = Request.Method.DELETE;

    /**
     * Copied into each request before the caller's params, so a caller key replaces a default of
     * the same name. It starts empty.
     */
    private HashMap<String, String> defaultParams;

    private static ApiManager mInstance;

    /**
     * Created on the first call and reused after that.
     */
    public static ApiManager getInstance() {
        if (mInstance == null) {
            mInstance = new ApiManager();
        }
        return mInstance;
    }

    /**
     * Receives the outcome of request and multipartRequest: either a parsed reply or an error
     * built from the failure.
     */
    public interface CompleteListener {
        void onResponse(ApiResponse response);
    }

    private ApiManager() {
        defaultParams = new HashMap<>();
    }

    /**
     * Shortcut for a GET that sends only the defaults as params; the other shortcuts below follow
     * the same pattern.
     */
    public static void get(String url, final CompleteListener listener) {
        getInstance().request(Request.Method.GET, url, null, listener);
    }

    public static void get(String url, HashMap<String, String> params, final CompleteListener listener) {
        getInstance().request(Request.Method.GET, url, params, listener);
    }

    public static void post(String url, final CompleteListener listener) {
        getInstance().request(Request.Method.POST, url, null, listener);
    }

    public static void post(String url, HashMap<String, String> params, final CompleteListener listener) {
        getInstance().request(Request.Method.POST, url, params, listener);
    }

    /**
     * Queues one Volley request and returns at once; the outcome reaches listener later through
     * the two callbacks built here. For GET the params go in the query string and for POST they
     * are form-encoded in the body. getBody only writes a body for POST, so PUT and DELETE send
     * them nowhere.
     */
    public void request(final int method, String url, HashMap<String, String> params, final CompleteListener listener) {
        // A fresh map for each call, so neither defaultParams nor the caller's map is changed.
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.putAll(defaultParams);
        if (params != null) {
            requestParams.putAll(params);
        }

        XLog.d(TAG, "request params:" + requestParams.toString());

        // Example: url "/list" with {q=a b} becomes "/list?q=a%20b", because Uri.Builder encodes
        // each key and value.
        if (method == Request.Method.GET) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = uriBuilder.toString();
            // Cleared once the params are in the URL, which leaves the request's map empty for a
            // GET.
            requestParams.clear();
        }

        // Success path: any JSON object reply, even one that holds an "error" key, is passed to
        // ApiResponse, which sets isError from its content.
        Response.Listener<JSONObject> requestListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                XLog.d(TAG, "RESULT: " + response);
                if (listener != null && listener instanceof CompleteListener) {
                    listener.onResponse(new ApiResponse(response));
                }
            }
        };
        // Failure path for Volley errors: maps the error class to a code and a message and reports
        // them as an error ApiResponse.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                XLog.d(TAG, "volley error: " + error.getClass());
                if (listener != null) {
                    int errorCode;
                    String errorMsg;
                    // Exact class match, so only TimeoutError itself gets the timeout code; its
                    // subclasses fall through to the last branch.
                    if (error.getClass() == TimeoutError.class) {
                        errorCode = ApiResponse.ERROR_CODE_REQUEST_TIMEOUT;
                        errorMsg = "Request timeout";
                    } else if (error.getClass() == AuthFailureError.class) {
                        // Auth failures keep the unknown code even when a status was received,
                        // because only the last branch reads networkResponse.
                        errorCode = ApiResponse.ERROR_CODE_UNKOWN;
                        if (error.getMessage() != null) {
                            errorMsg = error.getMessage();
                        } else {
                            errorMsg = "No internet permission ?";
                        }
                    } else {
                        // The message falls back to the error's toString when it is empty.
                        // Example: a reply with status 500 yields code 500, a positive HTTP status
                        // alongside the negative ApiResponse codes.
                        errorCode = ApiResponse.ERROR_CODE_UNKOWN;
                        errorMsg = error.getMessage();

                        if (errorMsg == null || errorMsg.length() == 0) {
                            errorMsg = error.toString();
                        }
                        if (error.networkResponse != null) {
                            errorCode = error.networkResponse.statusCode;
                        }
                    }

                    if (listener instanceof CompleteListener)
                        listener.onResponse(new ApiResponse(errorCode, errorMsg));
                }
            }
        };

        XLog.d(TAG, "starting request url:" + url);

        // Built with the merged params, which getBody encodes only for POST.
        ApiHelperJsonObjectRequest request = new ApiHelperJsonObjectRequest(method, url, requestParams, requestListener, errorListener);

        // 10000 ms timeout and 0 retries, so a single timeout goes straight to the TimeoutError
        // branch.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Uploads files and params as one multipart POST on a new thread and returns at once; listener
     * is called on that background thread, not on the caller's. files must be non-null, because
     * its keys are logged before the thread starts. A failed request or unparsable reply reaches
     * listener as an ApiResponse built from a null object, which gives ERROR_CODE_JSON_ERROR.
     */
    public void multipartRequest(final String url, HashMap<String, String> params, final HashMap<String, File> files, final CompleteListener listener) {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.putAll(defaultParams);
        if (params != null) {
            requestParams.putAll(params);
        }

        XLog.d(TAG, "multipartRequest params:" + requestParams.toString());
        XLog.d(TAG, "multipartRequest files:" + files.keySet().toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseContent = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                    HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");
                    // A new client for each upload, using HTTP/1.1, a 10000 ms socket timeout and
                    // UTF-8 for headers and text.
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                    httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                    HttpPost postRequest = new HttpPost(url);

                    // A null boundary lets the entity generate its own, and all text parts are
                    // UTF-8.
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, null, Charset.forName("UTF-8"));

                    // File parts are added first and text params after them, each in HashMap
                    // order; the MIME type comes from the file path.
                    for (Map.Entry<String, File> entry : files.entrySet()) {
                        String mimeType = FileHelper.getMimeType(entry.getValue().getPath());
                        XLog.i(TAG, "Uploading file: " + entry.getValue().getPath() + " mime: " + mimeType + " is file exit =" + entry.getValue().exists());
                        FileBody fileBody = new FileBody(entry.getValue(), mimeType);
                        entity.addPart(entry.getKey(), fileBody);
                    }

                    for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                        entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
                    }

                    // Same sid and apikey headers as the Volley path; the session id is read on
                    // the upload thread while the request is built.
                    postRequest.setHeader("sid", App.getInstance().getSessionId());
                    postRequest.setHeader("apikey", new String(Constant.API_KEY));

                    postRequest.setEntity(entity);

                    // The reply body is read as text whatever the status, so a non-2xx reply with
                    // a JSON body still reaches listener as parsed JSON.
                    HttpResponse response = httpClient.execute(postRequest);

                    responseContent = EntityUtils.toString(response.getEntity());

                    XLog.d(TAG, "multipartRequest response:" + responseContent);

                } catch (Exception e) {
                    // Any failure is only logged. responseContent stays null, and so does the object
                    // passed on below.
                    XLog.e(TAG, "multipartRequest error: " + e.getMessage());
                }
                if (listener != null) {
                    JSONObject object = null;
                    if (responseContent != null) {
                        try {
                            object = new JSONObject(responseContent);
                        } catch (JSONException e) {
                            // left null
                        }
                    }
                    // Only the raw object is passed on, and ApiResponse derives its own error
                    // fields, an "error" object's code included. A null object becomes
                    // ERROR_CODE_JSON_ERROR.
                    if (listener instanceof CompleteListener)
                        listener.onResponse(new ApiResponse(object));
                }
            }
        }).start();
    }

    /**
     * Works like multipartRequest but also reports progress to listener, which receives the final
     * ApiResponse too. Progress comes in five steps of totalProgress / 5 using integer division:
     * one before the thread starts, three while the entity is built, and one after the request
     * ends. So 100 gives five steps of 20.
     */
    public void multipartRequestWithProgress(final String url, HashMap<String, String> params, final HashMap<String, File> files, final UploadProgressListener listener, final int totalProgress) {
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.putAll(defaultParams);
        if (params != null) {
            requestParams.putAll(params);
        }

        XLog.d(TAG, "multipartRequest params:" + requestParams.toString());
        XLog.d(TAG, "multipartRequest files:" + files.keySet().toString());

        // First step, on the caller's thread before the upload starts; listener is dereferenced
        // here, so it must be non-null.
        listener.add(totalProgress / 5);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseContent = null;
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                    HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                    httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
                    HttpPost postRequest = new HttpPost(url);

                    // Built like the entity in multipartRequest, except that it is also given the
                    // listener.
                    CountingMultiPartEntity entity = new CountingMultiPartEntity(HttpMultipartMode.STRICT, null, Charset.forName("UTF-8"));

                    entity.setListener(listener);

                    // Second step, once the client and the entity exist.
                    listener.add(totalProgress / 5);

                    for (Map.Entry<String, File> entry : files.entrySet()) {
                        String mimeType = FileHelper.getMimeType(entry.getValue().getPath());
                        XLog.i(TAG, "Uploading file: " + entry.getValue().getPath() + " mime: " + mimeType + " is file exit =" + entry.getValue().exists());
                        FileBody fileBody = new FileBody(entry.getValue(), mimeType);
                        entity.addPart(entry.getKey(), fileBody);
                    }

                    // Third step, after the file parts are added.
                    listener.add(totalProgress / 5);

                    for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                        entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
                    }

                    // Fourth step, after the text params and before the request is sent.
                    listener.add(totalProgress / 5);

                    postRequest.setHeader("sid", App.getInstance().getSessionId());
                    postRequest.setHeader("apikey", new String(Constant.API_KEY));

                    postRequest.setEntity(entity);

                    HttpResponse response = httpClient.execute(postRequest);

                    responseContent = EntityUtils.toString(response.getEntity());

                    XLog.d(TAG, "multipartRequest response:" + responseContent);

                } catch (Exception e) {
                    XLog.e(TAG, "multipartRequest error: " + e.getMessage());
                }

                // Fifth step, reached after success and failure alike, so a failed upload still
                // reports the full total.
                listener.add(totalProgress / 5);

                if (listener != null) {
                    JSONObject object = null;
                    if (responseContent != null) {
                        try {
                            object = new JSONObject(responseContent);
                        } catch (JSONException e) {
                            // left null, as in multipartRequest
                        }
                    }
                    // The reply is handled as in multipartRequest: a null object, whether from a
                    // failure or from unparsable text, becomes ERROR_CODE_JSON_ERROR.
                    if (listener instanceof UploadProgressListener)
                        listener.onResponse(new ApiResponse(object));
                }
            }
        }).start();
    }

    /**
     * Volley JSON request whose body is form-encoded params instead of JSON, with the sid and
     * apikey headers added.
     */
    private class ApiHelperJsonObjectRequest extends JsonObjectRequest {
        Map<String, String> mParams;

        public ApiHelperJsonObjectRequest(int method, String url, Map<String, String> userParams, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // An empty JSON body string is passed to the superclass; getBody below decides what is
            // actually sent.
            super(method, url, "", listener, errorListener);
            mParams = userParams;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // The superclass headers go in first, so apikey and sid replace any headers with the
            // same names.
            headers.putAll(super.getHeaders());

            headers.put("apikey", new String(Constant.API_KEY));
            headers.put("sid", App.getInstance().getSessionId());

            // Only header names are logged; the values carry the api key and session id
            XLog.d(TAG, "header params:" + headers.keySet().toString());

            return headers;
        }

        @Override
        public byte[] getBody() {
            // Only a POST with at least one param has a body; every other case returns null,
            // including an empty map.
            if (getMethod() == Request.Method.POST) {
                if (mParams != null && mParams.size() > 0) {
                    return encodeParameters(mParams, getParamsEncoding());
                }
            }
            return null;
        }

        /**
         * Form-encodes each entry as key=value&. Example: {a=x y} gives "a=x+y&", and the trailing
         * & is kept.
         */
        private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
                return encodedParams.toString().getBytes(paramsEncoding);
            } catch (UnsupportedEncodingException uee) {
                // Wraps the checked exception; the encoding comes from getParamsEncoding, which is
                // UTF-8 unless overridden.
                throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
            }
        }

        @Override
        public String getBodyContentType() {
            // Returns null in place of the JSON content type that JsonRequest would report for the
            // body.
            return null;
        }
    }

    /**
     * Uploads one file synchronously, blocking the calling thread, and returns a status word. It
     * returns "true" when the server answers 200, "outofmemoryerror" when writing a chunk runs out
     * of memory, and "error" otherwise. The body lists the params first and then the file. params
     * must be non-null. The reply body is read and logged but not returned.
     */
    public String sendFileToServer(String filename, String url, HashMap<String, String> params){
        String response = "error";
        Log.e("Image filename", filename);
        Log.e("url", url);

        // Used only to format the server's Date header for the log below.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");

        try {

            FileInputStream fileInputStream = new FileInputStream(new File(filename));
            URL urlConnect = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlConnect.openConnection();

            // Allow Inputs
            connection.setDoInput(true);

            // Allow Outputs
            connection.setDoOutput(true);

            // Don't use a cached copy.
            connection.setUseCaches(false);

            // Streams the body in 1024-byte chunks instead of buffering it to learn its length.
            connection.setChunkedStreamingMode(1024);

            // Use a post method.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Fixed boundary string; the Content-Type header and every part marker below must use
            // this same value.
            String boundary = "*****";
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);

            connection.setRequestProperty("sid", App.getInstance().getSessionId());
            connection.setRequestProperty("apikey", new String(Constant.API_KEY));

            DataOutputStream dataOutputStream = new DataOutputStream(
                    connection.getOutputStream());

            // params must be non-null, because getPostParamString reads its size. Each param is a
            // part of its own, and the file's part opens with the boundary too.
            dataOutputStream.write(getPostParamString(params, boundary).getBytes("UTF-8"));
            // The file part's header names the field "file" and sends filename exactly as given,
            // path included; no Content-Type line follows it.
            dataOutputStream.writeBytes("--" + boundary + "\r\n");

            String connStr = "Content-Disposition: form-data; name=\"file\";filename=\""
                    + filename + "\"" + "\r\n";
            Log.i("Connstr", connStr);

            dataOutputStream.writeBytes(connStr);
            dataOutputStream.writeBytes("\r\n");

            // Chunks are sized by available() and capped at 1024 bytes. Example: a 2500-byte file
            // reads 1024, 1024, then 452. After that available() is 0, the read of 0 bytes returns
            // 0, and the loop stops.
            int bytesAvailable = fileInputStream.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);

            byte[] buffer = new byte[bufferSize];

            // Read file
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            Log.e("Image length", bytesAvailable + "");
            try {
                while (bytesRead > 0) {
                    try {
                        dataOutputStream.write(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        response = "outofmemoryerror";
                        return response;
                    }
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream
                            .read(buffer, 0, bufferSize);

                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
                return response;
            }
            // CRLF after the file bytes, before the closing marker.
            dataOutputStream.writeBytes("\r\n");
            // The closing boundary, with its trailing --, ends the multipart body.
            dataOutputStream.writeBytes("--" + boundary + "--" + "\r\n");

            // Responses from the server (code and message)
            int serverResponseCode = connection.getResponseCode();
            String serverResponseMessage = connection.getResponseMessage();

            Log.i("Server Response Code ", "" + serverResponseCode);
            Log.i("Server Response Message", serverResponseMessage);

            // Set before the remaining steps, so a later exception, caught below, still returns
            // "true".
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                response = "true";
            }

            String CDate = null;
            // getDate gives the Date header in milliseconds, or 0 when the header is absent, which
            // formats as the epoch.
            Date serverTime = new Date(connection.getDate());
            try {
                CDate = df.format(serverTime);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Date Exception", e.getMessage() + " Parse Exception");
            }
            Log.i("Server Response Time", CDate + "");

            // Builds a server-side name from the date and the file's extension, used only for
            // logging. A filename with no dot makes substring throw, and the outer catch then
            // keeps the status already set.
            filename = CDate
                    + filename.substring(filename.lastIndexOf("."), filename.length());

            Log.i("File Name in Server : ", filename);

            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();

            // Retrieve the response from server
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Reply lines are joined without separators and only logged.
            StringBuilder responseOut = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                responseOut.append(line);
            }

            Log.d("StringBuilder", responseOut.toString());

        } catch (Exception ex) {
            Log.e("Send file Exception", ex.getMessage() + "");
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Writes params as multipart form parts, each opened by the boundary, in HashMap order and
     * with no escaping. Example: {a=1} gives "--B\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\n1\r\n" for boundary B.
     */
    private static String getPostParamString(HashMap<String, String> params, String boundary) {
        // No params gives an empty string, so the body starts with the file part's boundary.
        if (params.size() == 0)
            return "";

        StringBuffer buf = new StringBuffer();
        Iterator<String> keys     = params.keySet().iterator();

        while (keys.hasNext()) {
            buf.append("--").append(boundary).append("\r\n");
            String key = keys.next();
            buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                    .append( params.get(key) ).append("\r\n");
        }
        return buf.toString();
    }
}
