package cn.melneria.r.client.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Element {

	private String name;
	private StringBuilder text = new StringBuilder();
	private Map<String, String> attributes;
	private List<Element> children;

	public Element(String name) {
		super();
		this.name = name;
	}

	public void appendText(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void addChild(Element elem) {
		if (children == null) {
			children = new ArrayList<Element>();
		}
		children.add(elem);
	}

	public void putAttribute(String qName, String value) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(qName, value);
	}

	public String getName() {
		return name;
	}

	public String getAttr(String attr) {
		return attributes == null ? null : attributes.get(attr);
	}

	public String getText() {
		return text.toString();
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(int index) {
		return children.get(index);
	}

	public Element getChildByName(String name) {
		if (children == null) return null;
		for (Element elem : children) {
			if (elem.name.equals(name)) {
				return elem;
			}
		}
		return null;
	}

	public Element getChildByAttr(String attr) {
		if (children == null) return null;
		for (Element elem : children) {
			if (attr.equals(elem.getAttr(attr))) {
				return elem;
			}
		}
		return null;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Node { name: ").append(name);
		if (attributes != null) {
			buf.append(", attributes: ").append(attributes);
		}
		buf.append(", text: ").append(text);
		if (children != null) {
			buf.append(", children: ").append(children);
		}
		buf.append('}');
		return buf.toString();
	}

}
