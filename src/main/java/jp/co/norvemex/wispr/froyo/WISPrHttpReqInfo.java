/*
 * Holds the status code and response body of one HTTP request. The constructor and initialize()
 * reset both fields, so one instance can be reused across requests.
 */
package jp.co.norvemex.wispr.froyo;

// ====================================================
// HTTP request の HTTPINFO・構造体
public class WISPrHttpReqInfo
{

	/**
	 * 0 is not an HTTP status, so a code still equal to it was never set.
	 */
	public		static final	int					INITIAL_CODE			= 0;			// initial value

				private			int					m_StatusCode		= INITIAL_CODE;			// http status code(200/302)
				private			String				m_ResponseBody		= null;

	// コンストラクタ
	public WISPrHttpReqInfo()
	{
		initialize();
	}
	public void initialize()
	{
		m_ResponseBody		= null;
		m_StatusCode		= INITIAL_CODE;
	}

	// アクセッサ //////////////////////////////////////////////////////////////
	public int getStatusCode( ) {
		return m_StatusCode;
	}
	public void setStatusCode(int statusCode) {
		m_StatusCode = statusCode;
	}
	public String getResponseBody() {
		return m_ResponseBody;
	}
	public void setResponseBody(String responseBody) {
		m_ResponseBody = responseBody;
	}
}
