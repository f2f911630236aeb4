/*
 * Static helpers that share no mutable state except four lookup maps, which are filled once when
 * the class loads. The helpers cover wildcard name matching, flattening a throwable or stack
 * frames into one string joined by DELIMITER, and testing whether a TCP port can be bound. They
 * also cover lenient number parsing that falls back to -1, building names from a prefix and a
 * class name, running a shell command and gathering its output, and finding an IPv4 address in
 * text.
 */
package com.eg.btm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommonUtils {
	public static final String SEPARATOR_STARS = "*******************************************************************************************";
	public static final String SEPARATOR_DASHES = "---------------------------------------------";
	/**
	 * Appended after the message and after every kept frame, so formatted traces always end with
	 * this delimiter.
	 */
	public static final String DELIMITER = "?^?";
	public static final int MAX_STACK_DEPTH = 10;
	private static final char SPACE = ' ';
	/**
	 * Each value is one comma-separated string of attribute names for the type key; it is not
	 * split here.
	 */
	final static HashMap<String, String> typeAttributes = new HashMap<String, String>();
	final static HashMap<String, String> servletTypes = new HashMap<String, String>();
	public final static HashMap<String, String> methodNames = new HashMap<String, String>();
	public final static HashMap<String, String> nativeTypes = new HashMap<String, String>();
	static {
		try {
			// Key and value are the same in every entry of these three maps, so they serve as sets
			// queried by key.
			servletTypes.put("FILTER", "FILTER");
			servletTypes.put("HTTPSERVLET", "HTTPSERVLET");
			servletTypes.put("JSP", "JSP");
			servletTypes.put("STRUTS", "STRUTS");
			servletTypes.put("THREAD", "THREAD");
			servletTypes.put("SpringDispatcher", "SpringDispatcher");
			servletTypes.put("GENERICSERVLET", "GENERICSERVLET");
			servletTypes.put("JSF", "JSF");
			servletTypes.put("MULE", "MULE");
			servletTypes.put("JMS_ENTRY", "JMS_ENTRY");

			nativeTypes.put("FILTER", "FILTER");
			nativeTypes.put("HTTPSERVLET", "HTTPSERVLET");
			nativeTypes.put("JSP", "JSP");
			nativeTypes.put("STRUTS", "STRUTS");
			nativeTypes.put("THREAD", "THREAD");
			nativeTypes.put("SpringDispatcher", "SpringDispatcher");
			nativeTypes.put("GENERICSERVLET", "GENERICSERVLET");
			nativeTypes.put("JSF", "JSF");
			nativeTypes.put("POJO", "POJO");
			nativeTypes.put("HTTP", "HTTP");
			nativeTypes.put("HttpConn", "HttpConn");
			nativeTypes.put("HTTPStream", "HTTPStream");

			typeAttributes.put("SQL", "jdbcUrl,sqlStmt,sqlError,stackTrace");
			typeAttributes.put("HTTP", "EXTURL,METHOD,NODE_ORDER,SC,RM");
			typeAttributes.put("WEBSERVICE", "TargetUrl,OperationName");
			typeAttributes.put("JMS", "JMS-PROVIDER,JMS-QUEUE,TYPE,NODE_ORDER");
			typeAttributes.put("JMS_ENTRY", "JMS-PROVIDER,JMS-QUEUE,TYPE");
			typeAttributes.put("SAP JCO",
					"ASHost,SystemNo,systemID,User,CLIENT,JCOFunction,Group,URL,TPName,GWHost,GWServ,MSHost");
			typeAttributes.put("RMI", "host,protocol");
			typeAttributes.put("LDAP", "method,endPoint");
			typeAttributes.put("EMAIL", "method,endPoint");
			typeAttributes.put("EJB_HIDE", "ejbhost,method,NODE_ORDER");
			typeAttributes.put("RUNTIME", "COMMAND");
			typeAttributes.put("REDIS", "redisIP,redisPort,redisDetails");
			typeAttributes.put("MONGODB", "mongoServerDetails,mongoDBName,mongoTableName,mongoMethodName,mongoQuery");

			methodNames.put("doPost", "doPost");
			methodNames.put("doGet", "doGet");
			methodNames.put("service", "service");
			methodNames.put("_jspService", "_jspService");
		} catch (ScanAbortException e) {

		}
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private CommonUtils() {
	}

	/**
	 * A pattern without '*' is compared ignoring case; with '*', the literal pieces between stars
	 * are matched case-sensitively. A null argument throws NullPointerException.
	 */
	public static boolean wildcardMatches(final String matchStr, final String pattern) {
		if (pattern.equals("*"))
			return true;

		if (pattern.indexOf("*") < 0) {
			return matchStr.equalsIgnoreCase(pattern);
			// as pattern does not have "*" ... perform ignoreCase compare of both
			// strings...
		} else {
			boolean startCheck = false;
			boolean endCheck = false;
			// A pattern with no leading star must match at the start of matchStr, and one with no
			// trailing star must match at its end.
			if (!pattern.startsWith("*"))
				startCheck = true;
			if (!pattern.endsWith("*"))
				endCheck = true;

			int index = 0;
			StringTokenizer st = new StringTokenizer(pattern, "*");
			int len = st.countTokens();
			int tokCount = 0;
			// A pattern made only of stars, such as "**", has no tokens and never matches.
			if (len <= 0) {
				return false;
			}
			String newMatchStr = new String(matchStr);
			String[] patterns = new String[len];
			boolean match = false;
			while (st.hasMoreTokens()) {
				patterns[tokCount++] = st.nextToken();
			}
			int i = 0;
			if (startCheck) {
				if (!newMatchStr.startsWith(patterns[0]))
					return false;
			}
			// This end check is made on the whole string, apart from the ordered search below. For
			// "ab*b" against "ab", the start and end checks pass, but the loop consumes "ab" and
			// then cannot find "b", so the result is false.
			if (endCheck) {
				if (!newMatchStr.endsWith(patterns[patterns.length - 1]))
					return false;
			}

			// Each piece must occur after the previous one. For "*b*a*" against "ab", "b" is found
			// at index 1, the rest is empty, and "a" is not found, so the result is false.
			for (String pat : patterns) {
				if ((index = newMatchStr.indexOf(pat)) == -1) {
					return false;
				}
				match = true;
				index = index + pat.length();
				newMatchStr = new String(newMatchStr.substring(index));
			}
			return match;
		}
	}

	public static long currentTimeMillis() {
		long result = System.currentTimeMillis();
		return result;
	}

	/**
	 * A depth of -1 makes formatThrowable keep every frame.
	 */
	public static String getStackTraceString(Throwable t) {
		String stackTraceString = null;
		try {
			stackTraceString = formatThrowable(t, -1);
		} catch (ScanAbortException e) {
		}
		return stackTraceString;
	}

	/**
	 * Keeps at most the first 10 frames.
	 */
	public static String getShortStackTrace(Throwable t) {
		String stackTraceString = null;
		try {
			stackTraceString = formatThrowable(t, 10);
		} catch (ScanAbortException e) {
		}
		return stackTraceString;
	}

	/**
	 * Result has the message part, then one entry per frame, each followed by DELIMITER. The
	 * message lines are trimmed and joined with a single space. For example, "X: a\n b" becomes
	 * "X: a b ?^?" before the frames.
	 */
	public static String formatThrowable(Throwable t, int depth) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stElementsArr = t.getStackTrace();
		String errorStr = t.toString().trim();
		String str;
		StringTokenizer st = new StringTokenizer(errorStr, "\n");
		StringBuffer sb_full = new StringBuffer();
		while (st.hasMoreTokens()) {
			str = st.nextToken();
			if (null != str && (str.length() > 0)) {
				sb_full.append(str.trim());
				sb_full.append(SPACE);
			}
		}

		sb.append(sb_full).append(DELIMITER);
		int len = stElementsArr.length;
		// A depth below 1 or beyond the frame count means all frames; depth 3 with 2 frames keeps
		// both.
		if ((depth < 1) || (depth > len))
			depth = len;
		for (int i = 0; i < depth; i++) {
			final String result = stElementsArr[i].toString().trim();
			if (null != result && (result.length() > 0) && !(result.equals("\n")))
				sb.append(result).append(DELIMITER);
		}
		return sb.toString();
	}

	/**
	 * Same frame formatting as formatThrowable, without the message part.
	 */
	public static String formatStackTrace(StackTraceElement[] stElementsArr, int depth) {
		StringBuilder sb = new StringBuilder();
		int len = stElementsArr.length;
		if ((depth < 1) || (depth > len))
			depth = len;
		for (int i = 0; i < depth; i++) {
			final String result = stElementsArr[i].toString().trim();
			if (null != result && (result.length() > 0) && !(result.equals("\n")))
				sb.append(result).append(DELIMITER);
		}
		return sb.toString();

	}

	public static String formatFullStackTrace(StackTraceElement[] stElementsArr) {
		String fullStackTraceString = null;
		try {
			fullStackTraceString = formatStackTrace(stElementsArr, -1);
		} catch (ScanAbortException e) {
		}
		return fullStackTraceString;
	}

	/**
	 * Returns null when the port could be bound and released, otherwise a readable reason. Input
	 * "abc" gives "port number abc is not valid". A port outside 0 to 65535 makes ServerSocket
	 * throw a non-bind exception, giving the generic message. The socket is closed at once, so the
	 * port may be taken by another process after this returns.
	 */
	public static String checkPortAvailability(String port) {
		int portInt = -1;
		try {
			portInt = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return "port number " + port + " is not valid";
		}

		ServerSocket tmpServerSocket = null;
		try {
			tmpServerSocket = new ServerSocket(portInt);
		} catch (Exception e) {
			if (e instanceof BindException) {
				Log.logger.warn("BindException from checkPortAvailability for {} {}", portInt, e);
				return "Port " + portInt + " may already be in use.";
			} else {
				Log.logger.warn("Exception while checking PortAvailability for {} {} ", portInt, e);
				return "Exception while checking availability of port " + portInt;
			}
		}

		try {

			Log.logger.info("Closing temporary server socket");
			tmpServerSocket.close();
		} catch (IOException e) {
			Log.logger.error("Exception while closing temporary server socket {} ", e);
			return "Could not close server socket created for testing connection properties! : " + e.toString();

		}

		return null;
	}

	/**
	 * Invalid text yields -1, which callers cannot tell apart from a real -1.
	 */
	public static double parseDoubleOrDefault(final String value) {
		double dbl = -1;
		try {
			dbl = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			Log.logger.warn("Obtained invalid double value {} {}", value, e);
		}
		return dbl;
	}

	/**
	 * Long.parseLong and Integer.parseInt throw NumberFormatException for null, so a null value
	 * here and in parseIntOrDefault also yields -1.
	 */
	public static long parseLongOrDefault(final String value) {
		long lng = -1;
		try {
			lng = Long.parseLong(value);
		} catch (NumberFormatException e) {
			Log.logger.warn("Obtained invalid long value {} {} ", value, e);
		}
		return lng;
	}

	public static int parseIntOrDefault(final String value) {
		int in = -1;
		try {
			in = Integer.parseInt(value);

		} catch (NumberFormatException e) {
			Log.logger.warn("Obtained invalid int value {} {}", value, e);
		}

		return in;
	}

	/**
	 * Any value other than "true", in any case, gives FALSE; "yes" or "1" are false.
	 */
	public static Boolean parseBoolean(String value) {
		Boolean flag = null;
		try {
			if (value.equalsIgnoreCase("true"))
				flag = Boolean.TRUE;
			else
				flag = Boolean.FALSE;
		} catch (ScanAbortException e) {
		}
		return flag;
	}

	/**
	 * Drops ';', '(', ')' and '/', turns '[' into "_sqr_" and keeps every other character. For
	 * agentType "SQL" and "[Ljava/lang/String;", the result is "SQL__sqr_LjavalangString".
	 */
	public static String sanitizeName(String agentType, String className) {
		String name = null;
		try {
			char[] chars = className.toCharArray();
			StringBuilder sb = new StringBuilder(agentType);
			sb.append("_");
			for (int i = 0; i < chars.length; i++) {
				char ch = chars[i];
				switch (ch) {
				case ';':
				case '(':
				case ')':
				case '/': {
					// do nothing and ignore such chars
					break;
				}
				case '[': {
					// replace [ with _sqr_
					sb.append("_sqr_");
					break;
				}
				default: {
					sb.append(ch);
					break;
				}
				}
			}
			name = sb.toString();
		} catch (ScanAbortException e) {
		}
		return name;
	}

	/**
	 * Returns stdout lines followed by stderr lines. The command's exit status is never read. If
	 * an exception occurs, it is logged and the lines gathered so far are returned.
	 */
	public static ArrayList<String> runShellCommand(String cmd, String... args) {
		Process process = null;
		BufferedReader reader = null;
		BufferedReader errorReader = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		InputStream errStream = null;
		ArrayList<String> output = new ArrayList<>();
		try {
			// args reach cmd as its positional parameters ($1, $2, ...), never as shell text
			String cmdArgs[] = Stream.concat(Stream.of("/bin/sh", "-c", cmd, "sh"), Stream.of(args)).toArray(String[]::new);
			process = Runtime.getRuntime().exec(cmdArgs);
			inStream = process.getInputStream();
			errStream = process.getErrorStream();
			outStream = process.getOutputStream();
			reader = new BufferedReader(new InputStreamReader(inStream));
			errorReader = new BufferedReader(new InputStreamReader(errStream));
			// stderr is read beside stdout, so that a full error pipe cannot stall the command
			Stream<String> errorLines = errorReader.lines();
			FutureTask<List<String>> errors = new FutureTask<>(() -> errorLines.collect(Collectors.toList()));
			Thread errorThread = new Thread(errors);
			// Daemon, so a stderr reader that never finishes cannot keep the JVM alive.
			errorThread.setDaemon(true);
			errorThread.start();
			String line = null;
			// Blocks until the command closes stdout, usually when it exits.
			while ((line = reader.readLine()) != null) {
				output.add(line);
			}
			// stderr lines are appended after stdout
			output.addAll(errors.get());
		} catch (Exception ex) {
			Log.logger.warn(" Unable to execute cmd {} using Runtime.getRuntime()  {} ", cmd, ex);
		} finally {
			// Each stream is closed in its own try, so one failing close does not skip the rest or
			// the destroy call.
			try {
				if (process != null) {
					try {
						inStream.close();
					} catch (Exception ex) {
					}
					try {
						outStream.close();
					} catch (Exception ex) {
					}
					try {
						errStream.close();
					} catch (Exception ex) {
					}
					process.destroy();
				}

				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
				if (errorReader != null) {
					try {
						errorReader.close();
					} catch (Exception ex) {
					}
				}
			} catch (Exception ex) {
				Log.logger.warn("Exception occurred while closing streams & buffers {} - {}", cmd, ex);
			} // end of finally
		} // end of finally

		return output;
	}

	public static boolean isValidIpv4(String address) {
		try {
			if (address == null)
				return false;
			// first octet must not be 0, the others may be
			String first_range = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.";
			String ip_range = "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.";
			Pattern p = Pattern
					.compile("^" + first_range + ip_range + ip_range + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
			return p.matcher(address).matches();
		} catch (ScanAbortException e) {
			return false;
		}
	}

	public static String extractIpAddress(String input) {
		try {
			if (input == null || input.length() <= 0)
				return "";

			input = input.trim();
			if (input.contains(" ")) {
				StringTokenizer stringTokenizer = new StringTokenizer(input, " ");
				while (stringTokenizer.hasMoreTokens()) {
					final String token = stringTokenizer.nextToken();
					if (isValidIpv4(token)) {
						return token;
					}
				}
				// not a single token was matching to a given REGEX so returning empty string
				return "";
			} else {
				if (isValidIpv4(input))
					return input;
				else
					return "";
			}
		} catch (Exception e) {
			// Any failure during extraction is logged and reported as no address, the same as an
			// input without one.
			Log.logger.warn("Unable to validate given IP string : {}", input, e);
			return "";
		}
	}
}
