/*
 * Runs RtpEncodeHandler alone in an encoder embedder. An RtpPacket goes out as its own buffer, the
 * very same instance, and any other message passes through unchanged and in order.
 */
package nz.co.cyberex.android.airplay.network;

import static org.junit.jupiter.api.Assertions.*;

import nz.co.cyberex.android.airplay.network.rtp.RtpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.jupiter.api.Test;

class RtpEncodeHandlerTest {
	@Test
	void packetGoesOutAsItsBufferAndOtherMessagesPassUnchanged() {
		EncoderEmbedder<Object> pipeline = new EncoderEmbedder<Object>(new RtpEncodeHandler());
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(new byte[] {(byte) 0x80, 0x60, 0, 1});
		pipeline.offer(new RtpPacket(buffer));
		pipeline.offer("other");
		assertSame(buffer, pipeline.poll());
		assertEquals("other", pipeline.poll());
	}
}
