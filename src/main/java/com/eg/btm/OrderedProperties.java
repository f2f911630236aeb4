package com.eg.btm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class OrderedProperties extends Properties {

        // remembers the order of entries in config files
	public Vector values = new Vector(0, 1); // comment and blank lines, "" for property entries
	public Vector keys = new Vector(0, 1); // ordered keys of props, "" for comment and blank lines

	@Override
	public void load(InputStream inStream) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			String line;

			while ((line = reader.readLine()) != null) {
				char c = 0;
				int pos = 0;
				// Leading whitespaces must be deleted first.
				while (pos < line.length() && Character.isWhitespace(c = line.charAt(pos))) {
					pos++;
				}

				// If empty line or begins with a comment character, keep the line as it is.
				if ((line.length() - pos) == 0 || line.charAt(pos) == '#' || line.charAt(pos) == '!') {
					values.add(line);
					keys.add("");
					continue;
				}

				// The characters up to the next Whitespace, ':' or '=' are the key
				int startPos = pos;
				boolean needsEscape = line.indexOf('\\', pos) != -1;
				StringBuffer key = needsEscape ? new StringBuffer() : null;
				while (pos < line.length()
						&& !Character.isWhitespace(c = line.charAt(pos++)) && c != '=' && c != ':') {
					if (needsEscape && c == '\\') {
						if (pos == line.length()) {
							// The line continues on the next line. If there is no next line just
							// assume an empty value
							line = reader.readLine();
							if (line == null) {
								line = "";
							}
							pos = 0;
							while (pos < line.length() && Character.isWhitespace(c = line.charAt(pos))) {
								pos++;
							}
						} else {
							c = line.charAt(pos++);
							switch (c) {
							case 'n':
								key.append('\n');
								break;
							case 't':
								key.append('\t');
								break;
							case 'r':
								key.append('\r');
								break;
							case 'u':
								if (pos + 4 <= line.length()) {
									char uni = (char) Integer.parseInt(line.substring(pos, pos + 4), 16);
									key.append(uni);
									pos += 4;
								}
								break;
							default:
								key.append(c);
								break;
							}
						}
					} else if (needsEscape) {
						key.append(c);
					}
				}

				boolean isDelim = (c == ':' || c == '=');

				String keyString;
				if (needsEscape) {
					keyString = key.toString();
				} else if (isDelim || Character.isWhitespace(c)) {
					keyString = line.substring(startPos, pos - 1);
				} else {
					keyString = line.substring(startPos, pos);
				}

				// Skip leading whitespace
				while (pos < line.length() && Character.isWhitespace(c = line.charAt(pos))) {
					pos++;
				}

				if (!isDelim && (c == ':' || c == '=')) {
					pos++;
					// again skip whitespaces
					while (pos < line.length() && Character.isWhitespace(c = line.charAt(pos))) {
						pos++;
					}
				}

				if (!needsEscape) {
					put(keyString, line.substring(pos));
                    if (!keys.contains(keyString)) {
                        values.add("");
                        keys.add(keyString);
                    }
					continue;
				}

				StringBuffer element = new StringBuffer(line.length() - pos);
				while (pos < line.length()) {
					c = line.charAt(pos++);
					if (c == '\\') {
						if (pos == line.length()) {
							// The line continues on the next line.
							line = reader.readLine();
							if (line == null) {
								break;
							}
							pos = 0;
							// Advance beyond whitespace on new line
							while (pos < line.length() && Character.isWhitespace(c = line.charAt(pos))) {
								pos++;
							}
							element.ensureCapacity(line.length() - pos + element.length());
							continue;
						}
						c = line.charAt(pos++);
						switch (c) {
						case 'n':
							element.append('\n');
							break;
						case 't':
							element.append('\t');
							break;
						case 'r':
							element.append('\r');
							break;
						case 'u':
							if (pos + 4 <= line.length()) {
								char uni = (char) Integer.parseInt(line.substring(pos, pos + 4), 16);
								element.append(uni);
								pos += 4;
							}
							break;
						default:
							element.append(c);
							break;
						}
					} else {
						element.append(c);
					}
				}
				put(keyString, element.toString());
                if (!keys.contains(keyString)) {
                    values.add("");
                    keys.add(keyString);
                }

			}// end while configfile
		} catch (PropertyLoadGuard pe) {

		}
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			String value = (String) values.get(i);
			String key = (String) keys.get(i);
			if (key.length() > 0) {
				if ((String) get(key) != null) {
					escape(key, buffer, true);
					buffer.append('=');
					escape((String) get(key), buffer, false);
					writer.println(buffer);
				}
			} else {
				writer.println(value);
			}
		}
		writer.flush();
		writer.close();
	}

	private final void escape(String s, StringBuffer buffer, boolean key) {

		if (key) {
			buffer.setLength(0);
			buffer.ensureCapacity(s.length());
		} else {
			buffer.ensureCapacity(buffer.length() + s.length());
		}
		boolean head = true;
		int size = s.length();
		for (int i = 0; i < size; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\n':
				buffer.append("\\n");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case ' ':
				buffer.append(head ? "\\ " : " ");
				break;
			case '\\':
			case '!':
			case '#':
			case '=':
			case ':':
				buffer.append('\\').append(c);
				break;
			default:
				if (c < ' ' || c > '~') {
					String hex = Integer.toHexString(c);
					buffer.append("\\u0000".substring(0, 6 - hex.length()));
					buffer.append(hex);
				} else {
					buffer.append(c);
				}
			}
			if (c != ' ') {
				head = key;
			}
		}// end for loop
	}

    public void putOrdered(String key, String value) {
        put(key, value);
        if (!keys.contains(key)) {
            values.add("");
            keys.add(key);
        }
    }
    
    @Override
    public Object setProperty(String key, String value) {
		if (!keys.contains(key)) {
			values.add("");
			keys.add(key);
		}
		return put(key, value);
	}
    
    public void addComment(String comment) {
    	try {
		values.add(comment);
		keys.add("");
    	}
    	catch (PropertyLoadGuard ple) {
    		
    	}
    }

    @Override
    public void putAll(Map m) {
        if (m != null && m.size() > 0) {
            Iterator keysIterator = m.keySet().iterator();
            while (keysIterator.hasNext()) {
                String key = (String) keysIterator.next();
                if (!keys.contains(key)) {
                    keys.add(key);
                    values.add("");
                }
            }
            super.putAll(m);
        }
    }
}
