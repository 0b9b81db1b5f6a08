// Stand-in for the AEE platform's object builder: creates a class by name with its no-arg
// constructor and sets each property through its setter or on the same-named field.
package com.valvalio.aee.common.stringobject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public final class ObjectBuilder {

	private ObjectBuilder() {
	}

	public static <T> T build(Class<T> type, String className, Map<String, String> props) throws Exception {
		Class<?> c = Class.forName(className.trim());
		if (!type.isAssignableFrom(c)) {
			throw new ClassCastException(className + " is not a " + type.getName());
		}
		java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		T obj = type.cast(ctor.newInstance());
		if (props != null) {
			for (Map.Entry<String, String> e : props.entrySet()) {
				setProperty(obj, e.getKey(), e.getValue());
			}
		}
		return obj;
	}

	private static void setProperty(Object obj, String name, String value) throws Exception {
		if (name.isEmpty() || name.indexOf('.') >= 0) {
			return;
		}
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(setter) && m.getParameterCount() == 1 && isSimple(m.getParameterTypes()[0])) {
					m.setAccessible(true);
					m.invoke(obj, convert(m.getParameterTypes()[0], value));
					return;
				}
			}
		}
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				if (!Modifier.isFinal(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) && isSimple(f.getType())) {
					f.setAccessible(true);
					f.set(obj, convert(f.getType(), value));
				}
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}

	private static boolean isSimple(Class<?> t) {
		return t == String.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class;
	}

	private static Object convert(Class<?> t, String v) {
		if (t == String.class) {
			return v;
		}
		if (v == null || v.trim().isEmpty()) {
			return t.isPrimitive() ? (t == boolean.class ? Boolean.FALSE : t == long.class ? (Object) 0L : (Object) 0) : null;
		}
		if (t == int.class || t == Integer.class) {
			return Integer.valueOf(v.trim());
		}
		if (t == long.class || t == Long.class) {
			return Long.valueOf(v.trim());
		}
		return Boolean.valueOf(v.trim());
	}
}
