/*
 * Static XML helpers: escapes the five XML special characters in one pass, formats a date as
 * "yyyy-MM-dd HH:mm:ss" in the default time zone, and builds a fresh SAX parser per call,
 * rethrowing any factory failure unchecked.
 */
package cn.melneria.r.client.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class XmlUtils {

	private XmlUtils() {
	}

	public static String escapeXml(String text) {
		// The input length is a lower bound on the capacity needed, since each escape only
		// lengthens the text.
		StringBuilder buf = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&apos;");
					break;
				default:
					buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static String formatDate(Date date) {
		// A new SimpleDateFormat is built per call because instances of that class are not
		// thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * @return a new parser: a parser is not safe to share between threads
	 */
	public static SAXParser getParser() {
		try {
			return SAXParserFactory.newInstance().newSAXParser();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
