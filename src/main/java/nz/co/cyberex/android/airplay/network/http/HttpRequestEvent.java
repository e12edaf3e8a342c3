/*
 * Turns an accepted connection into a reverse channel that sends event notifications to the peer
 * as HTTP POSTs to /event. The constructor stores the context and session id in static fields. It
 * also swaps the pipeline codecs so this side encodes requests and decodes responses, and it hands
 * replies to HttpEventResponseHandler. postEvent and postSlideshowEvent then build a plist body
 * through XML and write it on the stored channel. A constructor call must therefore come first,
 * and the most recently constructed instance decides where every later event goes.
 */
package nz.co.cyberex.android.airplay.network.http;

import com.eltavan.util.Debug;

import nz.co.cyberex.android.airplay.network.xml.Attribute;
import nz.co.cyberex.android.airplay.network.xml.AttributeList;
import nz.co.cyberex.android.airplay.network.xml.XML;
import nz.co.cyberex.android.airplay.video.HttpEventResponseHandler;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class HttpRequestEvent {
    public static final String TAG = "HttpRequestEvent";
	/**
	 * Static, so both post methods use the last context passed to any constructor; it stays null
	 * until one is built, and posting before that throws NullPointerException.
	 */
	public static ChannelHandlerContext mReverseChannel;
	public static String mSessionId;
	public static final String REVERS_EVENT = "/event";
	
	public HttpRequestEvent(ChannelHandlerContext channelCtx, String sessionId) {
		mReverseChannel = channelCtx;
		mSessionId = sessionId;
		// Each replace keeps the existing handler name, so "encoder" and "decoder" still resolve
		// to the swapped codecs; the "video" handler is renamed "event".
		mReverseChannel.getPipeline().replace("encoder", "encoder", new HttpRequestEncoder());
		mReverseChannel.getPipeline().replace("decoder", "decoder", new HttpResponseDecoder());
		mReverseChannel.getPipeline().replace("video", "event", new HttpEventResponseHandler());
	}
	
	public static void postEvent(String event){
		DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
																HttpMethod.POST, REVERS_EVENT);
		request.setHeader("Content-Type", "text/x-apple-plist+xml");
		if(mSessionId != null){
			request.addHeader("X-Apple-Session-ID", mSessionId);
		}
		XML xml = new XML();
		AttributeList attrList = new AttributeList();
		attrList.add(new Attribute("category", "video"));
		// The plist sessionID is fixed at 3, separate from the mSessionId sent in the header.
		attrList.add(new Attribute("sessionID", 3));
		attrList.add(new Attribute("state", event));
		
		String content = xml.getXmlContent(attrList);
		// Capacity is the character count; the dynamic buffer grows if getBytes yields more bytes,
		// and Content-Length below uses writerIndex, the real byte count.
		ChannelBuffer buffer = new DynamicChannelBuffer(content.length());
		buffer.writeBytes(content.getBytes());
		request.setContent(buffer);
		request.setHeader("Content-Length", buffer.writerIndex());
		Debug.i(TAG, "HttpRequest="+request.getUri()+"--"+event);
		// If the channel has closed, the event is dropped without any error.
		if(mReverseChannel.getChannel().isOpen())
			mReverseChannel.getChannel().write(request);
	}
	
	public static void postSlideshowEvent(String event){
		DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
																HttpMethod.POST, REVERS_EVENT);
		request.setHeader("Content-Type", "text/x-apple-plist+xml");
		if(mSessionId != null){
			request.addHeader("X-Apple-Session-ID", mSessionId);
		}
		XML xml = new XML();
		AttributeList attrList = new AttributeList();
		attrList.add(new Attribute("category", "photo"));
		// Same request as postEvent, except the category is photo and sessionID is 38.
		attrList.add(new Attribute("sessionID", 38));
		attrList.add(new Attribute("state", event));
		
		String content = xml.getXmlContent(attrList);
		ChannelBuffer buffer = new DynamicChannelBuffer(content.length());
		buffer.writeBytes(content.getBytes());
		request.setContent(buffer);
		request.setHeader("Content-Length", buffer.writerIndex());
		Debug.i(TAG, "HttpRequest="+request.getUri()+"--"+event);
		if(mReverseChannel.getChannel().isOpen())
			mReverseChannel.getChannel().write(request);
	}
	
}
