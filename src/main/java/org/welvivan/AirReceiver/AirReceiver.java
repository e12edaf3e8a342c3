/*
 * Starts the receiver and serves its HTTP requests. main takes the port from the first argument or
 * 7000 and records a hardware address as the device id. It then puts the image and video listeners
 * into static fields, registers one slideshow theme, and binds. Requests reach the players through
 * those static fields, which the tests replace directly. bind gives each accepted connection its
 * own HTTP decoder, encoder and HttpVideoHandler, under names other code looks up.
 */
package org.welvivan.AirReceiver;

import com.eltavan.util.Debug;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.Executors;

import nz.co.cyberex.android.airplay.video.HttpVideoHandler;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * The receiver's start: serves the video and photo requests over HTTP.
 */
public class AirReceiver {
	public static final String TAG = "AirReceiver";
	public static final int DEFAULT_PORT = 7000;

	/**
	 * Set by main, or directly by tests before they send requests; the tests show photo and video
	 * requests reaching the listeners through these fields.
	 */
	public static ImageListener mImageListener;
	public static VideoListener mVideoListener;
	/**
	 * Stays null until main finds an interface with a hardware address; the first such interface
	 * in enumeration order wins.
	 */
	public static byte[] HardwareAddressBytes;

	public static void main(String[] args) throws Exception {
		// A non-numeric argument throws NumberFormatException; port 0 lets the system pick a free
		// port, as the tests do.
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;

		// Interfaces without a hardware address, for which getHardwareAddress returns null, are
		// skipped.
		for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] address = iface.getHardwareAddress();
			if (address != null) {
				HardwareAddressBytes = address;
				break;
			}
		}
		mImageListener = new PhotoScreenStandIn();
		mVideoListener = new VideoPlayerStandIn();
		HttpVideoHandler.addSlideShowTheme("Classic", "Classic");

		// main returns right after binding, while the server keeps running on the pool threads.
		Channel channel = bind(port);
		Debug.i(TAG, "listening on " + channel.getLocalAddress() + ", deviceid " + toMacString(HardwareAddressBytes));
	}

	/**
	 * Binds the HTTP server; each connection gets the "decoder", "encoder" and "video" handlers
	 * that the reverse channels replace by those names.
	 */
	public static Channel bind(int port) {
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// The factory runs once per accepted connection, so handler instances are never shared
		// between connections.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("video", new HttpVideoHandler());
				return pipeline;
			}
		});
		return bootstrap.bind(new InetSocketAddress(port));
	}

	/**
	 * @return the address as upper-case hex bytes joined by colons, "AA:BB:CC:DD:EE:FF"
	 */
	public static String toMacString(byte[] address) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < address.length; i++) {
			// A colon goes before every byte but the first, so an empty array gives "".
			if (i > 0)
				mac.append(':');
			// Masking turns the signed byte into 0..255. For example, (byte) 0xfe is -2, and -2 &
			// 0xff = 254, which formats as "FE" rather than a sign-extended value.
			mac.append(String.format("%02X", address[i] & 0xff));
		}
		return mac.toString();
	}
}
