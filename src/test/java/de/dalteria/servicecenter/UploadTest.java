/*
 * Runs each upload path of RTUpload (pasted files or an image, browsing and a drop) against an
 * UploadServer started per test on a free port and storing into a temp folder. openOn wires the
 * applet to that server and to the page's hook functions. waitForUploads syncs on the page's
 * report count. Results are checked in the stored files, in the page and in the fields the server
 * prints.
 */
package de.dalteria.servicecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.UploadServer;

public class UploadTest extends AppletTestCase {

	private HttpServer myServer;

	private File myStored;

	@Before
	public void startServer() throws Exception {
		myStored = tmp.newFolder("stored");
		myServer = UploadServer.start(0, myStored);
	}

	@After
	public void stopServer() {
		myServer.stop(0);
	}

	private RTUpload openOn(String pPath, String... pParams) throws Exception {
		// The fixed params go last: AppletPage keeps them in a HashMap, so a later name overwrites
		// an earlier one, e.g. a caller's uploadurl.
		String[] params = Arrays.copyOf(pParams, pParams.length + 3);
		params[pParams.length] = "uploadurl=http://localhost:" + myServer.getAddress().getPort() + pPath;
		params[pParams.length + 1] = "getpostvariablejsfunction=postVariables()";
		params[pParams.length + 2] = "postjsfunction=uploaded('$id$','$filename$','$info$')";
		return open(params);
	}

	private File file(String pName, String pContent) throws Exception {
		File file = new File(tmp.getRoot(), pName);
		Files.write(file.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static Transferable files(File... pFiles) {
		return transferable(DataFlavor.javaFileListFlavor, Arrays.asList(pFiles));
	}

	private String stored(String pName) throws Exception {
		return new String(Files.readAllBytes(new File(myStored, pName).toPath()), StandardCharsets.UTF_8);
	}

	/*
	 * Waits until the page has been told of pCount uploads and the buttons are back
	 */
	private static void waitForUploads(final RTUpload pApplet, final int pCount) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count is compared exactly with ==, so an extra report never matches and
				// shows up as a timeout.
				return page("uploads.length == " + pCount).equals(Boolean.TRUE) && part(pApplet, 0).isVisible()
						&& part(pApplet, 2).isVisible() && !part(pApplet, 3).isVisible();
			}
		});
	}

	/**
	 * Two pasted files make one report, with the server's ids joined by commas and the names
	 * joined the same way.
	 */
	@Test
	public void pastedFilesAreUploadedAndThePageIsTold() throws Exception {
		RTUpload applet = openOn("/upload");
		clipboard(files(file("a.txt", "alpha"), file("b.txt", "beta")));
		click(applet, 0);
		waitForUploads(applet, 1);
		assertEquals("alpha", stored("a.txt"));
		assertEquals("beta", stored("b.txt"));
		assertEquals("1,2", page("uploads[0][0]"));
		assertEquals("a.txt,b.txt", page("uploads[0][1]"));
	}

	@Test
	public void aPastedImageIsUploadedAsJpegUnderItsName() throws Exception {
		RTUpload applet = openOn("/upload");
		clipboard(transferable(DataFlavor.imageFlavor, new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB)));
		click(applet, 0);
		// answer types the name the applet asks for; it becomes shot.jpg on the server.
		answer("shot");
		waitForUploads(applet, 1);
		BufferedImage image = ImageIO.read(new File(myStored, "shot.jpg"));
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		// The copy in java.io.tmpdir must be gone after the upload.
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "shot.jpg").exists());

		click(applet, 0);
		answer("");
		waitForUploads(applet, 2);
		assertTrue(new File(myStored, "screenshot.jpg").exists());

		click(applet, 0);
		// With a slash in the name, saving fails; the second answer closes the error dialog, and
		// nothing is sent.
		answer("report 12/15");
		assertTrue(answer(null).startsWith("Could not save image"));
		assertEquals(Boolean.TRUE, page("uploads.length == 2"));

		clipboard(new StringSelection("text"));
		click(applet, 0);
		assertEquals("No suitable objects in the clipboard", answer(null));
	}

	@Test
	public void theBrowsedFileIsUploaded() throws Exception {
		RTUpload applet = openOn("/upload");
		File file = file("c.txt", "gamma");
		click(applet, 2);
		// Setting directory and file, then hiding the dialog, ends its modal show with c.txt
		// chosen, as pressing Open would.
		FileDialog dialog = waitForWindow(FileDialog.class);
		dialog.setDirectory(file.getParent());
		dialog.setFile(file.getName());
		dialog.setVisible(false);
		waitForUploads(applet, 1);
		assertEquals("gamma", stored("c.txt"));
	}

	@Test
	public void droppedFilesAreUploaded() throws Exception {
		RTUpload applet = openOn("/upload");
		final Transferable files = files(file("d.txt", "delta"), file("e.txt", "epsilon"));
		final DropTarget target = applet.getDropTarget();
		final int[] accepted = new int[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The overridden event hands over the files and records acceptDrop instead of
				// talking to a real drag source.
				target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
						DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
					public Transferable getTransferable() {
						return files;
					}

					public void acceptDrop(int pAction) {
						accepted[0] = pAction;
					}
				});
			}
		});
		waitForUploads(applet, 1);
		assertEquals("delta", stored("d.txt"));
		assertEquals("epsilon", stored("e.txt"));
		assertEquals(DnDConstants.ACTION_COPY, accepted[0]);
	}

	@Test
	public void theRequestCarriesTheFieldsAndAFailedUploadIsShown() throws Exception {
		// AppletPage splits at the first '=', so requestparameter is "kind=report&flag"; the
		// server prints each non-file field as name=value.
		RTUpload applet = openOn("/upload", "requestparameter=kind=report&flag");
		clipboard(files(file("f.txt", "phi")));
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The server thread prints through the same global System.out, so its lines are caught;
		// finally restores the console even when the wait fails.
		System.setOut(new PrintStream(out, true));
		try {
			click(applet, 0);
			waitForUploads(applet, 1);
		} finally {
			System.setOut(console);
		}
		List<String> lines = Arrays.asList(out.toString().split("\n"));
		assertTrue(lines.contains("kind=report"));
		// The test doesn't pass this field; it comes from the page's postVariables().
		assertTrue(lines.contains("ticket=4711"));
		assertFalse(out.toString().contains("\nflag="));

		// HttpServer answers 404 for /nothing. f.txt is still on the clipboard. Each open reruns
		// the page script, so the count restarts at 0.
		applet = openOn("/nothing");
		click(applet, 0);
		assertTrue(answer(null).startsWith("Upload failed!"));
		waitForUploads(applet, 0);

		applet = openOn("/upload");
		page("function postVariables() {}");
		click(applet, 0);
		waitForUploads(applet, 1);

		// Takes any path and reads the body away without keeping it; length 0 sends the answer
		// chunked.
		HttpServer drain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		drain.createContext("/", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				byte[] buffer = new byte[8192];
				while (pExchange.getRequestBody().read(buffer) > 0) {
				}
				pExchange.sendResponseHeaders(200, 0);
				pExchange.getResponseBody().write("<FILEID>9</FILEID>".getBytes(StandardCharsets.UTF_8));
				pExchange.close();
			}
		});
		drain.start();
		RandomAccessFile big = new RandomAccessFile(new File(tmp.getRoot(), "big.bin"), "rw");
		// 55% of the maximum heap, made without writing data; UploadServer runs in this JVM and
		// copies the whole body, so the drain server takes it.
		big.setLength(Runtime.getRuntime().maxMemory() * 55 / 100);
		big.close();
		clipboard(files(new File(tmp.getRoot(), "big.bin")));
		applet = open("uploadurl=http://127.0.0.1:" + drain.getAddress().getPort() + "/", "postjsfunction=uploaded('$id$')");
		System.gc();
		click(applet, 0);
		waitForUploads(applet, 1);
		drain.stop(0);
		assertEquals("9", page("uploads[0][0]"));
	}

	/**
	 * The hook quotes its arguments with single quotes, yet the apostrophe reaches the page
	 * intact; info is the full answer after a newline.
	 */
	@Test
	public void thePageGetsTheValuesEscaped() throws Exception {
		RTUpload applet = openOn("/upload");
		clipboard(files(file("it's.txt", "quoted")));
		click(applet, 0);
		waitForUploads(applet, 1);
		assertEquals("1", page("uploads[0][0]"));
		assertEquals("it's.txt", page("uploads[0][1]"));
		assertEquals("\n<FILEID>1</FILEID>", page("uploads[0][2]"));
	}

	@Test
	public void aTooLargeFileAndASecondUploadAreRefused() throws Exception {
		// A 5-byte file against MaxUploadSize=4 fills the template as "5 over 4"; the page is
		// still told once, yet nothing is stored.
		RTUpload applet = openOn("/upload", "MaxUploadSize=4", "text_filetolarge=$filesize$ over $maxfilesize$");
		clipboard(files(file("big.txt", "12345")));
		click(applet, 0);
		assertEquals("5 over 4", answer(null));
		waitForUploads(applet, 1);
		assertEquals(0, myStored.list().length);

		// Accepts connections but never answers, keeping the first upload in progress.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		applet = open("uploadurl=http://localhost:" + silent.getLocalPort() + "/upload");
		clipboard(transferable(DataFlavor.imageFlavor, new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)));
		click(applet, 0);
		answer("one");
		// Returns once the first upload has connected, so the second paste surely finds it
		// running.
		Socket upload = silent.accept();
		click(applet, 0);
		answer("two");
		assertEquals("Upload is still in progress!", answer(null));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "two.jpg").exists());
		silent.close();
		upload.close();
		// Closing both sockets ends the first upload; this closes the dialog that follows,
		// whatever it says, and one.jpg is then removed.
		answer(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !new File(System.getProperty("java.io.tmpdir"), "one.jpg").exists();
			}
		});
	}
}
