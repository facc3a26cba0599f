package cn.melneria.r.client.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler {

	private LinkedList<Element> stack = new LinkedList<Element>();
	private Element root;

	private ElementHandler elementHandler;
	private String elementName = "element";
	private String elementsName = "elements";

	public XmlParser() {
		this.root = new Element(elementsName);
	}

	public XmlParser(String elementName, String elementsName) {
		this.elementName = elementName;
		this.elementsName = elementsName;
		this.root = new Element(elementsName);
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		Element currElem = stack.peek();
		currElem.appendText(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		Element elem = stack.pop();
		if (elementName.equals(qName)) {
			elementHandler.handle(elem);
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		Element elem = new Element(qName);
		if (attributes.getLength() > 0) {
			for (int i = 0, c = attributes.getLength(); i < c; i++) {
				elem.putAttribute(attributes.getQName(i), attributes.getValue(i));
			}
		}

		if (!elementsName.equals(qName) && !elementName.equals(qName))
			stack.peek().addChild(elem);
		stack.push(elem);
	}

	public void parse(InputStream is, ElementHandler handler)
			throws SAXException, IOException {
		this.elementHandler = handler;
		XmlUtils.getParser().parse(is, this);
		elementHandler = null;
	}

	public List<Element> parse(InputStream is) throws SAXException, IOException {
		List<Element> elems = new ArrayList<Element>();
		parse(is, new ListElementHander(elems));
		return elems;
	}

	private static class ListElementHander implements ElementHandler {
		List<Element> elements;

		public ListElementHander(List<Element> elements) {
			this.elements = elements;
		}

		public void handle(Element elem) {
			elements.add(elem);
		}
	}

	public interface ElementHandler {
		public void handle(Element elem);
	}

}
