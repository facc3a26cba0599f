package cn.melneria.r.client.xml;

import java.util.Map;

public class XmlBuilder {

	static final String DEFAULT_ENCODING = "gbk";
	String encoding;
	StringBuilder buf = new StringBuilder();

	public XmlBuilder() {
		this(DEFAULT_ENCODING);
	}

	public XmlBuilder(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public String startXml(String name) {
		return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" + '<'
				+ name + ">\n";
	}

	public String endXml(String name) {
		return "</" + name + '>';
	}

	public String buildElement() {
		String result = buf.toString();
		buf.delete(0, buf.length());
		return result;
	}

	public XmlBuilder element(String name, String text) {
		buf.append('<').append(name).append('>');
		buf.append(XmlUtils.escapeXml(text));
		buf.append("</").append(name).append('>').append('\n');
		return this;
	}

	public XmlBuilder startElement(String name, Map<String, String> attributes) {
		buf.append('<').append(name);
		if (!attributes.isEmpty()) {
			for (String key : attributes.keySet()) {
				buf.append(' ');
				buf.append(key).append('=');
				buf.append('"');
				buf.append(XmlUtils.escapeXml(attributes.get(key)));
				buf.append('"');
			}
		}
		buf.append('>').append('\n');
		return this;
	}

	public XmlBuilder startElement(String name, String... attrs) {
		buf.append('<').append(name);
		if (attrs.length > 0) {
			for (int i = 0; i < attrs.length; i += 2) {
				buf.append(' ');
				buf.append(attrs[i]).append('=');
				buf.append('"');
				buf.append(XmlUtils.escapeXml(attrs[i + 1]));
				buf.append('"');
			}
		}
		buf.append('>').append('\n');
		return this;
	}

	public XmlBuilder text(String text) {
		buf.append(XmlUtils.escapeXml(text));
		return this;
	}

	public XmlBuilder endElement(String name) {
		buf.append("</").append(name).append('>').append('\n');
		return this;
	}

}
