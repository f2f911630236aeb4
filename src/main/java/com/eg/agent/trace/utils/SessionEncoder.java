package com.eg.agent.trace.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the session data ("sessionId#|#userName") that BTM hands to RUM in the injected
 * script and in the integration cookie. The eG side decodes it: Base64 of the UTF-8 bytes.
 */
public final class SessionEncoder
{
	private SessionEncoder()
	{
	}

	public static String encode(String data)
	{
		if (data == null)
			return null;
		return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}
}
