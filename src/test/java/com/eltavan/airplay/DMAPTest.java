/*
 * Checks DMAP's readers of request bodies. getStringValue searches the body for a four-letter tag
 * followed by a four-byte length and the value. getSlideShowData gives the length of the photo
 * data inside a binary plist and moves the buffer's reader index. parseBplist turns a binary plist
 * dictionary into an AttributeList of string values.
 */
package com.eltavan.airplay;

import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;

import nz.co.cyberex.android.airplay.network.xml.AttributeList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.jupiter.api.Test;

class DMAPTest {
	/**
	 * Builds the body "mlit", the tag, the four length bytes b0..b3 most significant first, then
	 * the value. The caller gives the length bytes separately, so they can disagree with the
	 * value's real length.
	 */
	static HttpRequest request(String code, int b0, int b1, int b2, int b3, String value) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.writeBytes(("mlit" + code).getBytes());
		content.write(b0);
		content.write(b1);
		content.write(b2);
		content.write(b3);
		content.writeBytes(value.getBytes());
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/");
		request.setContent(ChannelBuffers.wrappedBuffer(content.toByteArray()));
		return request;
	}

	@Test
	void stringValueIsReadAfterItsCodeAndBigEndianLength() {
		assertEquals("Album", DMAP.getStringValue("asal", request("asal", 0, 0, 0, 5, "Album")));
		String longer = "x".repeat(258);
		// The bytes 0,0,1,2 give 1*256 + 2 = 258, so the third byte counts.
		assertEquals(longer, DMAP.getStringValue("minm", request("minm", 0, 0, 1, 2, longer)));
		String value = "y".repeat(200);
		// 200 is negative as a signed Java byte, so this passes only if the length bytes are read
		// unsigned.
		assertEquals(value, DMAP.getStringValue("minm", request("minm", 0, 0, 0, 200, value)));
		// An extra byte before the tag still finds it, so the tag is searched for rather than read
		// at a fixed offset.
		assertEquals("Album", DMAP.getStringValue("asal", request("\rasal", 0, 0, 0, 5, "Album")));
	}

	@Test
	void stringValueIsNullWhenAbsentOverrunningOrNegative() {
		assertNull(DMAP.getStringValue("asar", request("asal", 0, 0, 0, 5, "Album")));
		// The length claims 9 bytes where only 5 remain, so the value would overrun the body.
		assertNull(DMAP.getStringValue("asal", request("asal", 0, 0, 0, 9, "Album")));
		// A top length byte of 0x80 makes the 32-bit length negative.
		assertNull(DMAP.getStringValue("asal", request("asal", 0x80, 0, 0, 5, "Album")));
	}

	@Test
	void slideShowDataFindsThePhotoLengthOrNothingOutsideABinaryPlist() throws Exception {
		NSDictionary asset = new NSDictionary();
		asset.put("data", new NSData(new byte[20000]));
		asset.put("key", 1);
		asset.put("slideshow-asset-Key-2026", "x");
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(BinaryPropertyListWriter.writeToArray(asset));
		// The result is the byte length of the data entry, 20000.
		assertEquals(20000, DMAP.getSlideShowData(buffer));
		// The binary plist begins with the letters "bplist", not zero, so the reader index has
		// moved, here onto the zero-filled data.
		assertEquals(0, buffer.getByte(buffer.readerIndex()));
		// Six bytes that hold no binary plist give 0.
		assertEquals(0, DMAP.getSlideShowData(ChannelBuffers.wrappedBuffer(new byte[] {(byte) 0xff, (byte) 0xd8, 0, 0, 0, 0})));
	}

	@Test
	void binaryPlistDictionaryGivesItsStringAndRealValuesByKey() throws Exception {
		NSDictionary play = new NSDictionary();
		play.put("Content-Location", "http://media.invalid/a.mp4");
		play.put("Start-Position", 0.5);
		AttributeList values = DMAP.parseBplist(ChannelBuffers.wrappedBuffer(BinaryPropertyListWriter.writeToArray(play)));
		assertEquals("http://media.invalid/a.mp4", values.getAttribute("Content-Location").getValue());
		// The real 0.5 comes back as its decimal string.
		assertEquals("0.5", values.getAttribute("Start-Position").getValue());
	}
}
