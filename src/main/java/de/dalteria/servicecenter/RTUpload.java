/*
 * Lets a browser page upload files to a configured URL by pasting from the clipboard, choosing a
 * file in a dialog, or dropping files onto the applet. Each path ends in sendFiles, which hides
 * the input controls, shows a progress bar and hands the files and a request parameter string to
 * an HttpFileUploader together with a Shared progress object. A 100 ms Swing timer polls that
 * Shared object, updates the bar, and once the finished flag is set again restores the controls,
 * deletes any temporary screenshot file and either calls a configured page script or shows the
 * error. The finished flag in Shared is also the gate that lets only one upload run at a time.
 */
package de.dalteria.servicecenter;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Serves as the single ActionListener for the paste button, the browse button and the upload
 * timer, and tells them apart by event source.
 */
public class RTUpload extends JApplet implements ActionListener {

	private static final long serialVersionUID = 1542074574911414508L;

	private JButton myPasteButton = null;

	private JButton myBrowseButton = null;

	private JLabel myDropLabel = null;

	private JPanel myPanel = null;

	private JProgressBar myProgressBar = null;

	/**
	 * Shared between this applet and the uploader; its finished flag starts true, which is what
	 * allows the first sendFiles call.
	 */
	private Shared myProgressBarCounter = new Shared();

	/**
	 * Fires every 100 ms into actionPerformed while an upload runs; it is started in sendFiles and
	 * stopped by the timer branch itself.
	 */
	private Timer myTimerUpload = new Timer(100, this);

	private File[] myFiles = null;

	private String myUploadUrl = "";

	private String myPasteIcon = "images/paste.gif";

	private String myPasteButtonTooltip = "";

	private String myPostJSFunction = "";

	private String myGetPostVariableJSFunction = "";

	private String myRequestParameter = "";

	/**
	 * Empty means no temporary file exists; it is set only for a pasted screenshot and cleared
	 * after the upload finishes.
	 */
	private String myTempFilePath = "";

	private Color myBGColor1 = null;

	private Color myBGColor2 = null;

	/**
	 * The value -1 means no size limit; it stays -1 when the parameter is missing or not a valid
	 * long.
	 */
	private long myMaxUploadSize = -1;

	private String TEXT_DROP = "Drop your file here.";

	private String TEXT_ENTERFILENAME = "Please enter a name for the screenshot";

	/**
	 * The $filesize$ and $maxfilesize$ placeholders are filled in by checkFileSize, first
	 * occurrence only.
	 */
	private String TEXT_FILETOLARGE = "The file you are trying to upload is too large ($filesize$Byte). The max. file upload size is $maxfilesize$Byte";

	public static final String PARAMTER_UPLOADURL = "uploadurl";

	public static final String PARAMTER_PASTEBUTTONTOOLTIP = "pastebuttontooltip";

	public static final String PARAMTER_POSTJSFUNCTION = "postjsfunction";

	public static final String PARAMTER_GETPOSTVARIABLEJSFUNCTION = "getpostvariablejsfunction";

	public static final String PARAMTER_REQUESTPARAMETER = "requestparameter";

	public static final String PARAMTER_TEXT_DROP = "text_drop";

	public static final String PARAMTER_TEXT_UPLOADING = "text_uploading";

	public static final String PARAMTER_TEXT_ENTERFILENAME = "text_enterfilename";

	public static final String PARAMTER_TEXT_FILETOLARGE = "text_filetolarge";

	public static final String PARAMTER_TABLINE1_COLOR = "Color1";

	public static final String PARAMTER_TABLINE2_COLOR = "Color2";

	public static final String PARAMTER_MAXUPLOADSIZE = "MaxUploadSize";
	
	public static final Color TABLINE1_COLOR = new Color(209, 218, 237);
	
	public static final Color TABLINE2_COLOR = new Color(230, 235, 249);

	public static final String DEFAULT_FILE_NAME = "screenshot.jpg";
	
	private OwnDropTargetAdapter myDropTargetAdapter;

	/*
	 * Applet initialization
	 */
	public void init() {

		// --- Get applet parameter ----------------------------------------
		debug("Trying to get Applet Parameter ...");
		// Parameters must be read before the components are built, since the texts, tooltip and
		// colours are used while building them.
		getAppletParameter();

		// --- Set look and feel -------------------------------------------
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			debug("Windows System look and feel set.");
		} catch (Exception ex) {
			debug("Unable to use system look and feel: " + ex);
		};

		try {

			// --- Create components -------------------------------------------
			myPanel = (JPanel) this.getContentPane();
			myPanel.setLayout(new FlowLayout());
			myPanel.setBackground(myBGColor1);

			myPasteButton = new JButton();
			myPasteButton.setToolTipText(myPasteButtonTooltip);
			myPasteButton.setBackground(myBGColor1);
			myPasteButton.setBorder(null);
			ImageIcon icon = createImageIcon(myPasteIcon, "");
			myPasteButton.setIcon(icon);
			myPasteButton.setPreferredSize(new Dimension(30, 30));
			myPasteButton.addActionListener(this);
			myPanel.add(myPasteButton);

			myDropLabel = new JLabel("  " + TEXT_DROP + "  ");
			myDropLabel.setPreferredSize(new Dimension(110, 30));
			myDropLabel.setOpaque(true);
			myDropLabel.setBackground(myBGColor2);
			myPanel.add(myDropLabel);

			myBrowseButton = new JButton();
			myBrowseButton.setText("Browse");
			myBrowseButton.addActionListener(this);
			myBrowseButton.setOpaque(true);
			myBrowseButton.setPreferredSize(new Dimension(30, 30));
			myPanel.add(myBrowseButton);

			myProgressBar = new JProgressBar();
			myProgressBar.setStringPainted(true);
			myPanel.add(myProgressBar);
			myProgressBar.setVisible(false);

			// --- Drag and Drop -----------------------------------------------
			myDropTargetAdapter = new OwnDropTargetAdapter();
			// The whole applet becomes the drop target, with copy or move allowed, so files can be
			// dropped anywhere on it.
			setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE,
                     myDropTargetAdapter, true));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void actionPerformed(ActionEvent e) {

		String fileNames;
		String fileIds;

		if (e.getSource() == myPasteButton) {
			debug("Paste button pressed");
			pasteClipboard();
		}

		if (e.getSource() == myBrowseButton) {
			debug("Browse button pressed");

			Frame frame = new Frame();
			FileDialog fileDialog = new FileDialog(frame, "Please choose a file:", FileDialog.LOAD);
			fileDialog.setVisible(true);

			if (fileDialog.getFile() != null) {
				File file = new File(fileDialog.getDirectory(), fileDialog.getFile());

				if (checkFileSize(file.length())) {
					File[] files = new File[1];
					files[0] = file;
					sendFiles(files);
				}
			}
			frame.dispose();
		}

		// Timer tick: either the upload is still running and only the bar is refreshed, or it has
		// finished and the applet is reset for the next upload.
		if (e.getSource() == myTimerUpload) {

			if (myProgressBarCounter.getFinished() == true) {

				fileNames = myProgressBarCounter.getFileNames();
				fileIds = myProgressBarCounter.getFileIds();

				// Stopping first keeps a later tick from running this finish handling a second
				// time.
				myTimerUpload.stop();

				// --- Errormessage ------------------------------------------------
				if (myProgressBarCounter.getLastError().length() == 0) {
					executePostJs(myPostJSFunction, fileIds, fileNames);
				} else {
					JOptionPane.showMessageDialog(RTUpload.this, "Upload failed! \n\n" + myProgressBarCounter.getLastError(), "Error", JOptionPane.ERROR_MESSAGE);

					myProgressBarCounter.setLastError("");
				}

				// With no pasted screenshot the path is empty and deleteFile does nothing.
				deleteFile(this.myTempFilePath);
				this.myTempFilePath = "";

				myProgressBar.setVisible(false);
				myProgressBar.setValue(0);
				myProgressBar.setString("");
				myPasteButton.setVisible(true);
				myDropLabel.setVisible(true);
				myBrowseButton.setVisible(true);

			} else {

				// For example a count of 42 and a name of "a.jpg" shows "a.jpg 42%" on the bar.
				int percent = myProgressBarCounter.getCount();
				String message = myProgressBarCounter.getName();

				myProgressBar.setValue(percent);
				myProgressBar.setString(message + " " + Integer.toString(percent) + "%");
			}
		}
	}

	/*
	 * Get Parameter from Applet tag
	 */
	private void getAppletParameter() {
		String parameter = "";

		try {

			// --- Get parameter upload url -------------------------------------
			parameter = getParameter(PARAMTER_UPLOADURL);
			if (parameter != null) {
				myUploadUrl = new String(parameter);
				debug(PARAMTER_UPLOADURL + "=\"" + myUploadUrl + "\"");
			} else {
				throw new Exception("Empty string for parameter " + PARAMTER_UPLOADURL + "!");
			}

			// --- Get parameter paste button tooltip -------------------------------------
			parameter = getParameter(PARAMTER_PASTEBUTTONTOOLTIP);
			if (parameter != null) {
				myPasteButtonTooltip = new String(parameter);
				debug("Text Paste=\"" + myPasteButtonTooltip + "\"");
			}

			// --- Get parameter drop text -------------------------------------
			parameter = getParameter(PARAMTER_TEXT_DROP);
			if (parameter != null) {
				TEXT_DROP = new String(parameter);
				debug("Text Drop=\"" + TEXT_DROP + "\"");
			}

			// --- Get parameter enter filename text -------------------------------------
			parameter = getParameter(PARAMTER_TEXT_ENTERFILENAME);
			if (parameter != null) {
				TEXT_ENTERFILENAME = new String(parameter);
				debug("Text Enter Filenname=\"" + TEXT_ENTERFILENAME + "\"");
			}

			// --- Get parameter file too large text -------------------------------------
			parameter = getParameter(PARAMTER_TEXT_FILETOLARGE);
			if (parameter != null) {
				TEXT_FILETOLARGE = new String(parameter);
				debug("Text File to Large=\"" + TEXT_FILETOLARGE + "\"");
			}

			// --- Get parameter PostJSFunction -------------------------------------
			parameter = getParameter(PARAMTER_POSTJSFUNCTION);
			if (parameter != null) {
				myPostJSFunction = new String(parameter);
				debug("PostJSFunction=\"" + myPostJSFunction + "\"");
			}

			// --- Get parameter GetPostVariableJSFunction -------------------------------------
			parameter = getParameter(PARAMTER_GETPOSTVARIABLEJSFUNCTION);
			if (parameter != null) {
				myGetPostVariableJSFunction = new String(parameter);
				debug("GetPostVariableJSFunction=\"" + myGetPostVariableJSFunction + "\"");
			}

			// --- Get parameter RequestParameter -------------------------------------
			parameter = getParameter(PARAMTER_REQUESTPARAMETER);
			if (parameter != null) {
				myRequestParameter = new String(parameter);
				debug("RequestParameter=\"" + myRequestParameter + "\"");
			}

			// --- Get parameter BG Color1 -------------------------------------
			myBGColor1 = TABLINE1_COLOR;

			parameter = getParameter(PARAMTER_TABLINE1_COLOR);
			if (parameter != null) {

				if (parameter.length() > 0) {

					try {
						// The first character is skipped and the next six are read as hex pairs,
						// so "#D1DAED" gives red 209, green 218, blue 237; a value shorter than
						// seven characters throws and is caught below.
						Integer r = Integer.valueOf(parameter.substring(1, 3), 16);
						Integer g = Integer.valueOf(parameter.substring(3, 5), 16);
						Integer b = Integer.valueOf(parameter.substring(5, 7), 16);

						myBGColor1 = new Color(r.intValue(), g.intValue(), b.intValue());
					} catch (Exception ex) {
						debug("Invalid BG1 Color=\"" + parameter + "\"");
					}

				}
				debug("BG Color1=\"" + myBGColor1.toString() + "\"");
			}

			// --- Get parameter BG Color2 -------------------------------------
			myBGColor2 = TABLINE2_COLOR;

			parameter = getParameter(PARAMTER_TABLINE2_COLOR);
			if (parameter != null) {

				if (parameter.length() > 0) {

					try {
						Integer r = Integer.valueOf(parameter.substring(1, 3), 16);
						Integer g = Integer.valueOf(parameter.substring(3, 5), 16);
						Integer b = Integer.valueOf(parameter.substring(5, 7), 16);

						myBGColor2 = new Color(r.intValue(), g.intValue(), b.intValue());
					} catch (Exception ex) {
						debug("Invalid BG2 Color=\"" + parameter + "\"");
					}

				}
				debug("BG Color2=\"" + myBGColor2.toString() + "\"");
			}

			// --- Get parameter MaxUploadSize -------------------------------------
			parameter = getParameter(PARAMTER_MAXUPLOADSIZE);
			if (parameter != null) {
				try {
					// For example "1048576" limits each file to 1048576 bytes; a value that is not
					// a long leaves the limit at -1.
					myMaxUploadSize = Long.parseLong(parameter);
				} catch (Exception ex) {
					debug("Invalid Value for " + PARAMTER_MAXUPLOADSIZE + " =" + parameter);
				}

				debug(PARAMTER_MAXUPLOADSIZE + "=\"" + myMaxUploadSize + "\"");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * Send files to the server
	 */
	void sendFiles(File[] pFiles) {
		HttpFileUploader fileUploader = null;
		String requestParameter = "";
		String postVariables = "";

		// Only one upload may run at a time; a second request while the flag is false only shows
		// an information dialog.
		if (myProgressBarCounter.getFinished() == true) {
			this.myFiles = pFiles;

			myPasteButton.setVisible(false);
			myDropLabel.setVisible(false);
			myBrowseButton.setVisible(false);

			myProgressBar.setVisible(true);
			myTimerUpload.start();

			try {
				// --- Init upload progress counter ----------------------------------
				myProgressBarCounter.setFinished(false);
				myProgressBarCounter.setCount(0);
				myProgressBarCounter.setName("");
				myProgressBarCounter.setInfo("");

				// --- Build request parameter ---------------------------------------
				requestParameter = new String(myRequestParameter);

				// The script result is joined to the static parameters with "&". For example,
				// "a=1" and "b=2" become "a=1&b=2". Either part may be empty without a stray "&",
				// and a script that gives nothing (null) adds nothing.
				if (myGetPostVariableJSFunction.length() > 0) {
					postVariables = executeJS(myGetPostVariableJSFunction);
					if (postVariables != null && postVariables.length() > 0) {
						if (requestParameter.length() > 0) {
							requestParameter += "&";
						}

						requestParameter += postVariables;
					}
				}

				// --- Send files ----------------------------------------------------
				fileUploader = new HttpFileUploader(this.myUploadUrl,this.myFiles,requestParameter,myProgressBarCounter);

				debug("Thread started ...");
				fileUploader.start();
				debug("Thread running ...");

				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(RTUpload.this, "Upload is still in progress!", "Info", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/*
	 * Send the content of the clipboard
	 */
	private void pasteClipboard() {

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		File[] files = null;
		File screenshotFile = null;

		try {
			// Files copied to the clipboard take priority; a screenshot is looked for only when no
			// file list is found or it is empty.
			files = getClipboardFiles();

		} catch (Exception ex) {
			debug("No files in the clipboard: " + ex);
		}

		if (files != null && files.length > 0) {

			for (int i = 0; i < files.length; i++) {
				// Files over the size limit are set to null in place rather than removed, so the
				// array keeps its length.
				if (!checkFileSize(files[i].length())) {
					files[i] = null;
				}
			}

			sendFiles(files);
		} else {

			BufferedImage screenshot = null;
			String fileName = "";

			try {
				screenshot = getScreenshotFromClipboard();
			} catch (Exception ex) {
				String message = ex.getMessage();

				setCursor(null);
				debug(message);
				JOptionPane.showMessageDialog(RTUpload.this, message, "Error", JOptionPane.ERROR_MESSAGE);
			}

			if (screenshot != null) {
				// Cancelling the dialog returns null and ends the paste with nothing sent.
				fileName = JOptionPane.showInputDialog(RTUpload.this, this.TEXT_ENTERFILENAME, RTUpload.DEFAULT_FILE_NAME);

				if (fileName != null) {

					if (fileName.compareTo("") == 0) {
						fileName = RTUpload.DEFAULT_FILE_NAME;
					}

					// The check is case sensitive, so "shot" becomes "shot.jpg" and "shot.JPG"
					// becomes "shot.JPG.jpg".
					if (!fileName.endsWith(".jpg")) {
						// --- Add ".jpg".
						fileName += ".jpg";
					}

					debug("file name: " + fileName);

					try {
						// The path is kept in myTempFilePath so the timer branch deletes the file
						// once the upload has finished. While an upload runs, the running one's
						// file and path stay, and sendFiles refuses this one.
						if (myProgressBarCounter.getFinished() == true) {
							myTempFilePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;
							screenshotFile = saveScreenshot(screenshot, myTempFilePath);
						}
					} catch (Exception ex) {
						debug("Could not save temporary file: " + ex);
						setCursor(null);
						JOptionPane.showMessageDialog(RTUpload.this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}

					try {
						File screenshotFiles[] = new File[1];
						// If an upload was already running, no file was saved and this element is
						// null; sendFiles then only shows its still in progress message.
						screenshotFiles[0] = screenshotFile;

						sendFiles(screenshotFiles);
					} catch (Exception ex) {
						setCursor(null);
						debug("Could not send screenshot to server: " + ex);
					}
				} else {
					setCursor(null);
				}
			} else {
				debug("Screenshot object is null.");
				setCursor(null);
			}
		}
	}

	/*
	 * Get a list of files from the system clipboard
	 */
	private File[] getClipboardFiles() throws Exception {

		Clipboard sysClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable clipboardData = sysClipboard.getContents(this);
		DataFlavor[] flavours = clipboardData.getTransferDataFlavors();

		for (int i = 0; i < flavours.length; i++) {
			// The file list flavour is matched by its full MIME type string, and the first
			// matching flavour decides the result.
			if (flavours[i].getMimeType().equals("application/x-java-file-list; class=java.util.List")) {
				try {
					List listOfFiles = (List) clipboardData.getTransferData(flavours[i]);

					if (listOfFiles.size() == 0) {
						return new File[0];
					}

					File[] files = new File[listOfFiles.size()];
					for (int j = 0; j < listOfFiles.size(); j++) {
						files[j] = (File) listOfFiles.get(j);
					}

					return files;

				} catch (UnsupportedFlavorException ex) {
					// Read failures are rethrown as plain exceptions, which pasteClipboard logs
					// before trying the screenshot path instead.
					throw new Exception("Flavour not supported: " + ex.toString());
				} catch (IOException ex) {
					throw new Exception("IO exception: " + ex.toString());
				}
			}
		}

		return new File[0];
	}

	/*
	 * Get a list of files from dropped data
	 */
	private File[] getDroppedFiles(Transferable clipboardData, DataFlavor[] flavours) {

		// Unlike the clipboard version, a failed read is only logged and the scan goes on to the
		// next flavour, ending with an empty array.
		for (int i = 0; i < flavours.length; i++) {
			if (flavours[i].getMimeType().equals("application/x-java-file-list; class=java.util.List")) {
				try {
					List listOfFiles = (List) clipboardData.getTransferData(flavours[i]);

					File[] files = new File[listOfFiles.size()];
					for (int j = 0; j < listOfFiles.size(); j++) {
						files[j] = (File) listOfFiles.get(j);
					}

					return files;

				} catch (UnsupportedFlavorException ex) {
					debug("Flavour not supported: " + ex.toString());
				} catch (IOException ex) {
					debug("IO exception: " + ex.toString());
				}
			}
		}

		return new File[0];
	}

	/*
	 * Get a Screenshot from the system Clipboard
	 */
	private BufferedImage getScreenshotFromClipboard() throws Exception {

		Clipboard sysClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable clipboardData = sysClipboard.getContents(this);
		DataFlavor[] flavours = clipboardData.getTransferDataFlavors();

		// --- Only the first flavour is checked
		if (flavours.length > 0) {

			// A clipboard whose first flavour is not an image makes this throw, and pasteClipboard
			// shows that message in an error dialog; an empty flavour list returns null instead.
			if (flavours[0].getMimeType().equals("image/x-java-image; class=java.awt.Image")) {
				try {
					// The image is cast straight to BufferedImage because saveScreenshot needs one
					// for the JPEG encoder.
					BufferedImage image = (BufferedImage) clipboardData.getTransferData(flavours[0]);
					return image;
				} catch (UnsupportedFlavorException ex) {
					throw new Exception("Flavour not supported: " + ex.toString());
				} catch (IOException ex) {
					throw new Exception("IO exception: " + ex.toString());
				}
			}

			throw new Exception("No suitable objects in the clipboard");
		}

		return null;

	}

	/*
	 * Save screenshot to file
	 */
	private File saveScreenshot(BufferedImage pScreenshot, String pFileName) throws Exception {

		OutputStream outStream = null;
		File imageFile = null;

		try {

			imageFile = new File(pFileName);

			outStream = new BufferedOutputStream(new FileOutputStream(imageFile));
			// Encodes with the JPEG codec from the com.sun.image.codec.jpeg package, writing
			// through a buffered stream to the target file.
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(outStream);

			encoder.encode(pScreenshot);

			debug("Temporary file successfully saved: " + imageFile.getCanonicalPath());

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure is rethrown with its cause in the message, and pasteClipboard shows that
			// message to the user.
			throw new Exception("Could not save image: " + ex.toString());
		} finally {
			try {
				if (outStream != null) {
					outStream.flush();
				}
				outStream.close();
			} catch (Throwable ex) {
				debug("Could not close output strem:");
				ex.printStackTrace();
			}
		}

		return imageFile;
	}

	/*
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected ImageIcon createImageIcon(String path, String description) {

		// A relative path is resolved against this class's package, so the paste icon is looked up
		// next to RTUpload in the classpath.
		URL imgURL = getClass().getResource(path);

		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			// A null return leaves the paste button without an icon; init does not check for it.
			return null;
		}
	}

	/*
	 * Execute Java Script function
	 */
	private void executePostJs(String pPostJSFunction, String pID, String pFilename) {

		if (pPostJSFunction.length() > 0) {
			String js = new String(pPostJSFunction);
			String javaScriptUrl = "";

			// Each placeholder is replaced only at its first occurrence; the value is escaped for
			// a JavaScript string first and then quoted so any $ or backslash in it is inserted
			// literally. For example "done('$id$')" with id "7" gives "done('7')".
			js = js.replaceFirst("\\$id\\$", Matcher.quoteReplacement(escapeJsString(pID)));
			js = js.replaceFirst("\\$filename\\$", Matcher.quoteReplacement(escapeJsString(pFilename)));
			js = js.replaceFirst("\\$info\\$", Matcher.quoteReplacement(escapeJsString(myProgressBarCounter.getInfo())));

			// The script is sent through executeJS with this prefix added in front.
			javaScriptUrl = "javascript:" + js;

			debug("Execute JavaScript: " + javaScriptUrl);

			executeJS(javaScriptUrl);
		}
	}

	/*
	 * Escape a value for use inside a JavaScript string literal
	 */
	private String escapeJsString(String pValue) {
		if (pValue == null) {
			return "";
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example it's becomes it\'s.
		return pValue.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/*
	 * Execute Java Script function
	 */
	private String executeJS(String pFunction) {
		String retValue = null;

		try {
			
			Method getWindowMethod = null;
			Method evalMethod = null;

			Object window = null;
			Object result = null;

			// JSObject is looked up by name and called by reflection, so the class is needed only
			// at run time when a script is actually run.
			Class jsObjectClass = Class.forName("netscape.javascript.JSObject");
			Method[] methods = jsObjectClass.getMethods();

			for (int i = 0; i < methods.length; i++) {
				// Methods are matched by name alone; if several share a name, the last one in the
				// array is kept.
				if (methods[i].getName().compareTo("getWindow") == 0) {
					getWindowMethod = methods[i];
				} else if (methods[i].getName().compareTo("eval") == 0) {
					evalMethod = methods[i];
				}
			}

			Object[] params = new Object[1]; // just creates an array of size 1
												
			params[0] = this;

			// getWindow is static, so the receiver passed to invoke is not used; the applet itself
			// is the argument that picks its page window.
			window = getWindowMethod.invoke(jsObjectClass, params);

			params[0] = pFunction;

			result = evalMethod.invoke(window, params);

			if (result instanceof String) {
				retValue = (String) result;
			} else {
				// A result that is not a String is turned into text; a null result throws here and
				// ends up as the logged error and a null return.
				retValue = result.toString();
			}

			debug("JS returned " + retValue);
		} catch (Exception ex) {
			debug("Error: " + ex);
		}

		// Null tells sendFiles that the script gave no variables, so nothing is appended to the
		// request parameters.
		return retValue;
	}

	/*
	 * Delete file
	 */
	private boolean deleteFile(String pFilePath) {
		boolean retValue = true;
		File file = null;

		try {
			// An empty path is the "no temporary file" case from the timer branch and is skipped.
			if (pFilePath.length() > 0) {
				file = new File(pFilePath);

				file.delete();
			}
		} catch (Exception ex) {
			debug("Error: Can not delete File " + pFilePath + "\n" + ex.toString());
		}

		return retValue;
	}

	/*
	 * Check if filesize does not exceed MaxUploadSize (-1 means no limit)
	 */
	private boolean checkFileSize(long pFileSize) {
		boolean retValue = true;

		debug("Filesize=" + pFileSize + " MaxUploadSize=" + myMaxUploadSize);

		// A file exactly at the limit passes. For example with a limit of 1000 a 1500 byte file
		// shows the message with 1500 and 1000 filled in and returns false.
		if ((pFileSize > myMaxUploadSize) && (myMaxUploadSize != -1)) {

			String msg;

			msg = this.TEXT_FILETOLARGE.replaceFirst("\\$filesize\\$", String.valueOf(pFileSize));
			msg = msg.replaceFirst("\\$maxfilesize\\$", String.valueOf(myMaxUploadSize));

			JOptionPane.showMessageDialog(RTUpload.this, msg, "Info", JOptionPane.INFORMATION_MESSAGE);

			retValue = false;
		}

		return retValue;
	}

	/*
	 * Write debug message
	 */
	private void debug(String pMessage) {
		// Each message goes to standard output prefixed with the current date and time.
		System.out.println((new Date().toString()) + ": " + pMessage);
	}

	// =====================================================================================
	// === Inner class: OwnDropTargetAdapter ===============================================
	// =====================================================================================
	class OwnDropTargetAdapter extends DropTargetAdapter {

		public void dragEnter(DropTargetDragEvent e) {

		}

		public void dragExit(DropTargetEvent e) {
			System.out.println("dragExit");

		}

		public void dragOver(DropTargetDragEvent e) {

		}

		public void dropActionChanged(DropTargetDragEvent e) {
			System.out.println("dropActionChanged");
		}

		/**
		 * Called on the event thread when files are dropped, so size dialogs and sendFiles run
		 * there just as they do for the buttons.
		 */
		public void drop(DropTargetDropEvent e) {			

			// Every drop is accepted as a copy before its content is read, so the source keeps
			// its files.
			e.acceptDrop(DnDConstants.ACTION_COPY);
			
			Transferable clipboardData = e.getTransferable();
			DataFlavor[] flavours = clipboardData.getTransferDataFlavors();
			
			File[] files = getDroppedFiles(clipboardData, flavours);
			// The drop is reported as successful only when at least one file was read, before any
			// size check.
			e.dropComplete(files.length > 0);

			for (int i = 0; i < files.length; i++) {
				debug("dropped file: " + files[i].getName());
				// As with pasted files, oversized entries become null while the others keep their
				// positions.
				if (!checkFileSize(files[i].length())) {
					debug("dropped file to big: " + files[i].getName() + "Size=" + String.valueOf(files[i].length()));
					files[i] = null;
				}
			}

			if (files != null && files.length > 0) {
				sendFiles(files);
			}
		}
	}

	/**
	 * Holds the upload state written on one side and read by the timer on the event thread; every
	 * accessor is synchronized so each value is read and written as a whole.
	 */
	public class Shared {
		private int myCount = 0;

		private String myName = "";

		private String myInfo = "";

		/**
		 * True both before the first upload and after each one ends; sendFiles and pasteClipboard
		 * use it to decide whether a new upload may start.
		 */
		private boolean myFinished = true;

		private String myFileNames = "";

		private String myFileIds = "";

		/**
		 * An empty string means no error; the timer branch clears it after showing it so the next
		 * upload starts clean.
		 */
		private String myLastError = "";

		synchronized int getCount() {
			return myCount;
		}

		synchronized void setCount(int pCount) {
			myCount = pCount;
		}

		synchronized String getName() {
			return myName;
		}

		synchronized void setName(String pName) {
			myName = pName;
		}

		synchronized String getInfo() {
			return myInfo;
		}

		synchronized void setInfo(String pInfo) {
			myInfo = pInfo;
		}

		synchronized boolean getFinished() {
			return myFinished;
		}

		synchronized void setFinished(boolean pFinished) {
			myFinished = pFinished;
		}

		synchronized String getFileIds() {
			return myFileIds;
		}

		synchronized void setFileIds(String pFileIds) {
			myFileIds = pFileIds;
		}

		synchronized String getFileNames() {
			return myFileNames;
		}

		synchronized void setFileNames(String pFilenames) {
			myFileNames = pFilenames;
		}

		synchronized String getLastError() {
			return myLastError;
		}

		synchronized void setLastError(String pErrorMessage) {
			myLastError = pErrorMessage;
		}
	}

}
