package com.t4l.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Building objects from class names, and naming constants.
 */
public class Reflection {

	/**
	 * Creates an instance of the named class with the first public constructor that accepts
	 * args. Failures are thrown as IllegalArgumentException.
	 */
	public static Object create(String className, Object[] args) {
		try {
			Class c = Class.forName(className);
			Constructor[] constructors = c.getConstructors();
			// getConstructors() returns constructors in no fixed order, so when several accept
			// args the one chosen may vary.
			for (int i = 0; i < constructors.length; i++) {
				Class[] params = constructors[i].getParameterTypes();
				if (params.length == args.length && accepts(params, args))
					return constructors[i].newInstance(args);
			}
			throw new IllegalArgumentException("No constructor of " + className + " takes " + args.length + " such arguments.");
		} catch (IllegalArgumentException e) {
			// Rethrown as it is, so the no-constructor message, or an IllegalArgumentException
			// from newInstance, is not wrapped again below.
			throw e;
		} catch (Exception e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Could not create " + className + ": " + e);
			e2.initCause(e);
			throw e2;
		}
	}

	private static boolean accepts(Class[] params, Object[] args) {
		for (int i = 0; i < params.length; i++) {
			// Primitive parameters are checked against their wrapper, since a boxed argument is
			// never an instance of int.class. A null argument fails every check, as
			// isInstance(null) is false.
			if (!wrap(params[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class wrap(Class c) {
		if (c == Boolean.TYPE) return Boolean.class;
		if (c == Byte.TYPE) return Byte.class;
		if (c == Character.TYPE) return Character.class;
		if (c == Short.TYPE) return Short.class;
		if (c == Integer.TYPE) return Integer.class;
		if (c == Long.TYPE) return Long.class;
		if (c == Float.TYPE) return Float.class;
		if (c == Double.TYPE) return Double.class;
		return c;
	}

	/**
	 * Returns the name of a static field of c whose value equals value, or value as text when
	 * there is none.
	 */
	public static String nameStaticField(Class c, Object value) {
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				// get(null) reads a static field. A field that cannot be read is skipped.
				Object v = fields[i].get(null);
				if (v != null && v.equals(value))
					return fields[i].getName();
			} catch (Exception e) {
			}
		}
		// With no match the value's own text is returned, "null" for null.
		return String.valueOf(value);
	}
}
