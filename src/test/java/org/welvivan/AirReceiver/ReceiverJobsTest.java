/*
 * End-to-end tests of the receiver's HTTP jobs. The real pipeline is bound once on a system-chosen
 * port, and each test acts as the sender over plain sockets, writing requests by hand and parsing
 * raw responses. Before each test, Player and an anonymous ImageListener replace the static
 * listeners and record every call in the shared calls queue. Tests poll that queue, with a timeout
 * where the receiver acts on its own threads. reverse opens the connections on which the receiver
 * sends its own requests, events and slideshow asset fetches, which the test then answers. Static
 * state in AirReceiver and HttpVideoHandler carries over between tests, so tests clear or set what
 * they depend on.
 */
package org.welvivan.AirReceiver;

import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nz.co.cyberex.android.airplay.network.http.HttpRequestEvent;
import nz.co.cyberex.android.airplay.network.http.reversedSlideShowChannel;
import nz.co.cyberex.android.airplay.video.HttpEventResponseHandler;
import nz.co.cyberex.android.airplay.video.HttpVideoHandler;
import nz.co.cyberex.android.airplay.video.SlideshowHandler;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The receiver's jobs, through the pipeline AirReceiver binds, with the test as the sender.
 */
class ReceiverJobsTest {
	/**
	 * A thread-safe queue, because the receiver's I/O threads add calls while the test thread
	 * polls them.
	 */
	static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	/**
	 * Written on a receiver thread inside ImageShow and read by the test after its poll returns.
	 */
	static volatile byte[] shown;
	static int port;
	static Player player;

	@BeforeAll
	static void bind() {
		// Port 0 lets the system choose a free port, read back from the bound channel. The server
		// stays up for every test in the class.
		port = ((InetSocketAddress) AirReceiver.bind(0).getLocalAddress()).getPort();
	}

	@BeforeEach
	void listeners() {
		// Emptied so a call left over from an earlier test cannot satisfy a later poll.
		calls.clear();
		player = new Player();
		AirReceiver.mVideoListener = player;
		AirReceiver.mImageListener = new ImageListener() {
			public void SlideshowStart() {}
			public void ImageLoading() {}
			public void ImageStop() { calls.add("ImageStop"); }
			public void ImageShow(int id) {
				// The content is copied before "ImageShow" is queued, so shown is already set when
				// the test's poll returns.
				shown = HttpVideoHandler.getImageContent(id).toByteArray();
				calls.add("ImageShow");
			}
		};
	}

	@Test
	void startListensWithHardwareAddressListenersAndATheme() throws Exception {
		// Clearing first makes the count after main exactly the one theme main registers. main
		// binds a second server on another system-chosen port.
		HttpVideoHandler.clearSlideShowTheme();
		AirReceiver.main(new String[] {"0"});
		assertNotNull(AirReceiver.HardwareAddressBytes);
		assertTrue(AirReceiver.mImageListener != null && AirReceiver.mVideoListener != null);
		assertEquals(1, HttpVideoHandler.mThemes.size());
	}

	@Test
	void serverInfoIsAPlistWithTheDeviceId() throws Exception {
		// A fixed address makes the formatting checkable: 0x1a, 0xbc, 0xfe and 0x7f show as the
		// upper-case "1A", "BC", "FE" and "7F".
		AirReceiver.HardwareAddressBytes = new byte[] {0x00, 0x1a, (byte) 0xbc, 0x01, (byte) 0xfe, 0x7f};
		NSDictionary info = plist(request("GET /server-info", "", new byte[0]));
		assertEquals("00:1A:BC:01:FE:7F", info.objectForKey("deviceid").toJavaObject());
		assertEquals(8311, info.objectForKey("features").toJavaObject());
		assertEquals("1.0", info.objectForKey("protovers").toJavaObject());
	}

	@Test
	void slideshowFeaturesListTheThemesLeft() throws Exception {
		HttpVideoHandler.clearSlideShowTheme();
		HttpVideoHandler.addSlideShowTheme("Classic", "Classic");
		HttpVideoHandler.addSlideShowTheme("KenBurns", "Ken Burns");
		// Deleting takes both the key and the display name, leaving only Classic.
		HttpVideoHandler.delSlideShowTheme("KenBurns", "Ken Burns");
		NSArray themes = (NSArray) plist(request("GET /slideshow-features", "", new byte[0])).objectForKey("themes");
		assertEquals(1, themes.count());
		assertEquals("Classic", ((NSDictionary) themes.objectAtIndex(0)).objectForKey("name").toJavaObject());
	}

	@Test
	void photoIsShownCachedOnlyOrDisplayedFromTheCache() throws Exception {
		// Contents are seeded by size, so the three photos differ and each check tells them apart.
		byte[] first = jpeg(20 * 1024), small = jpeg(1200), cached = jpeg(30 * 1024);
		// A plain PUT with a key shows the photo at once, and the exact bytes reach the listener.
		assertEquals(200, request("PUT /photo", "X-Apple-AssetKey: first\r\n", first).status);
		assertEquals("ImageShow", calls.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(first, shown);
		assertEquals(200, request("PUT /photo", "X-Apple-AssetKey: small\r\n", small).status);
		assertEquals("ImageShow", calls.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(small, shown);

		// cacheOnly stores the photo under its key but shows nothing, so no call arrives within
		// 300 ms.
		assertEquals(200, request("PUT /photo", "X-Apple-AssetKey: kept\r\nX-Apple-AssetAction: cacheOnly\r\n", cached).status);
		assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
		// displayCached with an empty body shows the bytes cached earlier under "kept".
		assertEquals(200, request("PUT /photo", "X-Apple-AssetKey: kept\r\nX-Apple-AssetAction: displayCached\r\n", new byte[0]).status);
		assertEquals("ImageShow", calls.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(cached, shown);
	}

	@Test
	void displayCachedOfAnUncachedKeyAnswers100() throws Exception {
		// A key that was never cached gets status 100, and no listener is called.
		assertEquals(100, request("PUT /photo", "X-Apple-AssetKey: never\r\nX-Apple-AssetAction: displayCached\r\n", new byte[0]).status);
		assertTrue(calls.isEmpty());
	}

	@Test
	void reverseTurnsTheConnectionIntoAnEventOrSlideshowChannel() throws Exception {
		try (Sender event = reverse("event"); Sender slides = reverse("slideshow")) {
			// After the upgrade, each reverse connection's context sits in a static field, with
			// the named handler for its purpose installed.
			assertTrue(HttpRequestEvent.mReverseChannel.getPipeline().get("event") instanceof HttpEventResponseHandler);
			assertTrue(reversedSlideShowChannel.mReverseChannel.getPipeline().get("slide") instanceof SlideshowHandler);
		}
	}

	@Test
	void slideshowFetchesAndShowsPhotosUntilTheSenderAnswers204() throws Exception {
		byte[] photo = jpeg(100 * 1024);
		try (Sender event = reverse("event"); Sender slides = reverse("slideshow")) {
			// With a theme and the state playing, the receiver answers with a plist, then asks
			// over the slideshow connection for asset 1.
			Message reply = request("PUT /slideshows/1", "", slideshow("playing", "<key>theme</key><string>Classic</string>"));
			assertEquals(200, reply.status);
			assertNotNull(plist(reply));
			assertTrue(slides.read().head.startsWith("GET /slideshows/1/assets/1 "));
			NSDictionary asset = new NSDictionary();
			asset.put("data", new NSData(photo));
			asset.put("key", 1);
			// The test answers as the sender would, with a binary plist holding the photo data and
			// its key.
			slides.send("HTTP/1.1 200 OK", "Content-Type: application/x-apple-binary-plist\r\n", BinaryPropertyListWriter.writeToArray(asset));
			// eventState answers each event with 200 before the next is read; "loading" comes
			// before "playing".
			assertEquals("loading", eventState(event));
			assertEquals("playing", eventState(event));
			assertEquals("ImageShow", calls.poll(5, TimeUnit.SECONDS));
			assertArrayEquals(photo, shown);

			assertTrue(slides.read().head.startsWith("GET /slideshows/1/assets/1 "));
			// A 204 answer to the next fetch ends the slideshow, which is reported as "stopped".
			slides.send("HTTP/1.1 204 No Content", "", new byte[0]);
			assertEquals("stopped", eventState(event));
		}
	}

	@Test
	void slideshowDoesNotRunWithoutAThemeNorAfterStopped() throws Exception {
		try (Sender event = reverse("event"); Sender slides = reverse("slideshow")) {
			request("PUT /slideshows/1", "", slideshow("playing", ""));
			// Without a theme key no fetch is made, so the read times out after 1.5 s.
			assertThrows(SocketTimeoutException.class, () -> slides.read(1500));

			request("PUT /slideshows/1", "", slideshow("playing", "<key>theme</key><string>Classic</string>"));
			assertTrue(slides.read().head.startsWith("GET /slideshows/1/assets/1 "));
			// The fetch at the line before is left unanswered; after "stopped", no further fetch
			// comes within 2.5 s.
			request("PUT /slideshows/1", "", slideshow("stopped", ""));
			assertThrows(SocketTimeoutException.class, () -> slides.read(2500));
		}
	}

	@Test
	void playTakesTextParametersOrABinaryPlist() throws Exception {
		// The text body is "name: value" lines separated by "\n", and the values reach play as
		// strings with the flag false.
		String text = "Content-Location: http://media.invalid/a.mp4\nStart-Position: 0.5\n";
		assertEquals(200, request("POST /play", "Content-Type: text/parameters\r\n", text.getBytes()).status);
		// The untimed poll relies on play having been called before the 200 answer arrives.
		assertEquals("play http://media.invalid/a.mp4 0.5 false", calls.poll());

		NSDictionary body = new NSDictionary();
		body.put("Content-Location", "http://media.invalid/b.mp4");
		// The real 0.25 in the plist reaches play as the string "0.25".
		body.put("Start-Position", 0.25);
		request("POST /play", "Content-Type: application/x-apple-binary-plist\r\n", BinaryPropertyListWriter.writeToArray(body));
		assertEquals("play http://media.invalid/b.mp4 0.25 false", calls.poll());
	}

	@Test
	void playWithABodyThatIsNotAPlistStillAnswersButPlaysNothing() throws Exception {
		// A body that is not a plist still gets 200, but play is never called.
		assertEquals(200, request("POST /play", "Content-Type: application/x-apple-binary-plist\r\n", "no plist".getBytes()).status);
		assertTrue(calls.isEmpty());
	}

	@Test
	void scrubReportsDurationAndPositionAndSeeks() throws Exception {
		player.position = "12.5";
		// The answer is built from getDuration and getCurPosition as two "name: value" lines.
		assertEquals("duration: 600.0\nposition: 12.5\n", new String(request("GET /scrub", "", new byte[0]).body));
		// The query value reaches seekTo unchanged, as the string "33.5".
		assertEquals(200, request("POST /scrub?position=33.5", "", new byte[0]).status);
		assertEquals("seekTo 33.5", calls.poll());
	}

	@Test
	void volumeAndRateReachThePlayer() throws Exception {
		// Both values pass through verbatim, including the minus sign and all six decimals.
		assertEquals(200, request("POST /volume?volume=-10.000000", "", new byte[0]).status);
		assertEquals(200, request("POST /rate?value=0.000000", "", new byte[0]).status);
		assertEquals("setVolume -10.000000", calls.poll());
		assertEquals("setRate 0.000000", calls.poll());
	}

	@Test
	void stopEndsPlaybackClosesTheConnectionAndForgetsCachedKeys() throws Exception {
		// A photo is cached first so the test can check that stop forgets it.
		request("PUT /photo", "X-Apple-AssetKey: stale\r\nX-Apple-AssetAction: cacheOnly\r\n", jpeg(10 * 1024));
		// A connection of its own lets the test see the receiver close it after the answer: the
		// next read gives -1.
		try (Sender sender = new Sender()) {
			sender.send("POST /stop HTTP/1.1", "", new byte[0]);
			assertEquals(200, sender.read().status);
			assertEquals(-1, sender.in.read());
		}
		// The player's stop comes first, then ImageStop on the image listener.
		assertEquals("stop", calls.poll());
		assertEquals("ImageStop", calls.poll());
		// Status 100 shows the key cached before stop is gone.
		assertEquals(100, request("PUT /photo", "X-Apple-AssetKey: stale\r\nX-Apple-AssetAction: displayCached\r\n", new byte[0]).status);
	}

	@Test
	void playbackInfoSaysNotReadyAloneOrTheWholeState() throws Exception {
		// When the player is not ready, the dictionary holds only readyToPlay, set to false.
		NSDictionary info = plist(request("GET /playback-info", "", new byte[0]));
		assertEquals(1, info.count());
		assertEquals(false, info.objectForKey("readyToPlay").toJavaObject());

		// Once ready, duration and rate come from Player's fixed 600.0 and 2.0, and
		// loadedTimeRanges' first entry also spans 600.
		player.ready = true;
		info = plist(request("GET /playback-info", "", new byte[0]));
		assertEquals(true, info.objectForKey("readyToPlay").toJavaObject());
		assertEquals(600.0, ((Number) info.objectForKey("duration").toJavaObject()).doubleValue());
		assertEquals(2.0, ((Number) info.objectForKey("rate").toJavaObject()).doubleValue());
		NSDictionary loaded = (NSDictionary) ((NSArray) info.objectForKey("loadedTimeRanges")).objectAtIndex(0);
		assertEquals(600.0, ((Number) loaded.objectForKey("duration").toJavaObject()).doubleValue());
	}

	@Test
	void authorizeAnswersPicDataAndPlayerGuid() throws Exception {
		String body = new String(request("POST /authorize", "", new byte[0]).body);
		// PIC-Data is sent empty; the Player-GUID value is not checked.
		assertTrue(body.startsWith("PIC-Data: \nPlayer-GUID: "));
	}

	@Test
	void endTimesAnswerErrorCodeZero() throws Exception {
		// Both end-time properties answer 200 with a plist whose errorCode is 0.
		for (String uri : new String[] {"/setProperty?forwardEndTime", "/setProperty?reverseEndTime"}) {
			Message answer = request("PUT " + uri, "", new byte[0]);
			assertEquals(200, answer.status);
			assertEquals(0, plist(answer).objectForKey("errorCode").toJavaObject());
		}
	}

	@Test
	void unknownRequestIs404() throws Exception {
		assertEquals(404, request("GET /nowhere", "", new byte[0]).status);
	}

	@Test
	void playerStateGoesToTheSenderAsAVideoEvent() throws Exception {
		try (Sender event = reverse("event")) {
			// The event goes over the event reverse connection as a POST carrying the session ID
			// from the reverse request.
			HttpRequestEvent.postEvent("paused");
			Message post = event.read();
			assertTrue(post.head.startsWith("POST /event "));
			assertTrue(post.head.contains("X-Apple-Session-ID: session"));
			NSDictionary state = plist(post);
			assertEquals("video", state.objectForKey("category").toJavaObject());
			assertEquals("paused", state.objectForKey("state").toJavaObject());
		}
	}

	/**
	 * Reads one event request, answers it with 200 and returns the state from its plist.
	 */
	static String eventState(Sender event) throws Exception {
		Message post = event.read();
		event.send("HTTP/1.1 200 OK", "", new byte[0]);
		return (String) plist(post).objectForKey("state").toJavaObject();
	}

	/**
	 * An XML plist body whose settings hold slideDuration 1 and the theme fragment inserted raw;
	 * passing "" leaves the theme out.
	 */
	static byte[] slideshow(String state, String theme) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n\t<key>settings</key>\n\t<dict>\n"
				+ "\t\t<key>slideDuration</key>\n\t\t<integer>1</integer>\n\t\t" + theme + "\n\t</dict>\n"
				+ "\t<key>state</key>\n\t<string>" + state + "</string>\n</dict>\n</plist>\n").getBytes();
	}

	/**
	 * Random bytes seeded by size, so one size always gives the same content, with the first two
	 * bytes set to 0xff and 0xd8.
	 */
	static byte[] jpeg(int size) {
		byte[] photo = new byte[size];
		new Random(size).nextBytes(photo);
		photo[0] = (byte) 0xff;
		photo[1] = (byte) 0xd8;
		return photo;
	}

	static NSDictionary plist(Message message) throws Exception {
		// The body must be an XML plist; XMLPropertyListParser does not read binary ones.
		return (NSDictionary) XMLPropertyListParser.parse(message.body);
	}

	/**
	 * Sends the upgrade request, expects 101 with the Upgrade header echoed, then waits for the
	 * receiver to take the connection over.
	 */
	static Sender reverse(String purpose) throws Exception {
		Sender sender = new Sender();
		sender.send("POST /reverse HTTP/1.1", "Upgrade: PTTH/1.0\r\nConnection: Upgrade\r\nX-Apple-Purpose: " + purpose
				+ "\r\nX-Apple-Session-ID: session\r\n", new byte[0]);
		Message answer = sender.read();
		assertEquals(101, answer.status);
		assertTrue(answer.head.contains("Upgrade: PTTH/1.0"));
		// the receiver swaps the handlers just after its answer has gone out
		for (int i = 0; i < 250; i++) {
			ChannelHandlerContext channel = purpose.equals("event") ? HttpRequestEvent.mReverseChannel : reversedSlideShowChannel.mReverseChannel;
			if (channel != null && sender.socket.getLocalSocketAddress().equals(channel.getChannel().getRemoteAddress()))
				return sender;
			Thread.sleep(20);
		}
		// fail always throws; the return only satisfies the compiler.
		return fail("no reverse channel");
	}

	/**
	 * One connection per request, closed after reading one response.
	 */
	static Message request(String request, String headers, byte[] body) throws IOException {
		try (Sender sender = new Sender()) {
			sender.send(request + " HTTP/1.1", headers, body);
			return sender.read();
		}
	}

	/**
	 * head is the start line and headers up to the blank line. status is 0 when the head is a
	 * request rather than a response.
	 */
	static class Message {
		String head;
		int status;
		byte[] body;
	}

	/** The sender's side of one connection. */
	static class Sender implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;

		Sender() throws IOException {
			socket = new Socket("127.0.0.1", port);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}

		void send(String startLine, String headers, byte[] body) throws IOException {
			OutputStream out = socket.getOutputStream();
			// Content-Length is always written, even when it is 0. Each header passed in must
			// already end with CRLF.
			out.write((startLine + "\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		}

		Message read() throws IOException {
			return read(5000);
		}

		Message read(int timeoutMillis) throws IOException {
			// The timeout applies to each blocking read, so a silent peer raises
			// SocketTimeoutException, which some tests expect.
			socket.setSoTimeout(timeoutMillis);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// The head is read one byte at a time until the first CRLFCRLF. A connection closed
			// earlier raises EOFException.
			while (!head.toString().endsWith("\r\n\r\n"))
				head.write(in.readByte());
			Message message = new Message();
			message.head = head.toString();
			String[] start = message.head.split(" ");
			// "HTTP/1.1 200 OK" splits so start[1] is "200", while a request head such as "POST
			// /event HTTP/1.1" gives 0.
			message.status = start[0].startsWith("HTTP/") ? Integer.parseInt(start[1]) : 0;
			int length = 0;
			for (String line : message.head.split("\r\n"))
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			message.body = new byte[length];
			// Blocks until exactly length bytes have arrived.
			in.readFully(message.body);
			return message;
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** Records what the receiver asks of the player; ready and position are set by a test. */
	static class Player implements VideoListener {
		/**
		 * ready starts false, and position starts at "0.0".
		 */
		boolean ready;
		String position = "0.0";

		/**
		 * Each call is recorded as its name and arguments joined by single spaces, the exact text
		 * the tests compare.
		 */
		public void play(String url, String startPosition, boolean flag) { calls.add("play " + url + " " + startPosition + " " + flag); }
		public void stop() { calls.add("stop"); }
		public void seekTo(String position) { calls.add("seekTo " + position); }
		public void setVolume(String volume) { calls.add("setVolume " + volume); }
		public void setRate(String rate) { calls.add("setRate " + rate); }
		/**
		 * Fixed values keep the scrub and playback-info answers predictable.
		 */
		public String getDuration() { return "600.0"; }
		public String getCurPosition() { return position; }
		public boolean getReadyToPlay() { return ready; }
		public double getRate() { return 2.0; }
	}
}
