/*
 * Builds an Apache HttpClient for plain HTTP on port 80. The client uses a 20 s connect timeout, a
 * 30 s read timeout, the given protocol version (HTTP/1.1 by default) and the UTF-8 content
 * charset. A SingleClientConnManager backs the client, so it holds one connection at a time. The
 * client and the progress listener are kept in fields.
 */
package vn.fentavio.okara.net;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequest {

	public interface HTTPrequestListener {
		public void downloadProgress(int progress);
	}

	private HTTPrequestListener mHTTPrequestListener = null;

	/**
	 * 20 * 1000 = 20 000 ms allowed for setting up a connection.
	 */
	private final int TIMEOUT_CONNECTION = 20 * 1000;
	/**
	 * 30 000 ms, the longest wait for data once connected (the socket SO_TIMEOUT).
	 */
	private final int TIMEOUT_SOCKET = 30 * 1000;

	private SchemeRegistry mSchemeRegistry;
	private HttpParams mHttpParams;
	private SingleClientConnManager mSCCmgr;
	private HttpClient mHttpClient;

	public HttpRequest(HttpVersion httpVersion) {
		mSchemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, so this client has no scheme entry for https.
		mSchemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		mHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(mHttpParams, TIMEOUT_SOCKET);
		HttpProtocolParams.setVersion(mHttpParams, httpVersion);
		HttpProtocolParams.setContentCharset(mHttpParams, "UTF-8");

		// The manager and the client share the same params, so the timeouts, version and charset
		// apply to both.
		mSCCmgr = new SingleClientConnManager(mHttpParams, mSchemeRegistry);
		mHttpClient = new DefaultHttpClient(mSCCmgr, mHttpParams);

	}

	public HttpRequest() {
		this(HttpVersion.HTTP_1_1);
	}

	public void setHTTPrequestListener(HTTPrequestListener listener) {
		mHTTPrequestListener = listener;
	}

}
