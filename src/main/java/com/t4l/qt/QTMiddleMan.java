package com.t4l.qt;

import java.lang.reflect.Method;

/**
 * Detects whether QuickTime for Java can be used; the session is opened through reflection, so a
 * missing QuickTime only leaves working false.
 */
public class QTMiddleMan {
	private static boolean working = false;

	static {
		// This runs once, when the class loads, and opens the session that one time.
		evaluate();
	}

	private static void evaluate() {
		working = false;
		try {
			// Reflection keeps this class loadable without QuickTime. Any Throwable, including a
			// linkage error, only leaves working false.
			Class session = Class.forName("quicktime.QTSession");
			Method method = session.getMethod("open", new Class[0]);
			method.invoke(null, new Object[0]);
			working = true;
		} catch (Throwable e) {
		}
		System.out.println("QTMiddleMan Reports Working:" + working);
	}

	public static boolean isQTJavaWorking() {
		return working;
	}
}
