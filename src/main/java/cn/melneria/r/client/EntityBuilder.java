/*
 * Builds a URL-encoded form body for Apache HttpClient. A static factory picks the charset,
 * chained param calls append name-value pairs in call order, and build wraps the whole list in one
 * entity.
 */
package cn.melneria.r.client;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

final public class EntityBuilder {
	/**
	 * Charset that build uses when entity() is called with no argument.
	 */
	String encoding = "gbk";
	List<NameValuePair> formparams = new ArrayList<NameValuePair>();

	private EntityBuilder() {
	}

	private EntityBuilder(String encoding) {
		this.encoding = encoding;
	}

	public static EntityBuilder entity() {
		return new EntityBuilder();
	}

	public static EntityBuilder entity(String encoding) {
		return new EntityBuilder(encoding);
	}

	public HttpEntity build() {
		try {
			return new UrlEncodedFormEntity(formparams, encoding);
		} catch (UnsupportedEncodingException ex) {
			// An unknown charset name only fails here, as an unchecked exception, rather than when
			// the builder is created.
			throw new RuntimeException(ex);
		}
	}

	public EntityBuilder param(String name, Object value) {
		// Null values are skipped here, while the params overloads turn a null into the text
		// "null".
		if (value != null)
			formparams.add(new BasicNameValuePair(name, String.valueOf(value)));
		return this;
	}

	public EntityBuilder params(String name, Object[] args) {
		for (Object arg : args) {
			formparams.add(new BasicNameValuePair(name, String.valueOf(arg)));
		}
		return this;
	}

	public EntityBuilder params(Map<String, Object> args) {
		for (String key : args.keySet()) {
			formparams.add(new BasicNameValuePair(key, String.valueOf(args.get(key))));
		}
		return this;
	}
}
