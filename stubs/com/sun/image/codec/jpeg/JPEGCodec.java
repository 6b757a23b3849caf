// Stand-in for Sun's JPEG codec (com.sun.image.codec.jpeg), gone from the JDK since Java 7:
// only the member that RTUpload calls.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream pOutStream) {
		return new JPEGImageEncoder(pOutStream);
	}
}
