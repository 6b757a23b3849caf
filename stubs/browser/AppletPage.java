// Stand-in for the service center's browser page: runs its script in the page window, hands
// the applet its <param>s and shows it in a window.
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import de.dalteria.servicecenter.RTUpload;
import netscape.javascript.JSObject;

public class AppletPage {

	/*
	 * Usage: AppletPage <page script> [name=value ...]
	 */
	public static void main(String[] args) throws Exception {
		open(args);
	}

	/*
	 * Builds, starts and shows the applet as the page does
	 */
	public static RTUpload open(String[] args) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int split = args[i].indexOf('=');
			params.put(args[i].substring(0, split), args[i].substring(split + 1));
		}

		final RTUpload applet = new RTUpload();
		// A browser's stub is active only between start and stop and supplies the page's URLs and
		// context; this one is always active, returns null for them and ignores resizes.
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String pName) {
				return params.get(pName);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int pWidth, int pHeight) {
			}
		});

		String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		JSObject.getWindow(applet).eval(script);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				applet.init();
				applet.start();
				JFrame frame = new JFrame("Service center");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setVisible(true);
			}
		});
		return applet;
	}
}
