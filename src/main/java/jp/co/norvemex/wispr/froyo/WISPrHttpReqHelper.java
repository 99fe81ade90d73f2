/*
 * Sends the HTTP GET and form POST requests of a WISPr hotspot login and works out from the
 * replies whether the device is already authenticated. performGet and performPostAfterIcs both go
 * through sendRequest, which opens each connection via getHttpConnection, follows up to five
 * 301/302 redirects itself, logs every exchange, and passes each hop's status and Location to
 * connectionAuthentication. That method sets the shared m_Authenticated and m_LocationExist flags,
 * which callers read afterwards through isAuthenticated. A POST stores its body and length in
 * instance fields before sendRequest reads them. Non-commercial builds can relax TLS validation
 * through marker files in the log directory.
 */
package jp.co.norvemex.wispr.froyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.norvemex.wispr.froyo.net.WISPrSocketFactory;

public class WISPrHttpReqHelper {
	public static final String			TAG						= "==WISPrHttpReqHelper==";

	public static final String			SETKEY_NAME				= "UserName";
	public static final String			SETKEY_PAS				= "Password";

	public static final String			SETKEY_VERSION			= "Version";
	public static final String			SETKEY_DATE				= "Date";

	protected static final String		VERSION_NAME_V1			= "1.7.0";

	/**
	 * Retries after the first try: performGet makes at most RETRY_COUNT + 1 = 3 sendRequest calls.
	 */
	private static final int			RETRY_COUNT				= 2;
	/**
	 * Milliseconds, applied separately as the connect timeout and the read timeout of every
	 * connection, redirect hops included.
	 */
	private static final int			TIMEOUT					= 3000;

	private static final int			RESPONSE_ERROR_CODE		= -1;

	protected static final String		CONNECTION				= "Connection";
	private static final String			HTTP_GET				= "GET";
	private static final String			HTTP_POST				= "POST";
	protected static final String		CONTENT_TYPE			= "application/x-www-form-urlencoded";

	protected static final String		HEADER_NAME_LOCATION	= "Location";
	protected static final String		HEADER_NAME_DATE		= "Date";
	protected static final String		HEADER_NAME_CONNECTION	= "Connection";
	protected static final String		HEADER_NAME_USER_AGENT	= "User-Agent";
	protected static final String		HEADER_NAME_CONTENT_TYPE	= "Content-Type";
	protected static final String		HEADER_NAME_CONTENT_LENGTH	= "Content-Length";

	protected static final String		USER_AGENT_V2			= "WSP_CLNT2/{MODEL}/{APPVER} ;SoftBank/1.0";
	protected static final String		USER_AGENT				= "WSP_CLNT/{MODEL}/{APPVER} ;SoftBank/1.0";
	protected static final String		USER_AGENT_INFO			= "WSP_CLNT2/{MODEL}/{APPVER}/v ;SoftBank/1.0";

	/**
	 * Matches separators, whitespace, control characters and \x7F-\xFF; getUserAgent replaces each
	 * match with "_" so the model and version fit in the User-Agent tokens. Dots are kept, so
	 * "1.8.0" stays unchanged.
	 */
	protected static final String		USER_AGENT_REGEX_INVALID_CHARS	= "[\\(\\)<>@,;:\\\\\"/\\[\\]?=\\{\\}\\s\\x00-\\x1F\\x7F-\\xFF]";
	protected static final String		USER_AGENT_REGEX_MODEL			= "\\{MODEL\\}";
	protected static final String		USER_AGENT_REGEX_VERSION		= "\\{APPVER\\}";

	protected static final String		VALIDATION_SKIP_FILENAME			= "skip_validation.txt";
	protected static final String		CHECK_DOMAIN_FILENAME			= "check_domain.txt";
	
	
	public static final String			MATCH_NUMBER			= "^[0-9]+$";

	private String						m_ContentType			= "";
	private String						m_AppVer				= "";
	/**
	 * Reset only by performGet and set to true only by connectionAuthentication, so after a POST
	 * it can still hold the result of an earlier GET.
	 */
	private boolean						m_Authenticated			= false;

	/**
	 * Written by performPostAfterIcs and read by sendRequest and outRequestLog, so it must be set
	 * before a POST is sent.
	 */
	String								m_ContentLength			= null;
	String								m_PostParamater			= null;
	/**
	 * Stays true from the first response that carries a Location until the next performGet, so a
	 * 302 earlier in a redirect chain stops a later 200 from counting as authenticated.
	 */
	private boolean						m_LocationExist			= false;

	private Context						m_Context				= null;

	public static boolean				m_RetryNow				= false;

	public boolean isAuthenticated() {
		return m_Authenticated;
	}

	public String getProContentType() {
		return m_ContentType;
	}

	public String getProAppVer() {
		return m_AppVer;
	}

	public WISPrHttpReqHelper(Context a_Context) {
		m_Context = a_Context;
	}

	/**
	 * Retries sendRequest until a response body is non-null, stopping after the third call. For
	 * example, with null bodies at counts 1 and 2, the third call raises the count to 3 >
	 * RETRY_COUNT and returns whatever that call produced, null body or not. Either SSL exception
	 * ends the loop at once with a reset info.
	 */
	protected WISPrHttpReqInfo performGet(String a_URI) throws UnsupportedEncodingException {
		WISPrLog.inPub(TAG, "performGet");
		String result = null;
		WISPrHttpReqInfo info = new WISPrHttpReqInfo();
		WISPrLog.i(TAG, "performGet locationExist set false");
		WISPrLog.i(TAG, "performGet authenticated set false");
		m_LocationExist = false;
		m_Authenticated = false;
		int retryCount = 0;
		while(true) {
			try {
				WISPrLog.i(TAG, "sendRequest AfterICS");
				WISPrLog.i(TAG, "performGet uri is:" + a_URI);

				info = sendRequest(a_URI, HTTP_GET);

				if (info != null) {
					result = info.getResponseBody();
				}
				retryCount++;

				if (retryCount > RETRY_COUNT) {
					WISPrLog.outPub(TAG, "performGet retry over");
					return info;
				} else {
					if (result != null) {
						break;
					}
				}
			} catch (SSLPeerUnverifiedException e) {
				WISPrLog.e(TAG, "performGet SSLPeerUnverifiedException", e);
				info.initialize();
				return info;
			} catch (SSLException e) {
				WISPrLog.e(TAG, "performGet SSLException", e);
				info.initialize();
				return info;
			}
		}
		WISPrLog.outPub(TAG, "performGet");
		
		return info;
	}

	protected WISPrHttpReqInfo performPostAfterIcs(String a_RequestUri, HashMap<String, String> a_Param)
			throws UnsupportedEncodingException {
		WISPrLog.inPub(TAG, "performPostAfterIcs");
		WISPrHttpReqInfo info = new WISPrHttpReqInfo();
		info.setResponseBody("");
		// The whitelist check runs on the raw URI before &amp; is unescaped, and is skipped only
		// when the skip-validation marker file exists in a non-commercial build.
		if (!getValidationDisabled()) {
			if (!isValidLoginURL(a_RequestUri)) {
				WISPrLog.e(TAG, "URL ERROR");
				return info;
			}
		}
		// Turns each &amp; into &: for example, a?x=1&amp;y=2 becomes a?x=1&y=2.
		String uri = checkEscapeUri(a_RequestUri);
		String param = "";
		String key = "";
		String value = "";
		try {
			key = SETKEY_NAME;
			// Builds "UserName=<value>&Password=<value>" in that fixed order. Only the keys are
			// URL-encoded, so the caller must pass values that are already encoded.
			value = getPostRequestParams(key, a_Param.get(key));
			param += (value + "&");

			key = SETKEY_PAS;
			value = getPostRequestParams(key, a_Param.get(key));

			param += value;

		} catch (UnsupportedEncodingException e) {
			WISPrLog.e(TAG, "POST REQUEST ERROR", e);
			return info;
		}

		m_PostParamater = param;
		// Counts chars, while writeBytes sends one byte per char. The two agree only for ASCII
		// bodies, which is what encoded values give.
		m_ContentLength = String.valueOf(m_PostParamater.length());

		try {
			WISPrLog.outPub(TAG, "performPostAfterIcs");
			// SSL failures are only logged here, so the caller gets the empty-body info created
			// above rather than an exception.
			info = sendRequest(uri, HTTP_POST);
		} catch (SSLPeerUnverifiedException e) {
			WISPrLog.e(TAG, "performPost SSLPeerUnverifiedException", e);
		} catch (SSLException e) {
			WISPrLog.e(TAG, "performPost SSLException", e);
		}
		return info;
	}

	/**
	 * Returns "key=value" with just the key encoded as UTF-8. For example, ("Password", "p%40ss")
	 * gives "Password=p%40ss".
	 */
	private String getPostRequestParams(String a_Key, String a_Value) throws UnsupportedEncodingException {
		WISPrLog.inPub(TAG, "getPostRequestParams");
		String query = URLEncoder.encode(a_Key, "utf-8") + "=" + a_Value;
		WISPrLog.outPub(TAG, "getPostRequestParams");
		return query;
	}

	private String checkEscapeUri(String a_BeforeURI) {
		WISPrLog.inPub(TAG, "checkEscapeUri");
		String workUri = a_BeforeURI;
		WISPrLog.i(TAG, "uri is " + workUri);
		String returi = workUri.replace("&amp;", "&");
		WISPrLog.i(TAG, "returi is " + returi);
		WISPrLog.outPub(TAG, "checkEscapeUri");
		return returi;
	}

	/**
	 * Performs one logical request and follows redirects by hand, so every hop is logged and
	 * checked. It returns null only when the preceding-mode route request fails before connecting.
	 * Otherwise it returns an info whose status and body are filled in on success, whose body is
	 * taken from the error stream on HTTP errors, and which is left as newly created on timeouts
	 * and other failures. Unless validation is disabled, SSL failures are rethrown as new
	 * exceptions.
	 */
	private WISPrHttpReqInfo sendRequest(String a_URI, String a_Method) throws UnsupportedEncodingException, SSLPeerUnverifiedException, SSLException {
		WISPrLog.inPri(TAG, "sendRequest");
		WISPrHttpReqInfo info = new WISPrHttpReqInfo();
		HttpURLConnection conn = null;
		URL url = null;
		BufferedReader br = null;
		String responseText = "";
		int sc = 0;
		String location = null;
		// At most five redirects are followed, so a chain makes at most six requests. The sixth
		// 301/302 response is returned as it is.
		int redirectCount = 5;
		String curMethod = a_Method;
		// In PRECEDENCE or HYBRID mode with the login flag set, a route to the target host must be
		// requested before any connection is opened.
		if ((WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE) || (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID)) {
			int precedingAddr = WISPrPrecedingMode.gethostAddress(a_URI);
			if (WISPrPrecedingMode.getLogin()) {
				WISPrLog.outPub(TAG, "sendRequest WISPrPrecedingMode.getLogin() is true");
				if (!WISPrPrecedingMode.requestRouteToHostWrap(precedingAddr)) {
					return null;
				}
			} else {
				WISPrLog.outPub(TAG, "sendRequest WISPrPrecedingMode.getLogin() is false");
			}
		}

		while (true) {
			try {
				// Follow the Location header of the previous redirect response; a relative one is
				// resolved against the URL that answered it
				if ((location != null) && ((sc == HttpURLConnection.HTTP_MOVED_TEMP) || (sc == HttpURLConnection.HTTP_MOVED_PERM))) {
					url = new URL(url, location);
				} else {
					url = new URL(a_URI);
				}
				conn = getHttpConnection(url);
				conn.setReadTimeout(TIMEOUT);
				conn.setConnectTimeout(TIMEOUT);
				conn.setUseCaches(false);

				conn.setRequestProperty(HEADER_NAME_USER_AGENT, getUserAgent());
				conn.setRequestProperty(HEADER_NAME_CONNECTION, CONNECTION);

				conn.setInstanceFollowRedirects(false);

				// Compared by reference: callers must pass the HTTP_GET or HTTP_POST constants.
				// Any other string falls to the else branch and produces an empty body with status
				// 0.
				if (curMethod == HTTP_GET) {
					conn.setRequestMethod(HTTP_GET);
					conn.setDoInput(true);
					conn.setDoOutput(false);
					outRequestLog(conn, url, curMethod);
					WISPrLog.inPub(TAG, "GET or POST通信_CONNECT");
					conn.connect();
					WISPrLog.outPub(TAG, "GET or POST通信_CONNECT");
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				} else if (curMethod == HTTP_POST) {
					conn.setRequestMethod(HTTP_POST);
					conn.setRequestProperty(HEADER_NAME_CONTENT_TYPE, CONTENT_TYPE);
					conn.setRequestProperty(HEADER_NAME_CONTENT_LENGTH, m_ContentLength);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					outRequestLog(conn, url, curMethod);
					WISPrLog.inPub(TAG, "POST通信_CONNECT");
					conn.connect();
					WISPrLog.outPub(TAG, "POST通信_CONNECT");
					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
					dos.writeBytes(m_PostParamater);
					dos.close();
					// A POST reads its status and Location before the input stream. An error
					// status then throws FileNotFoundException or IOException, and the body is
					// read from the error stream instead.
					sc = conn.getResponseCode();
					location = conn.getHeaderField("Location");
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				} else {
					responseText = "";
				}

				if (br != null) {
					String tmp = null;
					StringBuilder sb = new StringBuilder();
					while ((tmp = br.readLine()) != null) {
						sb.append(tmp + "\n");
					}
					responseText = sb.toString();

					br.close();

					// For GET, status and Location are read after the body has been consumed. On a
					// success path both branches end here with sc and location set for this hop.
					sc = conn.getResponseCode();
					location = conn.getHeaderField("Location");
				}
				if (location != null) {
					// Spaces are removed from Location before it is resolved into the next URL.
					location = location.replace(" ", "");
					WISPrLog.i(TAG, "REPLACED LOCATION" + location);
				}

				// May throw when the route to the redirect target cannot be requested. The generic
				// catch below then returns the info without status or body.
				connectionAuthentication(location, sc);
				outResponseLog(conn, responseText);

				// Cleared to null so the finally block does not disconnect the same connection
				// again.
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}

				// Every followed redirect is re-sent as GET, even when the first request was a
				// POST, so the POST body goes only to the first URL.
				if ((redirectCount > 0) && (location != null) && ((sc == HttpURLConnection.HTTP_MOVED_TEMP) || (sc == HttpURLConnection.HTTP_MOVED_PERM))) {
					redirectCount--;
					curMethod = HTTP_GET;
					continue;

				}
				WISPrLog.outPri(TAG, "sendRequest");
				info.setStatusCode(sc);
				info.setResponseBody(responseText);
				return info;

			} catch (FileNotFoundException e) {
				WISPrLog.e(TAG, "FileNotFound", e);
				WISPrLog.outPri(TAG, "sendRequest FileNotFoundException");
				info.setResponseBody(getErrorResponseText(conn));
				return info;
				
			} catch (SocketTimeoutException e) {
				WISPrLog.e(TAG, "Timeout", e);
				WISPrLog.outPri(TAG, "sendRequest SocketTimeoutException");
				return info;
			} catch (UnsupportedEncodingException e) {
				WISPrLog.e(TAG, "ResponseText Error", e);
				WISPrLog.outPri(TAG, "sendRequest UnsupportedEncodingException");
				throw e;
			} catch (SSLPeerUnverifiedException e) {
				if (getValidationDisabled()) {
					WISPrLog.e(TAG, "sendRequest SSLPeerUnverifiedException", e);
				} else {
					WISPrLog.e(TAG, "sendRequest SSLPeerUnverifiedException", e);
					throw new SSLPeerUnverifiedException("SSLPeerUnverifiedException");
				}
				return info;
			} catch (SSLException e) {
				if (getValidationDisabled()) {
					WISPrLog.e(TAG, "sendRequest SSLException", e);
				} else if (getDomainCheckState()) {
					WISPrLog.e(TAG, "sendRequest SSLException", e);
				} else {
					WISPrLog.e(TAG, "sendRequest SSLException", e);
					throw new SSLException("SSLException");
				}
				return info;
			} catch (IOException e) {
				WISPrLog.e(TAG, "ConnectFailedException", e);
				info.setResponseBody(getErrorResponseText(conn));
				return info;
			} catch (Exception e) {
				WISPrLog.e(TAG, "sendRequest Exception", e);
				WISPrLog.outPri(TAG, "sendRequest Exception");
				return info;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						WISPrLog.e(TAG, "BufferedReaderCannotClose", e);
						WISPrLog.outPri(TAG, "sendRequest BufferedReaderCannotCloseException");
					}
				}
				WISPrLog.i(TAG, "sendRequest Close Resources");
			}
		}
	}

	private void outRequestLog(HttpURLConnection conn, URL url, String a_Method) {
		WISPrLog.inPri(TAG, "outRequestLog");
		StringBuilder sb = new StringBuilder();
		sb.append("------------------------------------------" + "\n");
		String essid = WISPrScan.getSSIDWrap(m_Context);
		WISPrLog.i(TAG, "------------------------------------------");
		WISPrLog.i(TAG, WISPrLog.getDay() + " REQUEST MESSAGE");
		WISPrLog.i(TAG, "ESSID : " + essid);
		WISPrLog.i(TAG, "------------------------------------------");
		WISPrLog.i(TAG, conn.getRequestMethod() + " " + url.toString() + " " + url.getProtocol());
		sb.append(WISPrLog.getDay() + " REQUEST MESSAGE");
		sb.append("\nESSID : " + essid);
		sb.append("\n------------------------------------------" + "\n");
		sb.append("\n");
		sb.append(conn.getRequestMethod() + " " + url.toString() + " " + url.getProtocol() + "\n");
		WISPrLog.i(TAG, "Host : " + url.getHost());
		sb.append("Host : " + url.getHost() + "\n");
		WISPrLog.i(TAG, "Connection : " + conn.getRequestProperty(CONNECTION));
		sb.append("Connection : " + conn.getRequestProperty(CONNECTION) + "\n");
		WISPrLog.i(TAG, "User-Agent : " + conn.getRequestProperty("User-Agent"));
		sb.append("User-Agent : " + conn.getRequestProperty("User-Agent") + "\n");
		if (a_Method == HTTP_POST) {
			WISPrLog.i(TAG, "Content-Length : " + conn.getRequestProperty("Content-Length"));
			sb.append("Content-Length : " + conn.getRequestProperty("Content-Length") + "\n");
			WISPrLog.i(TAG, "Content-Type : " + conn.getRequestProperty("Content-Type"));
			sb.append("Content-Type : " + conn.getRequestProperty("Content-Type") + "\n");
			WISPrLog.i(TAG, maskPostParam(m_PostParamater));
			sb.append("\n");
			sb.append("\n" + maskPostParam(m_PostParamater) + "\n");
		}
		WISPrLog.write(sb.toString());
		WISPrLog.outPri(TAG, "outRequestLog");
	}

	// Hides the password value of the POST parameters in log output
	private String maskPostParam(String a_Param) {
		if (a_Param == null) {
			return null;
		}
		// For example, "UserName=u&Password=secret" is logged as "UserName=u&Password=****". The
		// match stops at the next &.
		return a_Param.replaceAll("(" + SETKEY_PAS + "=)[^&]*", "$1****");
	}

	/**
	 * Applies the authentication rules for one response: a 301 always counts as authenticated, and
	 * a 200 counts only if no Location has been seen since performGet reset the flag. For example,
	 * 302 followed by 200 leaves m_Authenticated false, while a plain 200 sets it true. In
	 * preceding mode each Location host also needs a route request.
	 */
	private void connectionAuthentication(String location, int sc) throws Exception {

		WISPrLog.inPri(TAG, "connectionAuthentication");
		if (location != null) {
			if ((WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.PRECEDENCE)
					|| (WISPrPolicyParameter.getWfsMode() == WISPrPolicyParameter.WFS_MODE.HYBRID)) {
				if (WISPrPrecedingMode.getLogin()) {
					WISPrLog.outPub(TAG, "sendRequest WISPrPrecedingMode.getLogin() is true");
					if (!WISPrPrecedingMode.requestRouteToHostWrap(WISPrPrecedingMode.gethostAddress(location))) {
						throw new Exception("requestRouteToHost() err");
					}
				} else {
					WISPrLog.outPub(TAG, "sendRequest WISPrPrecedingMode.getLogin() is false");
				}
			}
			m_LocationExist = true;
		} else {
			WISPrLog.i(TAG, "HEADER_NAME_LOCATION = null");
		}
		WISPrLog.i(TAG, "Status Code = " + sc);
		if (sc == HttpURLConnection.HTTP_MOVED_PERM) {
			WISPrLog.i(TAG, "Already Authenticated");
			m_Authenticated = true;
		} else {
			if (sc == HttpURLConnection.HTTP_OK) {
				WISPrLog.i(TAG, "status sc_ok");
				if (!m_LocationExist) {
					WISPrLog.i(TAG, "no location");
					m_Authenticated = true;
				} else {
					WISPrLog.i(TAG, "location exist");
				}
			}
		}
		WISPrLog.outPri(TAG, "connectionAuthentication");
	}

	private void outResponseLog(HttpURLConnection conn, String a_Text) {
		WISPrLog.inPri(TAG, "outResponseLog");
		StringBuilder sb = new StringBuilder();
		sb.append("------------------------------------------" + "\n");
		String essid = WISPrScan.getSSIDWrap(m_Context);
		WISPrLog.i(TAG, "------------------------------------------");
		WISPrLog.i(TAG, WISPrLog.getDay() + " RESPONSE MESSAGE");
		WISPrLog.i(TAG, "ESSID : " + essid);
		WISPrLog.i(TAG, "------------------------------------------");
		sb.append(WISPrLog.getDay() + " RESPONSE MESSAGE");
		sb.append("\nESSID : " + essid);
		sb.append("\n------------------------------------------" + "\n");
		sb.append("\n");
		Map<String, List<String>> headerFields = conn.getHeaderFields();
		if (headerFields != null) {
			for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
				// The entry with a null key carries the status line and is logged without a "name
				// : " prefix.
				if (entry.getKey() == null) {
					WISPrLog.i(TAG, String.valueOf(conn.getHeaderField(entry.getKey())));
					sb.append(String.valueOf(conn.getHeaderField(entry.getKey()) + "\n"));
				} else {
					WISPrLog.i(TAG, entry.getKey() + " : " + conn.getHeaderField(entry.getKey()));
					sb.append(entry.getKey() + " : " + conn.getHeaderField(entry.getKey()) + "\n");
				}
			}
		}

		WISPrLog.i(TAG, a_Text);
		sb.append(a_Text + "\n\n");
		WISPrLog.write(sb.toString());
		WISPrLog.outPri(TAG, "outResponseLog");
	}

	/**
	 * Returns an unconnected connection: HttpsURLConnection with a WISPrSocketFactory socket
	 * factory for https, and a plain HttpURLConnection otherwise.
	 */
	private HttpURLConnection getHttpConnection(URL url) throws Exception {
		HttpURLConnection conn = null;
		WISPrLog.inPub(TAG, "getHttpConnection");

		if ("https".equals(url.getProtocol())) {
			// Only in non-commercial test-server builds: installs a trust manager that accepts
			// every certificate and a hostname verifier that returns true for every host.
			if ((!BuildType.IS_COMMERCIAL) && (BuildType.IS_TESTSERVER)) {
				WISPrLog.i(TAG, "getHttpConnectionThrough https");
				TrustManager[] tMgr = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
						WISPrLog.i(TAG, "checkClientTrusted");
					}

					public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
						WISPrLog.i(TAG, "checkServerTrusted");
					}

					public X509Certificate[] getAcceptedIssuers() {
						WISPrLog.i(TAG, "getAcceptedIssuers");
						return null;
					}
				} };
				HostnameVerifier hv = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						WISPrLog.i(TAG, "verify hostname = " + hostname);
						return true;
					}
				};
				// setDefaultHostnameVerifier is static, so it affects every HttpsURLConnection
				// created later in the process, not just this one.
				HttpsURLConnection.setDefaultHostnameVerifier(hv);
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setSSLSocketFactory(
						WISPrSocketFactory.getSocketFactory(null, tMgr, null));
			} else {
				WISPrLog.i(TAG, "getHttpConnection https");
				conn = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) conn).setSSLSocketFactory(
						WISPrSocketFactory.getSocketFactory(null, null, null));
			}
		} else {
			WISPrLog.i(TAG, "getHttpConnectionThrough http");
			conn = (HttpURLConnection) url.openConnection();
		}
		WISPrLog.outPub(TAG, "getHttpConnection");
		return conn;
	}
	
	/**
	 * Reads the error stream of a failed connection and logs it as a response. It returns null
	 * when the connection is null, when there is no error stream, when the body is empty, or when
	 * reading fails.
	 */
	private String getErrorResponseText(HttpURLConnection a_Conn) {
		String errorResponseText = null;
		if (a_Conn != null) {
			BufferedReader br = null;
            try {
				InputStream is = a_Conn.getErrorStream();
				if (is != null) {
					br = new BufferedReader(new InputStreamReader(is));

                    StringBuilder sb = new StringBuilder();
                    String tmp;

                    while ((tmp = br.readLine()) != null) {
                        sb.append(tmp + "\n");
                    }

                    if (sb.length() > 0) {
                        errorResponseText = sb.toString();
                    }
                    
					br.close();
				}

				outResponseLog(a_Conn, errorResponseText);

            } catch (IOException ioex) {
            	WISPrLog.e(TAG, "FileNotFound IOException", ioex);
            	errorResponseText = null;
			} finally {
            	if (br != null) {
    				try {
    					br.close();
    				} catch (IOException e) {
    					WISPrLog.e(TAG, "FileNotFound IOException Close Error", e);
    				}
    			}
            }
		}
		return errorResponseText;
	}

	/**
	 * Fills the {MODEL} and {APPVER} placeholders of one template. USER_AGENT_INFO is used when
	 * the profile preference DISP_INFO is 0; otherwise USER_AGENT_V2 is used when the version
	 * sorts above "1.7.0", and USER_AGENT in all other cases. For example, model "SH 01" and
	 * version "1.6.0" give "WSP_CLNT/SH_01/1.6.0 ;SoftBank/1.0".
	 */
	public String getUserAgent() {
		String ua = USER_AGENT;

		String model = Build.MODEL.replaceAll(USER_AGENT_REGEX_INVALID_CHARS, "_");
		String version = "";
		try {
			version = WISPrUtility.getPackageInfo(m_Context, m_Context.getPackageName(), PackageManager.GET_META_DATA).versionName
					.replaceAll(USER_AGENT_REGEX_INVALID_CHARS, "_");
			SharedPreferences pref = m_Context.getSharedPreferences("profile", Context.MODE_PRIVATE);
			// The default of 99 means a missing preference never selects the info template.
			if (pref.getInt("DISP_INFO",99) == 0) {
				ua = USER_AGENT_INFO;
			} else if (version.compareTo(VERSION_NAME_V1) > 0) {
				ua = USER_AGENT_V2;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ua = ua.replaceAll(USER_AGENT_REGEX_MODEL, model);
		ua = ua.replaceAll(USER_AGENT_REGEX_VERSION, version);

		WISPrLog.d(TAG, "User-Agent : " + ua);

		return ua;
	}
	
	/**
	 * Accepts a URL only if its lower-cased scheme is in LoginURL.SCHEME and its host equals a
	 * listed domain or is a subdomain of one. A malformed URL returns false.
	 */
	public boolean isValidLoginURL(String a_URLString) {
		boolean isValid = false;
		try {
			URL url = new URL(a_URLString);
			boolean isValidScheme = false;
			for (String scheme : WISPrConst.LoginURL.SCHEME) {
				if (scheme.equals(url.getProtocol().toLowerCase())) {
					isValidScheme = true;
					break;
				}
			}
			
			boolean isValidDomain = false;
			for (String domain : WISPrConst.LoginURL.DOMAIN) {
				String host = url.getHost().toLowerCase();
				// The "." prefix means host "login.example.com" matches domain "example.com",
				// while "badexample.com" does not.
				if (host.equals(domain) || host.endsWith("." + domain)) {
					isValidDomain = true;
					break;
				}
			}
			isValid = isValidScheme && isValidDomain;
		} catch (MalformedURLException e) {
		}
		return isValid;
	}
	
	/**
	 * Always false in commercial builds. Otherwise it is true when skip_validation.txt exists in
	 * the log directory. The name is appended directly, so the directory name must end with a
	 * separator.
	 */
	private boolean getValidationDisabled() {
		if(BuildType.IS_COMMERCIAL) {
			return false;
		}
    	
    	String outLogDir = WISPrLog.getOutLogDirName();

		try {
			File skipValidationTxt = new File(outLogDir + VALIDATION_SKIP_FILENAME);
			if (skipValidationTxt.exists()) {
				WISPrLog.i(TAG, "getValidationDisabled text");
				return true;
			}
		} catch (Exception e) {
			WISPrLog.e(TAG, "getValidationDisabled", e);
		}
		return false;
	}
	
	/**
	 * Same marker-file test as getValidationDisabled, using check_domain.txt. sendRequest consults
	 * it only to decide whether to rethrow an SSLException.
	 */
	private boolean getDomainCheckState() {
		if(BuildType.IS_COMMERCIAL) {
			return false;
		}
    	
    	String outLogDir = WISPrLog.getOutLogDirName();

		try {
			File checkDomainTxt = new File(outLogDir + CHECK_DOMAIN_FILENAME);
			if (checkDomainTxt.exists()) {
				WISPrLog.i(TAG, "getDomainCheckState text");
				return true;
			}
		} catch (Exception e) {
			WISPrLog.e(TAG, "getDomainCheckState", e);
		}
		return false;
	}
}
