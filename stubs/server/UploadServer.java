// Stand-in for the service center's upload endpoint: POST /upload takes the applet's
// multipart/form-data request, stores the "blob" part and answers <FILEID>n</FILEID>.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

	/*
	 * Usage: UploadServer <port> <folder>
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int pPort, final File pFolder) throws IOException {
		pFolder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		server.createContext("/upload", new HttpHandler() {
			private int myStored = 0;

			public void handle(HttpExchange pExchange) throws IOException {
				String answer = "No file in the request";
				if ("POST".equals(pExchange.getRequestMethod())) {
					String contentType = pExchange.getRequestHeaders().getFirst("Content-Type");
					String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
					// ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
					String body = new String(readAll(pExchange.getRequestBody()), StandardCharsets.ISO_8859_1);
					String[] parts = body.split(Pattern.quote(boundary));
					for (int i = 1; i < parts.length; i++) {
						int headerEnd = parts[i].indexOf("\r\n\r\n");
						if (headerEnd < 0) {
							continue;
						}
						String header = parts[i].substring(0, headerEnd);
						String value = parts[i].substring(headerEnd + 4, parts[i].length() - 2);
						Matcher name = NAME.matcher(header);
						Matcher fileName = FILENAME.matcher(header);
						if (!name.find()) {
							continue;
						}
						if (name.group(1).equals("blob") && fileName.find()) {
							OutputStream out = new FileOutputStream(new File(pFolder, fileName.group(1)));
							out.write(value.getBytes(StandardCharsets.ISO_8859_1));
							out.close();
							answer = "<FILEID>" + (++myStored) + "</FILEID>";
							System.out.println("stored " + fileName.group(1));
						} else {
							System.out.println(name.group(1) + "=" + value);
						}
					}
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				pExchange.sendResponseHeaders(200, bytes.length);
				pExchange.getResponseBody().write(bytes);
				pExchange.close();
			}
		});
		server.start();
		return server;
	}

	private static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = pIn.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
