/*
 * Checks that RTUpload shows its params in its four components, and that without uploadurl it
 * keeps its built-in tooltip and drop text.
 */
package de.dalteria.servicecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

public class StartTest extends AppletTestCase {

	@Test
	public void theParamsShowInTheComponentsAndNoUploadUrlKeepsTheDefaults() throws Exception {
		RTUpload applet = open("uploadurl=http://localhost/upload", "pastebuttontooltip=Paste it",
				"text_drop=Drop here", "Color1=#102030", "Color2=#10203");
		JButton paste = (JButton) part(applet, 0);
		assertEquals("Paste it", paste.getToolTipText());
		assertEquals(24, paste.getIcon().getIconWidth());
		assertEquals(new Color(0x10, 0x20, 0x30), paste.getBackground());
		// The label text is padded with two spaces on each side.
		assertEquals("  Drop here  ", ((JLabel) part(applet, 1)).getText());
		// The five-digit Color2 leaves the drop label at TABLINE2_COLOR.
		assertEquals(RTUpload.TABLINE2_COLOR, part(applet, 1).getBackground());
		assertEquals("Browse", ((JButton) part(applet, 2)).getText());
		assertFalse(part(applet, 3).isVisible());

		// Same texts but no uploadurl: the tooltip becomes empty, not null, and the label keeps
		// its default text.
		applet = open("pastebuttontooltip=Paste it", "text_drop=Drop here");
		assertEquals("", ((JButton) part(applet, 0)).getToolTipText());
		assertEquals("  Drop your file here.  ", ((JLabel) part(applet, 1)).getText());
	}
}
