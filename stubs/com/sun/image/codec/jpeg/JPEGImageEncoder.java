// Stand-in for Sun's JPEG codec (com.sun.image.codec.jpeg), gone from the JDK since Java 7:
// writes the image as JPEG through javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private OutputStream myOutStream;

	JPEGImageEncoder(OutputStream pOutStream) {
		myOutStream = pOutStream;
	}

	public void encode(BufferedImage pImage) throws IOException {
		BufferedImage image = pImage;
		// ImageIO's JPEG writer refuses an alpha channel, so such an image is drawn onto RGB first.
		if (pImage.getColorModel().hasAlpha()) {
			image = new BufferedImage(pImage.getWidth(), pImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			image.createGraphics().drawImage(pImage, 0, 0, null);
		}
		if (!ImageIO.write(image, "jpg", myOutStream)) {
			throw new IOException("No JPEG writer for the image");
		}
	}
}
