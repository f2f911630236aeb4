package com.eg.agent.trace.utils;

import com.eg.btm.MonitorContext;
import com.eg.btm.RumConfig;
import com.eg.btm.ToggleHolder;

import java.util.Locale;

/**
 * Looks at the text a request writes to its response until it knows whether the page has an
 * HTML start tag (&lt;!doctype, &lt;html or &lt;body), which the RUM script injection needs
 * (MethodEventProcessor.injectRumScript). Capture stops (the output block is enabled) once that
 * is known, and at once when RUM injection is off.
 */
public final class OutputCapture
{
	/** Text scanned without finding a tag after which the page is taken as having none. */
	private static final int MAX_SCAN_LENGTH = 4096;

	private static final String[] START_TAGS = { "<!doctype", "<html", "<body" };

	public enum ParseStatus
	{
		NOT_STARTED, IN_PROGRESS, TAG_FOUND, TAG_NOT_FOUND, PARSE_ERROR;

		public boolean isFound()
		{
			return this == TAG_FOUND;
		}
	}

	private OutputCapture()
	{
	}

	public static void capture(MonitorContext ctx, String text)
	{
		if (ctx == null || text == null)
			return;
		ToggleHolder block = ctx.getOutputBlock();
		if (block.getEnabled())
			return;
		if (!RumConfig.isInjectScript()) {
			block.setEnabled(true);
			return;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		for (String tag : START_TAGS) {
			if (lower.indexOf(tag) > -1) {
				ctx.setParseStatus(ParseStatus.TAG_FOUND);
				block.setEnabled(true);
				return;
			}
		}
		String trimmed = lower.trim();
		if (trimmed.length() == 0)
			return;
		int scanned = ctx.addCapturedLength(text.length());
		if ((ctx.getTagStatus() == ParseStatus.NOT_STARTED && trimmed.charAt(0) != '<') || scanned > MAX_SCAN_LENGTH) {
			// the response does not start as markup, or no start tag came early enough
			ctx.setParseStatus(ParseStatus.TAG_NOT_FOUND);
			block.setEnabled(true);
		} else {
			ctx.setParseStatus(ParseStatus.IN_PROGRESS);
		}
	}
}
