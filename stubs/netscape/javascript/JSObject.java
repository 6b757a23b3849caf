// Stand-in for the browser's netscape.javascript.JSObject: the page's JavaScript window, run
// with Rhino. Only the two members that RTUpload.executeJS calls.
package netscape.javascript;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSObject {

	private static JSObject theWindow = null;

	private Scriptable myScope;

	private JSObject() {
		Context cx = Context.enter();
		try {
			myScope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	/*
	 * The page has one window, whichever applet asks for it
	 */
	public static synchronized JSObject getWindow(Applet pApplet) {
		// pApplet is ignored: the browser's getWindow gives the window of that applet's own page,
		// while here all callers share one.
		if (theWindow == null) {
			theWindow = new JSObject();
		}
		return theWindow;
	}

	/*
	 * Runs the script in the window; a JS string comes back as a String, undefined or null as null
	 */
	public synchronized Object eval(String pScript) {
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(myScope, pScript, "page", 1, null);
			if (result instanceof Undefined) {
				return null;
			}
			return result instanceof CharSequence ? result.toString() : result;
		} finally {
			Context.exit();
		}
	}
}
