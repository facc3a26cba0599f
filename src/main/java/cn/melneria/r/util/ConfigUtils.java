/*
 * Applies properties-format text to a bean by reflection. Each key becomes a setter name, and the
 * first public one-argument method with that name is invoked with the trimmed value converted to
 * its parameter type. A missing setter, a parse failure or an unsupported type raises
 * IllegalArgumentException, and keys applied before the failure stay set.
 */
package cn.melneria.r.util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Properties;

public final class ConfigUtils {

	private ConfigUtils() {
	}

	/**
	 * Sets each name=value line of config through the bean's setter of that name.
	 */
	public static void copyConfig(Object bean, String config) {
		Properties props = new Properties();
		try {
			props.load(new StringReader(config));
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex);
		}
		for (String name : props.stringPropertyNames()) {
			Method setter = findSetter(bean.getClass(), name);
			if (setter == null)
				throw new IllegalArgumentException("no setter for config " + name + " in " + bean.getClass().getName());
			try {
				setter.invoke(bean, convert(props.getProperty(name).trim(), setter.getParameterTypes()[0]));
			} catch (Exception ex) {
				throw new IllegalArgumentException("can not set config " + name + ": " + ex.getMessage(), ex);
			}
		}
	}

	static Method findSetter(Class<?> type, String name) {
		// For example, the key "maxSize" gives "setMaxSize".
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : type.getMethods()) {
			// With overloads, the first match in getMethods order wins, and that order is
			// unspecified.
			if (method.getName().equals(setterName) && method.getParameterTypes().length == 1)
				return method;
		}
		return null;
	}

	static Object convert(String value, Class<?> type) {
		// Only the primitive int and long are matched, so a boxed Integer parameter falls through
		// to the unsupported type.
		if (type == int.class)
			return Integer.valueOf(value);
		if (type == long.class)
			return Long.valueOf(value);
		// Any text other than "true" (ignoring case) gives false rather than an error.
		if (type == boolean.class)
			return Boolean.valueOf(value);
		// Runs of commas and whitespace separate items, so "1, 2  3" gives ["1", "2", "3"].
		String[] items = value.split("[,\\s]+");
		if (type == String[].class)
			return items;
		if (type == Integer[].class) {
			Integer[] result = new Integer[items.length];
			for (int i = 0; i < items.length; i++)
				result[i] = Integer.valueOf(items[i]);
			return result;
		}
		throw new IllegalArgumentException("unsupported type " + type.getName());
	}
}
