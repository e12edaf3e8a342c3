package nz.co.cyberex.android.airplay.network.rtp;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * An RTP packet held in the buffer it is sent as.
 */
public class RtpPacket {
	/**
	 * The buffer is kept as given, not copied, so writing into it changes the packet.
	 */
	private final ChannelBuffer mBuffer;

	public RtpPacket(ChannelBuffer buffer) {
		mBuffer = buffer;
	}

	public ChannelBuffer getBuffer() {
		return mBuffer;
	}
}
