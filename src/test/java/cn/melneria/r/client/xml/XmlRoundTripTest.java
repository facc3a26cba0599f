/*
 * Checks that text from each XML builder reads back through its matching parser: escaping of &, <
 * and quotes, Chinese text sent as GBK bytes, dates, records split by next(), and nested elements
 * with attributes. Lookups of an absent attribute or child give null.
 */
package cn.melneria.r.client.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XmlRoundTripTest {

	@Test
	public void simpleXmlBuilderIsReadBackBySimpleXmlParser() throws Exception {
		Date date = new Date();
		// next() closes the first record, so the parser gives one map per record.
		String xml = new SimpleXmlBuilder().element("name", "张三 & <李四>").element("at", date).next().element("name", "user2").build();
		List<Map<String, String>> docs = new SimpleXmlParser().parse(new ByteArrayInputStream(xml.getBytes("gbk")));
		assertEquals(2, docs.size());
		assertEquals("张三 & <李四>", docs.get(0).get("name"));
		// Dates are written at second precision in the yyyy-MM-dd HH:mm:ss pattern.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), docs.get(0).get("at"));
		assertEquals(Collections.singletonMap("name", "user2"), docs.get(1));
	}

	@Test
	public void xmlBuilderIsReadBackByXmlParser() throws Exception {
		XmlBuilder builder = new XmlBuilder();
		String xml = builder.startXml("elements");
		// Attributes go in either as name/value pairs or as a map.
		xml += builder.startElement("element", "id", "1", "title", "a\"b'c")
				.startElement("user", Collections.singletonMap("role", "管理员"))
				.element("name", "王五 & <co>")
				.endElement("user")
				.element("note", "x")
				.endElement("element")
				.buildElement();
		xml += builder.startElement("element", "id", "2").endElement("element").buildElement() + builder.endXml("elements");
		List<Element> elems = new XmlParser().parse(new ByteArrayInputStream(xml.getBytes("gbk")));
		assertEquals(2, elems.size());
		Element first = elems.get(0);
		assertEquals("a\"b'c", first.getAttr("title"));
		Element user = first.getChildByName("user");
		assertEquals("管理员", user.getAttr("role"));
		assertEquals("王五 & <co>", user.getChild(0).getText());
		assertEquals("x", first.getChildByName("note").getText());
		assertEquals("2", elems.get(1).getAttr("id"));
		// Asking for an attribute or child that is not there returns null.
		assertNull(first.getChildByName("note").getAttr("id"));
		assertNull(first.getChildByAttr("role"));
		assertNull(user.getChild(0).getChildByName("name"));
	}
}
