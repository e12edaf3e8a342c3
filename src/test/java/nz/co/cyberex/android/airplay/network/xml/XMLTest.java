/*
 * Round trip through XML: getXmlContent writes an AttributeList as a plist document with the
 * standard plist DOCTYPE, and xmlParse reads it back as typed attributes.
 */
package nz.co.cyberex.android.airplay.network.xml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XMLTest {
	@Test
	void writtenPlistReadsBackWithItsTypes() throws Exception {
		AttributeList written = new AttributeList();
		written.add(new Attribute("slideDuration", 3));
		written.add(new Attribute("position", 12.5f));
		written.add(new Attribute("theme", "Classic"));
		written.add(new Attribute("readyToPlay", true));
		written.add(new Attribute("data", new byte[] {1, 2, 3}));
		String xml = new XML().getXmlContent(written);
		assertTrue(xml.contains("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"));

		// Putting each tag on its own line checks that reading copes with whitespace between
		// elements.
		AttributeList read = XML.xmlParse(xml.replace("><", ">\n  <"));
		// Five attributes are written but four are read back, because the boolean is dropped. The
		// integer and real keep their types, and data comes back as Base64: {1, 2, 3} gives
		// "AQID".
		assertEquals(4, read.size());
		assertEquals("integer", read.getAttribute("slideDuration").getType());
		assertEquals("3", read.getAttribute("slideDuration").getValue());
		assertEquals("real", read.getAttribute("position").getType());
		assertEquals("12.5", read.getAttribute("position").getValue());
		assertEquals("Classic", read.getAttribute("theme").getValue());
		assertNull(read.getAttribute("readyToPlay"));
		assertEquals("AQID", read.getAttribute("data").getValue());
	}
}
