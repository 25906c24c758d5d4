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
	 * args (primitive parameters accept their wrapper objects). Failures are thrown as
	 * IllegalArgumentException.
	 */
	public static Object create(String className, Object[] args) {
		if (args == null)
			args = new Object[0];
		try {
			Class c = Class.forName(className);
			Constructor[] constructors = c.getConstructors();
			for (int i = 0; i < constructors.length; i++) {
				Class[] params = constructors[i].getParameterTypes();
				if (params.length == args.length && accepts(params, args))
					return constructors[i].newInstance(args);
			}
			throw new IllegalArgumentException("No constructor of " + className + " takes " + args.length + " such arguments.");
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			IllegalArgumentException e2 = new IllegalArgumentException("Could not create " + className + ": " + e);
			e2.initCause(e);
			throw e2;
		}
	}

	private static boolean accepts(Class[] params, Object[] args) {
		for (int i = 0; i < params.length; i++) {
			Class p = params[i];
			if (args[i] == null) {
				if (p.isPrimitive())
					return false;
				continue;
			}
			if (p.isPrimitive())
				p = wrapper(p);
			if (!p.isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class wrapper(Class p) {
		if (p == Integer.TYPE) return Integer.class;
		if (p == Float.TYPE) return Float.class;
		if (p == Double.TYPE) return Double.class;
		if (p == Long.TYPE) return Long.class;
		if (p == Boolean.TYPE) return Boolean.class;
		if (p == Short.TYPE) return Short.class;
		if (p == Byte.TYPE) return Byte.class;
		if (p == Character.TYPE) return Character.class;
		return p;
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
				Object v = fields[i].get(null);
				if (v != null && v.equals(value))
					return fields[i].getName();
			} catch (Exception e) {
			}
		}
		return String.valueOf(value);
	}
}
