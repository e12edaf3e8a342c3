/*
 * Netty encoder that replaces an outgoing RtpPacket with the buffer it wraps before it is written,
 * and passes any other message through unchanged.
 */
package nz.co.cyberex.android.airplay.network;

import nz.co.cyberex.android.airplay.network.rtp.RtpPacket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class RtpEncodeHandler extends OneToOneEncoder{
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel,
			Object msg) throws Exception {
		if(msg instanceof RtpPacket){
			return ((RtpPacket)msg).getBuffer();
		}
		return msg;
	}

	
}
