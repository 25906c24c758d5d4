package com.t4l.about;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Installs the about handler through the older Mac Runtime for Java API. It is found by
 * reflection, so anywhere that API is missing the constructor throws and the caller falls back
 * to a menu item.
 */
public class Mac131AboutHandler {

	public Mac131AboutHandler(final AboutDialogHandler adh) throws Exception {
		Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
		Class handlerClass = Class.forName("com.apple.mrj.MRJAboutHandler");
		// A proxy routes hashCode, equals and toString here too, so they are answered by identity.
		// Any other call, handleAbout included, returns null.
		Object handler = Proxy.newProxyInstance(handlerClass.getClassLoader(), new Class[] { handlerClass }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("handleAbout"))
					adh.aboutDialogRequested();
				else if (method.getName().equals("hashCode"))
					return Integer.valueOf(System.identityHashCode(proxy));
				else if (method.getName().equals("equals"))
					return Boolean.valueOf(proxy == args[0]);
				else if (method.getName().equals("toString"))
					return "Mac131AboutHandler";
				return null;
			}
		});
		// Throws when this API is missing, which tells the caller to fall back.
		utils.getMethod("registerAboutHandler", new Class[] { handlerClass }).invoke(null, new Object[] { handler });
	}
}
