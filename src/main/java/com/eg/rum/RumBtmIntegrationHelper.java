/*
 * Attaches a tracing identifier to a servlet-style request and response through reflection alone,
 * so no request, response or cookie type is linked at compile time. setIntegrationCookie builds a
 * value from the guid, duration, component id and a hash of the session ID and URL. It adds a
 * Server-Timing header, then sends that value either as an EGRUM_BTM response header for Ajax
 * calls or, otherwise, as a fresh EGRUM_BTM cookie. The cookie is of the class named by
 * headerClassStr, and any existing EGRUM_BTM cookie on the request is expired first. The
 * reflective steps each catch their own exceptions and log a warning, so one failing does not stop
 * the steps after it.
 */
package com.eg.rum;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class RumBtmIntegrationHelper {
	
	public static void setIntegrationCookie(Object inresponse, Object inrequest, String guid, String duration, String path, boolean isAjax, String sessionID, String url, String cookieValuePattern, String headerClassStr) {
				String sessionIDTmp = sessionID;
				// Splices cookieValuePattern in after the seventh character, e.g. "ABCDEFGHIJ"
				// with "xy" becomes "ABCDEFGxyHIJ"; null, "-" and IDs of seven characters or fewer
				// are left unchanged.
				if (sessionIDTmp!=null && sessionIDTmp.length() > 7 && !sessionIDTmp.equals("-"))
				{	
					sessionID = sessionIDTmp.substring(0, 7) + cookieValuePattern + sessionIDTmp.substring(7);
				}
				else if(!"-".equalsIgnoreCase(sessionIDTmp))
				{
					//It should not happen as we have added condition upto where this method is called
					com.eg.btm.Log.logger.info("[RumBtmIntegrationHelper - setIntegrationCookie] SessionID length should be greater than 7. SesssionID: {} ",sessionIDTmp);
				}
			
				
				// The hash input is the session ID, spliced as above, joined to the URL with
				// "#|#".
				String hashedUrl = com.eg.agent.trace.utils.TraceHashUtils.hash(sessionID+ "#|#" + url);
				String btmInstanceId = com.eg.btm.PropsManager.getComponentGuid();
				// Field order is guid, duration, component id, hash, each separated by "||".
				String tmpValue = guid + "||" + duration +"||"+btmInstanceId+"||"+hashedUrl;
				// Read before any cookie is changed; only the non-Ajax branch uses it, to decide
				// whether to expire an old cookie.
				String reqCookie = getRequestHeaderValue(inrequest,"cookie");
				
				try {
					// The Server-Timing header is skipped when duration is "-".
					if (inresponse != null && !duration.equals("-")) {
					Method addHeaderMethod = inresponse.getClass().getMethod("addHeader", String.class, String.class);
					if (addHeaderMethod != null) {
						addHeaderMethod.setAccessible(true);
						// For guid g1 and duration 12 the header value is
						// eg-btm-guid;desc="g1";dur=12.
						addHeaderMethod.invoke(inresponse, new String("Server-Timing"), new String("eg-btm-guid;desc=\""+guid+"\";dur="+duration));
					}
					}
		            
				} catch (Exception e) {
					com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ",
							e);
				}
					//If called from Ajax request, pass the value as a response header
					if(isAjax) {
					try {
							if (inresponse != null) {
								Method setHeaderMethod = inresponse.getClass().getMethod("setHeader", String.class, String.class);
								if (setHeaderMethod != null) {
									setHeaderMethod.setAccessible(true);
									// Ajax responses carry the value in a header rather than a
									// cookie.
									setHeaderMethod.invoke(inresponse, new String("EGRUM_BTM"), new String(tmpValue));
								}
								
							}
					} catch (Exception e) {
						com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ",
								e);
					}
					}
					else
					{
					//If there is EGRUM_BTM cookie in Request Header
						if (reqCookie != null && reqCookie.indexOf("EGRUM_BTM") > -1) {
							//Expire EGRUM_BTM Cookie 
							expireCookie(inrequest,inresponse, 0, "EGRUM_BTM", headerClassStr);
						}
					
						
						try {
							//Invoke to set Cookie Value
							Class<?> clsCookie = inresponse.getClass().getClassLoader().loadClass(headerClassStr);
			                Constructor<?> cons1 = clsCookie.getConstructor(String.class, String.class);
							Object instance = cons1.newInstance(new String("EGRUM_BTM"), new String(tmpValue));
							
							//Invoke to set Cookie Path
							Method setPathMethod = clsCookie.getMethod("setPath", String.class);
							if (setPathMethod != null) {
								setPathMethod.setAccessible(true);
								setPathMethod.invoke(instance, path);
							}
							//Invoke to set Cookie Max Age
							Method setMaxAgeMethod = clsCookie.getMethod("setMaxAge", int.class);
							if (setMaxAgeMethod != null) {
								setMaxAgeMethod.setAccessible(true);
								// Gives the new cookie a max age of 30.
								setMaxAgeMethod.invoke(instance, 30);
							}
							//Invoke to Add Cookie to Response
							if (inresponse != null) {
								// addCookie is looked up with the loaded cookie class as its exact
								// parameter type.
								Method addCookieMethod = inresponse.getClass().getMethod("addCookie", clsCookie);
								if (addCookieMethod != null) {
									addCookieMethod.setAccessible(true);
									addCookieMethod.invoke(inresponse, instance);
								}
							}
			                
						}catch(Exception e){
							com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Base/IFrame request cookieInfo {} ",
									e);
						   }
					
					}
	}
	
	
	/**
	 * Calls getHeader reflectively; returns null when the request is null, the header is absent or
	 * any reflective call fails, in which case the failure is logged.
	 */
	private static String getRequestHeaderValue(Object inrequest, String value) {
		String hdrvalue = null;
		try {
			if (inrequest != null) {
				Method getHeaderMethod = inrequest.getClass().getMethod("getHeader", String.class);
				if (getHeaderMethod != null) {
					getHeaderMethod.setAccessible(true);
					Object returnval = getHeaderMethod.invoke(inrequest, value);
					if (returnval != null) {
						hdrvalue = (String) returnval;
					}
		} }	} catch (Exception e) {
				com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - getRequestHeaderValue] Exception while getting request header values {} ",
						e);
			}
			return hdrvalue;
	}
	
	
	/**
	 * Expires every request cookie whose name matches value, ignoring case, by clearing its value,
	 * setting the given age and adding it back to the response.
	 */
	private static void expireCookie(Object inrequest, Object inresponse, int age, String value, String headerClassStr) {
		try {
	//Get the Request Cookies, loop and expire the ones whose name matches value, then add them to the response
	Object cookies = null;
	if (inrequest == null || inresponse == null) {
			return;
	}
	Method getCookiesMethod = inrequest.getClass().getMethod("getCookies");
	if (getCookiesMethod != null) {
		getCookiesMethod.setAccessible(true);
		cookies = (Object) getCookiesMethod.invoke(inrequest, com.eg.agent.trace.utils.TraceUtils.NO_ARGS);
		// No cookies on the request means nothing to expire.
		if (cookies == null) {
			return;
		}
			//Loop through all the Request Cookies
		Object[]  cookieArr = (Object[]) cookies;
		for (int q = 0; q < cookieArr.length; ++q) {
			Object cookie = cookieArr[q];
			
			Class<?> cookieCls = cookie.getClass();
			
			Method getNameMethod = cookieCls.getMethod("getName");
			if (getNameMethod != null) {
				getNameMethod.setAccessible(true);
				//Verify the cookie name
				String name = (String) getNameMethod.invoke(cookie, com.eg.agent.trace.utils.TraceUtils.NO_ARGS);
				if (!name.equalsIgnoreCase(value)) {
					continue;
				}
			} else {
				continue;
			}
			
			Class<?> nextCookieCls = null;
			// Setters and addCookie are looked up on the class named headerClassStr, so subclasses
			// are resolved to that ancestor first.
			if (cookieCls.getName().equals(headerClassStr)) {
				nextCookieCls = cookieCls;
			} else {
				//Walk up the class hierarchy looking for headerClassStr
				try {
					String Name = cookieCls.getName();
					nextCookieCls = cookieCls;
					int maxDepth = 15;
					int currentDepth = 0;
					String nextClassName = "";
					// Checks at most 16 ancestors (depth 0 to 15); if the chain reaches Object
					// first, getSuperclass returns null, the exception is logged and the method
					// returns without looking at later cookies.
					while (currentDepth <= maxDepth) {
						Class<?> superCls = nextCookieCls.getSuperclass();
						nextClassName = superCls.getName();
						if (nextClassName.equals(headerClassStr)) {
							nextCookieCls = superCls;
							break;
						}
						nextCookieCls = nextCookieCls.getSuperclass();
						++currentDepth;
					}
				} catch (Exception e) {
					com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - expireCookie] Exception while finding cookie class name {}",
							e);
					return;
				}
			}
			
			Method setValueMethod = nextCookieCls.getMethod("setValue",
					String.class);
			if (setValueMethod != null) {
				setValueMethod.setAccessible(true);
				// Clears the value before setting the age, on the same object taken from the
				// request.
				setValueMethod.invoke(cookie, (String) null);
				Method setMaxAgeMethod = nextCookieCls.getMethod(
						"setMaxAge", int.class);
				if (setMaxAgeMethod != null) {
					setMaxAgeMethod.setAccessible(true);
					setMaxAgeMethod.invoke(cookie, age);

					Method addCookieMethod = inresponse.getClass().getMethod(
							"addCookie", nextCookieCls);

					if (addCookieMethod != null) {
						addCookieMethod.setAccessible(true);
						// The changed request cookie itself is what gets added to the response.
						addCookieMethod.invoke(inresponse, cookie);
					}
				}
			}
		}
	}
	} catch (Exception e) {
		com.eg.btm.Log.logger.warn("[RumBtmIntegrationHelper - expireCookie] Exception while setting cookie Max age {}",
				e);
	}
}
}
