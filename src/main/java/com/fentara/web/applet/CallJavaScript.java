package com.fentara.web.applet;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Runs JavaScript in the page that holds an applet.
 */
public class CallJavaScript {

	/**
	 * Evaluates js in the page's window, which the browser hands the applet as its
	 * AppletContext. Returns the result as text, or null when there is none.
	 */
	public static String callJs(Applet applet, String js) {
		JSObject window = (JSObject) applet.getAppletContext();
		Object result = window.eval(js);
		return result == null ? null : result.toString();
	}
}
