/*
 * Rewires a connection into a reverse channel for slideshows. The constructor saves the context
 * and session id in static fields and swaps the pipeline to encode requests, decode responses and
 * pass them to SlideshowHandler. getSlideShowAsset then sends a GET for a fixed asset path on that
 * stored channel, so it needs a constructor call first.
 */
package nz.co.cyberex.android.airplay.network.http;

import nz.co.cyberex.android.airplay.video.SlideshowHandler;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class reversedSlideShowChannel {
    public static final String TAG = "reversedSlideShowChannel";
	public static ChannelHandlerContext mReverseChannel;
	public static String mSessionId;
	public reversedSlideShowChannel(ChannelHandlerContext channelCtx, String sessionId) {
		mReverseChannel = channelCtx;
		mSessionId = sessionId;
		mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
		mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
		mReverseChannel.getPipeline().replace("video", "slide", new SlideshowHandler());
	}
	
	
	public static void getSlideShowAsset(){
		DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
																HttpMethod.GET, "/slideshows/1/assets/1");
		request.setHeader("Accept", "application/x-apple-binary-plist");
		if(mSessionId != null){
			request.addHeader("X-Apple-Session-ID", mSessionId);
		}
		// No body is attached, so the length is 0.
		request.setHeader("Content-Length", 0);

		// Unlike the event poster, this method does not check isOpen before writing.
		mReverseChannel.getChannel().write(request);
	}
	
}
