package cn.melneria.r.client.xml;

import java.util.Date;

/**
 * 构造如下简单的XML文档。
 *
 * <pre>
 * &lt;?xml version="1.0" encoding="gbk"?&gt;
 * &lt;documents&gt;
 * &lt;document&gt;
 * &lt;name&gt;user&lt;/name&gt;
 * &lt;/document&gt;
 * &lt;document&gt;
 * &lt;name&gt;user2&lt;/name&gt;
 * &lt;/document&gt;
 * &lt;/documents&gt;
 * </pre>
 *
 * <pre>
 * new SimpleXmlBuilder()
 *     .element(&quot;name&quot;, &quot;user&quot;)
 *     .next()
 *     .element(&quot;name&quot;, &quot;user2&quot;)
 *     .build();
 * </pre>
 */
public class SimpleXmlBuilder {

	static final String DEFAULT_ENCODING = "gbk";
	String encoding;
	StringBuilder buf = new StringBuilder();

	public SimpleXmlBuilder() {
		this(DEFAULT_ENCODING);
	}

	public SimpleXmlBuilder(String encoding) {
		this.encoding = encoding;
		buf.append("<?xml version=\"1.0\" encoding=\"").append(encoding)
				.append("\"?>\n<documents>\n<document>\n");
	}

	public String getEncoding() {
		return encoding;
	}

	public SimpleXmlBuilder next() {
		buf.append("</document>\n<document>\n");
		return this;
	}

	public SimpleXmlBuilder element(String name, Object value) {
		if (value != null) {
			buf.append('<').append(name).append('>');
			if (value instanceof String) {
				buf.append(XmlUtils.escapeXml((String)value));
			} else if (value instanceof Date) {
				buf.append(XmlUtils.formatDate((Date)value));
			}
			buf.append("</").append(name).append(">\n");
		}
		return this;
	}

	public String build() {
		return buf.append("</document>\n</documents>").toString();
	}

}
