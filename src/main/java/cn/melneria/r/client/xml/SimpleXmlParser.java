package cn.melneria.r.client.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXmlParser extends DefaultHandler {

	LinkedList<String> stack = new LinkedList<String>();
	Map<String, String> document = new HashMap<String, String>();

	DocumentHandler documentHandler;

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String currElem = stack.peek();
		if ("documents".equals(currElem) || "document".equals(currElem)) {
			return;
		} else if (document.containsKey(currElem)) {
			String old = document.get(currElem);
			document.put(currElem, old + new String(ch, start, length));
		} else {
			document.put(currElem, new String(ch, start, length));
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		stack.pop();
		if ("document".equals(qName) && !document.isEmpty()) {
			documentHandler.handle(document);
			document.clear();
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		stack.push(qName);
	}

	public List<Map<String, String>> parse(InputStream is) throws SAXException,
			IOException {
		List<Map<String, String>> docs = new ArrayList<Map<String, String>>();
		parse(is, new ListDocumentHander(docs));
		return docs;
	}

	public void parse(InputStream is, DocumentHandler handler)
			throws SAXException, IOException {
		this.documentHandler = handler;
		XmlUtils.getParser().parse(is, this);
		documentHandler = null;
	}

	private static class ListDocumentHander implements DocumentHandler {
		List<Map<String, String>> documents;

		public ListDocumentHander(List<Map<String, String>> documents) {
			this.documents = documents;
		}

		public void handle(Map<String, String> doc) {
			Map<String, String> copy = new HashMap<String, String>();
			copy.putAll(doc);
			documents.add(copy);
		}
	}

	public interface DocumentHandler {
		public void handle(Map<String, String> doc);
	}

}
