/*
 * Helpers that drive a shown RTUpload the way the GUI tests need: open builds it through
 * AppletPage; part, click and clipboard act on it; answer closes its option dialogs. Since click
 * only queues the press, a test waits after it with waitFor, waitForWindow or answer, which poll
 * every 50 ms and fail after 20 s.
 */
package de.dalteria.servicecenter;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import browser.AppletPage;
import netscape.javascript.JSObject;

/**
 * Starts the applet as the page does and works it as a user would: its own buttons, the
 * clipboard and its dialogs.
 */
public abstract class AppletTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Disposes dialogs left unanswered too, so waitForWindow in the next test can't return one
		// of them.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	static RTUpload open(String... pParams) throws Exception {
		String[] args = new String[pParams.length + 1];
		// Read relative to the working directory; the remaining arguments become the applet's
		// name=value params.
		args[0] = "stubs/browser/page.js";
		System.arraycopy(pParams, 0, args, 1, pParams.length);
		return AppletPage.open(args);
	}

	/*
	 * 0 paste button, 1 drop label, 2 browse button, 3 progress bar
	 */
	static Component part(RTUpload pApplet, int pIndex) {
		return pApplet.getContentPane().getComponent(pIndex);
	}

	static void click(RTUpload pApplet, int pIndex) {
		final JButton button = (JButton) part(pApplet, pIndex);
		// Not invokeAndWait: doClick doesn't return while a modal dialog it opened is up, so
		// waiting here would hang.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	static Object page(String pScript) {
		return JSObject.getWindow(null).eval(pScript);
	}

	static void clipboard(Transferable pContents) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(pContents, null);
	}

	/**
	 * Returns pData for any flavor asked for, so pData must fit pFlavor, e.g. a List<File> for
	 * javaFileListFlavor.
	 */
	static Transferable transferable(final DataFlavor pFlavor, final Object pData) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { pFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor pOther) {
				return pFlavor.equals(pOther);
			}

			public Object getTransferData(DataFlavor pOther) {
				return pData;
			}
		};
	}

	static void waitFor(Callable<Boolean> pCondition) throws Exception {
		// fail throws AssertionError once 20 000 ms have passed, with 50 ms between polls.
		long end = System.currentTimeMillis() + 20000;
		while (!pCondition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	static <T extends Window> T waitForWindow(final Class<T> pType) throws Exception {
		final Object[] found = new Object[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window window : Window.getWindows()) {
					// isShowing skips disposed windows; among several matches the last in
					// getWindows order wins.
					if (pType.isInstance(window) && window.isShowing()) {
						found[0] = window;
					}
				}
				return found[0] != null;
			}
		});
		return pType.cast(found[0]);
	}

	/*
	 * Answers the next option dialog, with pInput where it asks for one, and gives its message
	 */
	static String answer(final Object pInput) throws Exception {
		final JDialog dialog = waitForWindow(JDialog.class);
		final JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (pInput != null) {
					pane.setInputValue(pInput);
				}
				pane.setValue(JOptionPane.OK_OPTION);
				dialog.dispose();
			}
		});
		return String.valueOf(pane.getMessage());
	}
}
