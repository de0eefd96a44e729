/*
 * Checks XmlMode against a small in-memory configuration: it reads values, attributes, child names
 * and a reverse lookup by attribute, then changes an attribute, saves to a temporary file and
 * reloads it into a fresh instance to see the change kept. The second test pins down that absent
 * nodes or attributes give false or null.
 */
package com.talderia.mcframe.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class XmlModeTest {

	/**
	 * Two value nodes under sys, plus devices whose children m40 and m41 carry value and desc; the
	 * assertions below rely on exactly these names.
	 */
	private static final String CFG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sys>"
			+ "<busAmount value=\"2\"/><printer value=\"N\"/>"
			+ "<devices><m40 value=\"L6310\" desc=\"A\"/><m41 value=\"L6320\" desc=\"B\"/></devices></sys>";

	@Test
	public void settingsAreReadSetSavedAndLoadedAgain() throws Exception {
		XmlMode x = new XmlMode();
		x.LoadCfgFile(new ByteArrayInputStream(CFG.getBytes(StandardCharsets.UTF_8)));
		assertEquals("2", x.GetNodeValue("busAmount"));
		assertEquals("B", x.GetNodeAttr("m41", "desc"));
		assertEquals(Arrays.asList("m40", "m41"), x.GetNodeChilds("devices"));
		assertEquals("m41", x.GetNodeNameByAttrValue("devices", "value", "L6320"));

		assertTrue(x.SetNodeAttr("busAmount", "value", "5"));
		File f = File.createTempFile("FDMSys", ".xml");
		f.deleteOnExit();
		assertTrue(x.SaveCfgFile(f));
		XmlMode again = new XmlMode();
		try (FileInputStream in = new FileInputStream(f)) {
			again.LoadCfgFile(in);
		}
		assertEquals("5", again.GetNodeValue("busAmount"));
	}

	@Test
	public void absentNodesAndAttributesFail() {
		XmlMode x = new XmlMode();
		x.LoadCfgFile(new ByteArrayInputStream(CFG.getBytes(StandardCharsets.UTF_8)));
		// printer exists but has no port attribute, so SetNodeAttr refuses rather than adding one.
		assertFalse(x.SetNodeAttr("printer", "port", "/dev/ttyS1"));
		assertFalse(x.SetNodeAttr("nosuch", "value", "1"));
		assertEquals(null, x.GetNodeAttr("busAmount", "nosuch"));
		assertEquals(null, x.GetNodeNameByAttrValue("devices", "value", "L9999"));
		// Loading a second document replaces the first, so later lookups see only m39 and m40.
		x.LoadCfgFile(new ByteArrayInputStream("<sys><devices><m39/><m40 value=\"L6310\"/></devices></sys>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("m40", x.GetNodeNameByAttrValue("devices", "value", "L6310"));   // a child without the attribute is passed
	}
}
