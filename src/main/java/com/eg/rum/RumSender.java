package com.eg.rum;

/**
 * Hands the BTM details of a request to RUM through the integration cookie.
 */
public final class RumSender
{
	private RumSender()
	{
	}

	/**
	 * @param response      the ServletResponse
	 * @param request       the ServletRequest
	 * @param guid          the request GUID
	 * @param responseTime  the response time in ms, or "-" at the start of the request
	 * @param url           the request URL
	 * @param isAjax        whether the request is an AJAX call
	 * @param sessionId     the session id
	 * @param userName      the user name (IC measure), "-" when unknown
	 * @param sessionSuffix the token inserted into the session id
	 * @param cookieClass   the Cookie class of the servlet API in use
	 */
	public static void send(Object response, Object request, String guid, String responseTime, String url, boolean isAjax,
			String sessionId, String userName, String sessionSuffix, String cookieClass)
	{
		RumBtmIntegrationHelper.setIntegrationCookie(response, request, guid, responseTime, url, isAjax, sessionId, userName,
				sessionSuffix, cookieClass);
	}
}
