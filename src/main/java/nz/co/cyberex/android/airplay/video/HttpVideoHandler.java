/*
 * Serves a media receiver's HTTP control protocol as a Netty upstream handler. messageReceived
 * sends each decoded request, by URI and method, to a handler that drives the slideshow thread,
 * the video listener or the image listener, and writes an HTTP response. Photo uploads span
 * several calls: photoReceived prepares a CacheBuffer slot, chunkedReceived and chunkTrailReceived
 * append the body to bOutputStream and that slot, and the trailer step advances the write slot and
 * asks the image listener to show the image. Most state is static and so shared by every handler
 * instance: the cache array and ring, the key and action of the last photo request, the reverse
 * channels and the theme list. Chunk messages therefore depend on photoReceived having set up the
 * slot and stream first.
 */
package nz.co.cyberex.android.airplay.video;

import com.eltavan.airplay.CacheBuffer;
import com.eltavan.airplay.CycleLinkedList;
import com.eltavan.airplay.SlideshowThread;
import com.eltavan.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import nz.co.cyberex.android.airplay.network.http.HttpRequestEvent;
import nz.co.cyberex.android.airplay.network.http.reversedSlideShowChannel;
import nz.co.cyberex.android.airplay.network.xml.Attribute;
import nz.co.cyberex.android.airplay.network.xml.AttributeList;
import nz.co.cyberex.android.airplay.network.xml.XML;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.DefaultHttpChunkTrailer;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.welvivan.AirReceiver.AirReceiver;

import uk.co.sromo.blister.BPDict;
import uk.co.sromo.blister.BPItem;
import uk.co.sromo.blister.BinaryPlist;

public class HttpVideoHandler extends SimpleChannelUpstreamHandler {
	public final static String TAG = "HttpVideoHandler";
	/**
	 * Values compared with the "state" entry of a slideshow plist; VIDEO_STOP is also posted as a
	 * slideshow event by stopSlideshow.
	 */
	public final static String VIDEO_LOADING = "loading";
	public final static String VIDEO_PLAY = "playing";
	public final static String VIDEO_STOP = "stopped";
	public final static String VIDEO_PAUSE = "paused";
	
    public final static String ASSET_ACTION = "X-Apple-AssetAction";
    public final static String ASSET_KEY = "X-Apple-AssetKey";
    public final static String TRANSITION = "X-Apple-Transition";
    public final static String SESSION_ID = "X-Apple-Session-ID";
    /**
     * Values of X-Apple-Purpose: "slideshow" selects the reversed slideshow channel in
     * reverseReceived, and any other value, or none, selects the event channel.
     */
    public final static String SESSION_PURPOSE = "X-Apple-Purpose";
    public final static String SESSION_EVENT = "event";
    public final static String SESSION_SLIDESHOW = "slideshow";

    /**
     * Values of the X-Apple-AssetAction header; photoReceived branches on them and keeps the
     * choice in AssetAction for chunkTrailReceived.
     */
    public final static String ACTION_CACHEONLY = "cacheOnly";
    public final static String ACTION_DISPLAYCACHED = "displayCached";


    public final static String HEADER_DATE = "Date";
    public final static String CONTENT_LOCATION = "Content-Location";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String CONTENT_LENGTH = "Content-Length";
    public final static String USER_AGENT = "User-Agent";
    public final static String START_POSITION = "Start-Position";

    public final static String TEXT_PARAMETERS = "text/parameters";
    public final static String TEXT_PLIST_XML = "text/x-apple-plist+xml";
    public final static String APPLICATION_PLIST_XML = "application/x-apple-binary-plist";

    /**
     * Matched exactly in messageReceived; scrub, volume and rate are matched by prefix instead
     * because their URIs carry query strings.
     */
    public final static String SLIDESHOW_FEATURE = "/slideshow-features";
    public final static String SLIDESHOW_1 = "/slideshows/1";
    public final static String SLIDESHOW_ASSET = "/slideshows/1/assets/1";

    public final static String ACCEPT = "Accept";
    public final static String SERVER_INFO = "/server-info";
    public final static String URI_REVERSE = "/reverse";
    public final static String URI_PHOTO = "/photo";
    public final static String URI_PLAY = "/play";
    public final static String URI_SCRUB = "/scrub";
    public final static String URI_VOLUME = "/volume";
    public final static String URI_RATE = "/rate";
    public final static String URI_STOP = "/stop";
    public final static String URI_PLAYBACKINFO = "/playback-info";
    public final static String URI_AUTHORIZE = "/authorize";
    /**
     * Compared with the whole URI, query included, so a request carrying any extra parameter does
     * not match and falls through to UriNotFound.
     */
    public static final String URI_SETPROP_FORWORDENDTIME = "/setProperty?forwardEndTime";
    public static final String URI_SETPROP_REVERSEENDTIME = "/setProperty?reverseEndTime";

    /**
     * Key of the last plain or cache-only photo; chunkTrailReceived looks it up in cacheList to
     * find the slot to display.
     */
    public static String mAssetKey;
    /**
     * Three photo slots, all null until the first upload; photoReceived and cacheOnlyReceived
     * replace the slot at the current write index in both this array and cacheList, so the two
     * stay at the same positions.
     */
    public static CacheBuffer[] cacheStream = new CacheBuffer[3];
    /**
     * Recreated for each photo with Content-Length as its initial capacity, and closed when the
     * trailer arrives.
     */
    public static ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream(1024);
    /**
     * Ring over the cache slots: curWriteIdx names the slot the next photo fills, and nextWrite
     * moves it on after the trailer.
     */
    public static CycleLinkedList<CacheBuffer> cacheList = new CycleLinkedList<CacheBuffer>();
    /**
     * Null for a plain upload, otherwise cacheOnly or displayCached; photoReceived sets it and
     * chunkTrailReceived reads it to decide whether to display.
     */
    public static String AssetAction;
    
	public static ClientBootstrap mClientBootStrap;
    
	
	private FileOutputStream fOutputStream = null;
	/**
	 * Replaced each time a slideshow request reports the "playing" state.
	 */
	public static SlideshowThread mSlideShowThread;
	/**
	 * Set by reverseReceived; a later reverse request with the same purpose replaces the stored
	 * channel.
	 */
	public static HttpRequestEvent mEventChannel;
	public static reversedSlideShowChannel mSlideshowChannel;
	
	/**
	 * Raw Vector of Attribute(type, name) pairs, sent as the "themes" entry of the
	 * slideshow-features reply.
	 */
	public static Vector mThemes = new Vector();
	
	public HttpVideoHandler()
	{
		// cacheList is static, so every new handler rebuilds the shared ring from the array;
		// before any upload the ring holds three null slots.
		cacheList.clear();
		
		cacheList.add(cacheStream[0]);
		cacheList.add(cacheStream[1]);
		cacheList.add(cacheStream[2]);
		
		Debug.v(TAG, "cacheList.size="+cacheList.size());
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception 
	{		
		Debug.v(TAG, "==>messageReceived:"+e.toString());
		
		// Chunks and trailers are tested before the cast, because a chunked body reaches this
		// handler as separate messages after its HttpRequest; every other message is taken to be a
		// request.
		if (e.getMessage() instanceof DefaultHttpChunk) {
			chunkedReceived(ctx, (DefaultHttpChunk)e.getMessage());
		}
		else if (e.getMessage() instanceof HttpChunkTrailer) {
			chunkTrailReceived(ctx, (HttpChunkTrailer)e.getMessage());
		}
		else {
		
			HttpRequest httpReq = (HttpRequest)e.getMessage();	
			Debug.i(TAG, "********HttpRequest Uri is "+httpReq.getUri());

			// Exact URIs are tried first, then method plus prefix: POST "/scrub?position=12.5"
			// goes to postScrubReceived and GET "/scrub" to getScrubReceived, while an unmatched
			// pair such as PUT "/volume" ends in UriNotFound.
			if (SLIDESHOW_FEATURE.equals(httpReq.getUri())) {
				getSlidshowFeatureReceived(ctx, httpReq);
			}
			else if (SERVER_INFO.equals(httpReq.getUri())) {
				serverInfoReceived(ctx, httpReq);
			}
			else if (SLIDESHOW_1.equals(httpReq.getUri())) {
				SlideshowRecieved(ctx, httpReq);
			}
			else if (URI_REVERSE.equals(httpReq.getUri())) {
				reverseReceived(ctx, httpReq);
			}
			else if (URI_PHOTO.equals(httpReq.getUri())) {
				photoReceived(ctx, httpReq);
			}
			else if (URI_PLAY.equals(httpReq.getUri())) {
				playReceived(ctx,httpReq);
			}
			else if(httpReq.getMethod().equals(HttpMethod.GET) && httpReq.getUri().startsWith(URI_SCRUB))
			{
				Debug.i(TAG,"*******GET scrub Received");
				getScrubReceived(ctx, httpReq);
			}
			else if(httpReq.getMethod().equals(HttpMethod.POST) && httpReq.getUri().startsWith(URI_SCRUB))
			{
				Debug.i(TAG,"*******POST scrub Received");
				postScrubReceived(ctx, httpReq);
			}
			else if(httpReq.getMethod().equals(HttpMethod.POST) && httpReq.getUri().startsWith(URI_VOLUME))
			{
				Debug.i(TAG,"*******POST volume Received");
				postVolumeReceived(ctx, httpReq);
			}
			else if(httpReq.getMethod().equals(HttpMethod.POST) && httpReq.getUri().startsWith(URI_RATE))
			{
				Debug.i(TAG,"*******POST rate Received");
				postRateReceived(ctx, httpReq);
			}
			else if (URI_STOP.equals(httpReq.getUri())) {
				stopReceived(ctx, httpReq);
			}
			else if (URI_PLAYBACKINFO.equals(httpReq.getUri())) {
				playbackInfoReceived(ctx, httpReq);
			}
			else if (URI_AUTHORIZE.equals(httpReq.getUri())) {
				authorizeReceived(ctx, httpReq);
			}
			else if (URI_SETPROP_FORWORDENDTIME.equals(httpReq.getUri())) {
				setPropForwordEndTime(ctx, httpReq);
			}
			else if (URI_SETPROP_REVERSEENDTIME.equals(httpReq.getUri())) {
				setPropReverseEndTime(ctx, httpReq);
			}
			else
				UriNotFound(ctx, httpReq);
		}
	}

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception 
    {
    	// The exception is only logged; no response is written and the channel is not closed here.
    	Debug.i(TAG, "ExceptionEvent>>>"+e.toString());
    }
    
    /**
     * The type becomes the attribute name and the name its value; delSlideShowTheme matches on the
     * same pair.
     */
    public static void addSlideShowTheme(String type, String name)
    {		
    	if (mThemes == null)
    		return;
    	
    	mThemes.add(new Attribute(type, name));
    }
    
    public static void delSlideShowTheme(String type, String name)
    {
    	if (mThemes == null)
    		return;
    	
    	// Only the first matching pair is removed, so a pair added twice needs two calls to go
    	// away.
    	for (int i = 0; i < mThemes.size(); i++) {
    		Attribute theme = (Attribute)mThemes.get(i);
    		if (theme.getName().equals(type) && theme.getValue().equals(name)) {
    			mThemes.remove(i);
    			return;
    		}
    	}
    }
    
    
    public static void clearSlideShowTheme()
    {
    	if (mThemes == null)
    		return;
    	
    	mThemes.clear();
    }
        
    
    /********************* received from client and push to client message handler********************/
    
    //1.	slideshow-features
    public void getSlidshowFeatureReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	AttributeList attrlist = new AttributeList();
    	// The whole theme list is nested under one "themes" attribute and serialized by
    	// XML.getXmlContent.
    	attrlist.add(new Attribute("themes", mThemes));
    	
    	XML xml = new XML();
    	String features = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        // DynamicChannelBuffer grows as needed, so the character count is only a starting size;
        // Content-Length is taken from writerIndex, the byte count actually written.
        ChannelBuffer buffer = new DynamicChannelBuffer(features.length());
        buffer.writeBytes(features.getBytes());
        resp.setContent(buffer);
        
        resp.addHeader(HEADER_DATE, getDate());
        resp.addHeader(CONTENT_TYPE, TEXT_PLIST_XML);
        resp.addHeader(CONTENT_LENGTH, resp.getContent().writerIndex());
        
        Debug.i(TAG,"httpresponse="+resp.toString());
        ctx.getChannel().write(resp);
    }
    
    //2. slideshow
    public void SlideshowRecieved(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	int slideDuration;
    	
    	//parse request
    	String plist = httpReq.getContent().toString(Charset.forName("ASCII")).replaceAll("\r", "");
		plist = plist.replaceAll("\n", "");
		plist = plist.replaceAll("\t", "");	
    	Debug.i(TAG, "==>SlideshowRecieved, xml="+plist);
    	try
    	{
    		AttributeList alist = XML.xmlParse(plist);
    		
    		for(int i=0;i<alist.size();i++) {
    			Attribute attribute = (Attribute)alist.get(i);
    			Debug.i(TAG, "name ="+attribute.getName()+"; type ="+attribute.getType()+"; value="+attribute.getValue());
    		}
    		// "playing" starts a new SlideshowThread, with slideDuration defaulting to 5 when
    		// absent: slideDuration 3 and theme "Classic" give start(3, "Classic"); "stopped"
    		// stops an existing thread; any other state does nothing.
    		if (VIDEO_PLAY.equals(alist.getAttribute( "state").getValue())) 
    		{
    			if (alist.getAttribute("slideDuration")==null)
    				slideDuration = 5;
    			else
    				slideDuration = Integer.parseInt(alist.getAttribute("slideDuration").getValue());
    			
    			//slideshow, will start a new thread	
    			mSlideShowThread = new SlideshowThread();
    			mSlideShowThread.start(slideDuration, alist.getAttribute("theme").getValue());
    		}
    		else if (mSlideShowThread!=null) {
    			if (VIDEO_STOP.equals(alist.getAttribute("state").getValue())) {
    				mSlideShowThread.stop();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		// Any exception while parsing or starting is only logged, and the reply below is still
    		// sent.
    		Debug.i(TAG, "+++++e.msg = " + e.getMessage());
    	}
    	
    	//send response data
    	XML xml = new XML();
    	// The list is empty, so the reply is an empty plist document.
    	AttributeList attrlist = new AttributeList();

    	String features = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);       
        ChannelBuffer buffer = new DynamicChannelBuffer(features.length());        
        buffer.writeBytes(features.getBytes());
        resp.setContent(buffer);

        resp.addHeader(HEADER_DATE, getDate());
        resp.addHeader(CONTENT_TYPE, TEXT_PLIST_XML);
        resp.addHeader(CONTENT_LENGTH, resp.getContent().writerIndex());
        
        
        Debug.i(TAG,"httpresponse="+resp.toString());
        ctx.getChannel().write(resp);
    }
    
    public static void stopSlideshow()
    {
    	// Requires mSlideShowThread to have been created by an earlier "playing" request; after
    	// stopping it, the stop state is posted as a slideshow event.
    	mSlideShowThread.stop();
    	HttpRequestEvent.postSlideshowEvent(HttpVideoHandler.VIDEO_STOP);
    }
    
    
    public void serverInfoReceived(ChannelHandlerContext ctx, HttpRequest httpReq) {
    	    	
    	AttributeList attrlist = new AttributeList();
    	// deviceid is formatted from the hardware address bytes by AirReceiver.toMacString; the
    	// other entries are fixed values.
    	attrlist.add(new Attribute("deviceid", AirReceiver.toMacString(AirReceiver.HardwareAddressBytes)));
    	attrlist.add(new Attribute("features",  8311));
    	attrlist.add(new Attribute("model", "AmlogicTV,1"));
    	attrlist.add(new Attribute("protovers",  "1.0"));
    	attrlist.add(new Attribute("srcvers",  "130.14"));
    	
    	XML xml = new XML();
    	String info = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
       
        ChannelBuffer buffer = new DynamicChannelBuffer(info.length());
        buffer.writeBytes(info.getBytes());
        resp.setContent(buffer);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_TYPE, TEXT_PLIST_XML);        
        resp.setHeader(CONTENT_LENGTH, resp.getContent().writerIndex());

        ctx.getChannel().write(resp);
    }
    
    public void reverseReceived(ChannelHandlerContext ctx, HttpRequest httpReq) {
    	
        // The 101 reply upgrading to PTTH/1.0 is written first; the same connection is then kept
        // in a channel object tagged with the session ID, so later messages from this side can be
        // sent over it.
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SWITCHING_PROTOCOLS);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(HttpHeaders.Names.UPGRADE, "PTTH/1.0");
        resp.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.UPGRADE);
        ctx.getChannel().write(resp);
        
        String purpose = httpReq.getHeader(SESSION_PURPOSE);
        
        if (SESSION_SLIDESHOW.equals(purpose)) {
        	Debug.i(TAG,"slideshow purpose reverse received");
        	mSlideshowChannel = new reversedSlideShowChannel(ctx, httpReq.getHeader(SESSION_ID));
        } else {
        	Debug.i(TAG,"event purpose reverse received");
        	mEventChannel = new HttpRequestEvent(ctx, httpReq.getHeader(SESSION_ID));
        }
    }
    
    public void photoReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	long length= 0;
    	Debug.i(TAG, "photoReceived, action="+httpReq.getHeader(ASSET_ACTION)+", key="+httpReq.getHeader(ASSET_KEY));
		// The length is cast to int wherever it sizes the stream and cache buffers.
		length = HttpHeaders.getContentLength(httpReq);
		Debug.i(TAG, "photoReceived, Content-Length="+(int)length);       

		// cacheOnly prepares a slot through cacheOnlyReceived; displayCached shows an already
		// cached image and stores no body; any other action value leaves AssetAction unchanged.
		if (httpReq.containsHeader(ASSET_ACTION)) {
			String asset = httpReq.getHeader(ASSET_ACTION);
			
			if (asset.equals(ACTION_CACHEONLY)) {

				AssetAction = ACTION_CACHEONLY;
				cacheOnlyReceived(ctx, httpReq);
			}
			else if(asset.equals(ACTION_DISPLAYCACHED)) {
				AssetAction = ACTION_DISPLAYCACHED;
				displayCachedReceived(ctx, httpReq);
			}
		} else {
			// Clearing AssetAction marks a plain upload, which chunkTrailReceived displays once it
			// is stored.
			AssetAction = null;
			mAssetKey = httpReq.getHeader(ASSET_KEY);
			Debug.i(TAG, "Assetkey="+mAssetKey);
			
			Debug.i(TAG, "cacheList.curWriteIdx="+cacheList.curWriteIdx());
			
			// With curWriteIdx 1, cacheStream[1] gets a new buffer sized to Content-Length and
			// element 1 of the ring is swapped for it; removing and re-adding at the same index
			// keeps the ring order.
			cacheStream[cacheList.curWriteIdx()] = new CacheBuffer((int)length, mAssetKey);
			
			cacheList.remove(cacheList.curWriteIdx());
			
			cacheList.add(cacheList.curWriteIdx(), cacheStream[cacheList.curWriteIdx()]);

		}
		
		// A fresh stream per photo keeps bytes of the previous image out; the image listener is
		// told loading has begun before any body arrives.
		bOutputStream = new ByteArrayOutputStream((int)length);
		AirReceiver.mImageListener.ImageLoading();
		// A non-chunked request carries its whole body, so it is fed through the same chunk and
		// trailer steps that handle chunked transfer; displayCached is skipped because it has
		// already replied and has no body to store.
		if (!httpReq.isChunked() && !ACTION_DISPLAYCACHED.equals(AssetAction)) {
			chunkedReceived(ctx, new DefaultHttpChunk(httpReq.getContent()));
			chunkTrailReceived(ctx, new DefaultHttpChunkTrailer());
		}
    	
    }
    
    
    public void chunkedReceived(ChannelHandlerContext ctx, DefaultHttpChunk http) {
    	boolean last;

    	// Netty's DefaultHttpChunk reports isLast when its content has no readable bytes, so an
    	// empty body or end marker writes nothing.
    	last=http.isLast();
    	if (last==false) {
    		ChannelBuffer buffer = http.getContent();
    		// bst is sized to all readable bytes, so one pass copies the whole chunk into both
    		// bOutputStream and the current ring slot.
    		while(buffer.readable()) {
    			byte[] bst = new byte[buffer.readableBytes()];
    			buffer.readBytes(bst);
    			try {
	    			bOutputStream.write(bst);
	    			bOutputStream.flush();

	    			cacheList.curWritePos().write(bst);
	    			cacheList.curWritePos().flush();

    			}catch(Exception e)
    			{
    				// A write error is only logged; the chunk's bytes were already read from the
    				// buffer, so the loop ends.
    				Debug.i(TAG, e.getMessage()+"==>"+e.getCause());
    			}
    		}
    	}
    	else {
    		Debug.i(TAG, "This is the last Chunk");
    	}
    }
    
    
    public void chunkTrailReceived(ChannelHandlerContext ctx, HttpChunkTrailer http)
    {
    	Debug.i(TAG, "==>chunkTrailReceived");
    	int index;
    	ChannelBuffer buffer = http.getContent();
    	while(buffer.readable()) {
			byte[] bst = new byte[buffer.readableBytes()];
			buffer.readBytes(bst);
			try {
    			bOutputStream.write(bst);
    			bOutputStream.flush();


    			Debug.i(TAG, "cacheList.curWritePos()="+cacheList.curWriteIdx());
    			cacheList.curWritePos().write(bst);
    			cacheList.curWritePos().flush();
    			cacheList.curWritePos().close();
    			
    			
    			Debug.i(TAG, "bOutputStream.size="+bOutputStream.size());
    			bOutputStream.close();
			}catch(Exception e)
			{
				Debug.i(TAG, e.getMessage()+"==>"+e.getCause());
			}
		}
    	
		// The index is saved before nextWrite, so it still names the slot just filled while the
		// ring moves on for the next photo.
		index = cacheList.curWriteIdx();
		cacheList.nextWrite();
		
		Debug.i(TAG, "index = "+index+", cacheList.curWritePos()="+cacheList.curWriteIdx());
		// The client gets its OK before the image is displayed.
		postDefaultHttpResponse(ctx);
		
        // A plain upload is shown at the slot holding mAssetKey, or at the slot just filled when
        // there is no key; a key absent from the ring returns without display, and cacheOnly
        // stores without display.
        if (AssetAction == null) {
            if (mAssetKey != null) {
            	index = cacheList.getElementByKey(mAssetKey);
            	if (index == -1) {
            		Debug.i(TAG, "index="+index);
            		return;
            	}
            	Debug.i(TAG, "show image index = "+index);
            }
            else if(mAssetKey == null){
                   Debug.i(TAG, "mAssetKey == null, index=" +index);
            }
            AirReceiver.mImageListener.ImageShow(index);
         }
         else if(AssetAction.equals(ACTION_CACHEONLY)) {
                 Debug.i(TAG, "this is cacheOnly package");
         }
         else {
                 // error process.
                 Debug.i(TAG, "unsupported AssetAction Received");
         }
    }
    
    
    /************************ build response send to client ****************************/
            
    public String getDate() {
    	Date now = new Date();
    	// US locale keeps day and month names in English on any device, and the GMT zone gives the
    	// form "EEE, dd MMM yyyy HH:mm:ss GMT"; a new SimpleDateFormat per call avoids sharing one
    	// across threads, since it is not thread-safe.
    	DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateFormat.format(now);
        Debug.i(TAG, "current Date="+date);
        return date;
    }
    
    public void UriNotFound(ChannelHandlerContext ctx, HttpRequest httpReq){
    	
        // Empty 404 reply with Content-Length 0; the connection stays open.
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_LENGTH, 0);

        ctx.getChannel().write(resp);
    }
    
    public void cacheOnlyReceived(ChannelHandlerContext ctx, HttpRequest httpReq) {
    	Debug.i(TAG, "==>cacheOnlyReceived");
    	
    	// Fills the current write slot exactly as a plain upload does, but AssetAction is
    	// cacheOnly, so chunkTrailReceived stores the image without displaying it.
    	mAssetKey = httpReq.getHeader(ASSET_KEY);
    	Debug.d(TAG, "cacheList.curWriteIdx="+cacheList.curWriteIdx());
        cacheStream[cacheList.curWriteIdx()] = new CacheBuffer((int)HttpHeaders.getContentLength(httpReq), mAssetKey);
        
        cacheList.remove(cacheList.curWriteIdx());
        
        cacheList.add(cacheList.curWriteIdx(), cacheStream[cacheList.curWriteIdx()]);
    }
    
    public void displayCachedReceived(ChannelHandlerContext ctx, HttpRequest httpReq) {
    	Debug.i(TAG, "==>displayCachedReceived");
    	
    	// A found key shows that slot and replies OK; for a missing key no body is stored, because
    	// photoReceived skips the body steps for displayCached.
    	int idx = cacheList.getElementByKey(httpReq.getHeader(ASSET_KEY));
    	if (idx == -1) {
    		//not cached: answer with http status 100
    		 HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
    		 resp.setHeader(HEADER_DATE, getDate());
    		 ctx.getChannel().write(resp);
    	} else {
        	AirReceiver.mImageListener.ImageShow(idx);
        	postDefaultHttpResponse(ctx);
        }
    }
    
    public void playReceived(ChannelHandlerContext ctx, HttpRequest httpReq) {
    	
    	String httpUrl;
    	double pos = 1.0;
    	String startPosition = "0.0000";
		
    	// The body is copied out first because both content-type branches need the raw bytes.
    	byte[] bst = new byte[httpReq.getContent().readableBytes()];
		httpReq.getContent().readBytes(bst);
                
        if (APPLICATION_PLIST_XML.equals(httpReq.getHeader(CONTENT_TYPE)))
        {
        	  	
            try {
              
                BPItem root = BinaryPlist.decode(bst);      
                httpUrl = null;
                if (root.getType() == BPItem.Type.Dict){
                    // Content-Location defaults to "" and Start-Position to the 1.0 held in pos;
                    // if the root is not a dictionary, play receives a null URL and position 1.0.
                    httpUrl = ((BPDict)root).get(CONTENT_LOCATION, "");
                    pos = ((BPDict)root).get(START_POSITION, pos);
                    Debug.i(TAG, "start-position="+pos);
                }
                AirReceiver.mVideoListener.play(httpUrl, String.valueOf(pos), false);
            } catch(Exception e) {
            	// A decode failure is only logged, play is not called, and the OK reply below is
            	// still sent.
            	Debug.i(TAG, "e="+e.getMessage());
            }
        
        } else if (TEXT_PARAMETERS.equals(httpReq.getHeader(CONTENT_TYPE)) || 
        			httpReq.getHeader(CONTENT_TYPE) == null)
        {
        	// A line "Content-Location: X" yields X once the prefix is removed and trimmed, and
        	// trimming also strips the CR of CRLF lines; with no such line the whole trimmed body
        	// is the URL, and the position stays "0.0000" unless a Start-Position line is present.
        	String httpStr;

        	httpStr = new String(bst);
        	String[] content = httpStr.split("\n");
        	httpUrl = httpStr;
        	
        	for(String cnt:content) {
        		Debug.i(TAG,"cnt="+cnt);
        		if (cnt.startsWith(CONTENT_LOCATION)) {
        			httpUrl = cnt.replace("Content-Location:","");
        		} else if (cnt.startsWith(START_POSITION)) {
        			startPosition = cnt.replace("Start-Position:", "");
        			Debug.i(TAG,"Start-Position="+startPosition);
        		}
        	}	
        	httpUrl = httpUrl.trim();
        	startPosition = startPosition.trim();
        	
        	AirReceiver.mVideoListener.play(httpUrl, startPosition, false);
        }
        
        // Content types other than the two handled still get an OK, without calling play.
        postDefaultHttpResponse(ctx);
		// Every cached image slot is emptied once video playback is requested.
		clearImage();
    }

    /*
    Replies with the current duration and position of the video, one per line:

    duration: 600.000000
    position: 0.000000 */
    public void getScrubReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	   HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
           resp.setHeader(HEADER_DATE, getDate());

           String info;
           
           // Duration and position are inserted as the strings the video listener returns;
           // Content-Length is the writerIndex after both lines and their LF bytes.
           info = "duration: " + AirReceiver.mVideoListener.getDuration();
           ChannelBuffer buffer = new DynamicChannelBuffer(info.length());
           buffer.writeBytes(info.getBytes());
           //new line
           buffer.writeByte(10);
           info = "position: "+AirReceiver.mVideoListener.getCurPosition();
           buffer.writeBytes(info.getBytes());
           //new line
           buffer.writeByte(10);
           resp.setHeader(CONTENT_LENGTH, buffer.writerIndex());
           resp.setContent(buffer);

           Debug.i(TAG,"get scrub resp="+resp.toString());
           
           ctx.getChannel().write(resp);
    }

    public void postScrubReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	String url;
    	
    	url = httpReq.getUri();

    	Debug.i(TAG,"scrub position: "+url);
    	
    	if (url.startsWith("/scrub?position")) {
    		// The position is the text after the first '=': "/scrub?position=42.5" gives "42.5",
    		// passed as a string to seekTo.
    		String position = url.split("=")[1];
    		Debug.i(TAG,"******post position="+position);

    		AirReceiver.mVideoListener.seekTo(position);
    		postDefaultHttpResponse(ctx);
    		return;
    	}
    }
    
    public void stopReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	Debug.i(TAG, "==>stopReceived");
    	// Stops both video and image display, replies, then closes the connection, so the client
    	// must reconnect for further requests.
    	AirReceiver.mVideoListener.stop();
    	AirReceiver.mImageListener.ImageStop();
    	
		postDefaultHttpResponse(ctx);
		ctx.getChannel().close();
		clearImage();
    }
    
    /*
    Replies with a plist describing the playback state: duration, loaded and seekable
    time ranges, buffer state, position, rate and readyToPlay. Only readyToPlay=false
    is sent while the player is not ready or has no duration yet.
    */
    public void playbackInfoReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	Debug.i(TAG,"==>playbackInfoReceived");
    	
    	AttributeList attrlist = new AttributeList();   
    	
    	// getReadyToPlay is checked first, so the duration string is parsed only when the player
    	// reports ready; a zero or negative duration also gives the short readyToPlay=false reply.
    	if(!AirReceiver.mVideoListener.getReadyToPlay() || Float.parseFloat(AirReceiver.mVideoListener.getDuration()) <= 0.0f) {
    		attrlist.add(new Attribute("readyToPlay", false));
    	} else {
	    	attrlist.add(new Attribute("duration", Float.parseFloat(AirReceiver.mVideoListener.getDuration())));
	    	attrlist.add(new Attribute("loadedTimeRanges.duration", Float.parseFloat(AirReceiver.mVideoListener.getDuration())));
	    	attrlist.add(new Attribute("loadedTimeRanges.start", 0.0f));
	    	attrlist.add(new Attribute("playbackBufferEmpty", false));
	    	attrlist.add(new Attribute("playbackBufferFull", true));
	    	attrlist.add(new Attribute("playbackLikelyToKeepUp",true));
	    	attrlist.add(new Attribute("position", Float.parseFloat(AirReceiver.mVideoListener.getCurPosition())));
	    	// Every float here is parsed from a listener string or cast from getRate; the dotted
	    	// names are handed to XML as they stand.
	    	attrlist.add(new Attribute("rate", (float)AirReceiver.mVideoListener.getRate()));
	    	attrlist.add(new Attribute("readyToPlay", true));
	    	attrlist.add(new Attribute("seekableTimeRanges.duration", Float.parseFloat(AirReceiver.mVideoListener.getDuration())));
	    	attrlist.add(new Attribute("seekableTimeRanges.start", 0.0f));
    	}
    	
    	XML xml = new XML();
    	String info = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
       
        ChannelBuffer buffer = new DynamicChannelBuffer(info.length());
        buffer.writeBytes(info.getBytes());
        resp.setContent(buffer);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_TYPE, TEXT_PLIST_XML);
        resp.setHeader(CONTENT_LENGTH, resp.getContent().writerIndex());

        ctx.getChannel().write(resp);
    }
    
    public void setPropForwordEndTime(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	Debug.i(TAG,"==>setPropForwordEndTime");
    	
    	
    	
    	// The request body is not read; the reply is always a plist with errorCode 0, labeled with
    	// the binary plist content type.
    	AttributeList attrlist = new AttributeList();   
    	attrlist.add(new Attribute("errorCode", 0));

    	XML xml = new XML();
    	String info = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
       
        ChannelBuffer buffer = new DynamicChannelBuffer(info.length());
        buffer.writeBytes(info.getBytes());
        resp.setContent(buffer);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_TYPE, APPLICATION_PLIST_XML);
        resp.setHeader(CONTENT_LENGTH, resp.getContent().writerIndex());

        ctx.getChannel().write(resp);
        
    }
    
    public void setPropReverseEndTime(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	Debug.i(TAG,"==>setPropReverseEndTime");
    	// Reply identical to setPropForwordEndTime: errorCode 0 under the binary plist content
    	// type.
    	AttributeList attrlist = new AttributeList();   
    	attrlist.add(new Attribute("errorCode", 0));
    	
    	XML xml = new XML();
    	String info = xml.getXmlContent(attrlist);
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
       
        ChannelBuffer buffer = new DynamicChannelBuffer(info.length());
        buffer.writeBytes(info.getBytes());
        resp.setContent(buffer);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_TYPE, APPLICATION_PLIST_XML);
        resp.setHeader(CONTENT_LENGTH, resp.getContent().writerIndex());

        ctx.getChannel().write(resp);
    }
    
	public void postVolumeReceived(ChannelHandlerContext ctx,HttpRequest httpReq) {
		String uri = httpReq.getUri();
		String volume;
		
		// Whatever remains after removing the prefix is the volume: "/volume?volume=0.5" gives
		// "0.5", passed as a string to setVolume.
		volume = uri.replace("/volume?volume=", "");
		
		Debug.i(TAG, "postVolumeReceived, target volume="+volume);
		AirReceiver.mVideoListener.setVolume(volume);
		
		postDefaultHttpResponse(ctx);
	}
	
	public void postRateReceived(ChannelHandlerContext ctx,HttpRequest httpReq) {
		String uri = httpReq.getUri();
		String rate;

		Debug.i(TAG, "==>postRateReceived , uri=" + uri);
		// The rate is the text after the first '=': "/rate?value=1.000000" gives "1.000000",
		// passed as a string to setRate.
		rate = uri.split("=")[1];
		
		Debug.i(TAG, "postRateReceived, target rate=" + rate);
		AirReceiver.mVideoListener.setRate(rate);
		
		Debug.i(TAG, "post default httpResponse");
		postDefaultHttpResponse(ctx);
	}	
    /*
    Replies with text/parameters carrying an empty PIC-Data and a fixed Player-GUID.
     */
    public void authorizeReceived(ChannelHandlerContext ctx, HttpRequest httpReq)
    {
    	Debug.i(TAG,"==>authorizeReceived");
    	
        HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        
        // The buffer starts with no capacity and grows; Content-Length is the writerIndex after
        // both lines.
        ChannelBuffer buffer = new DynamicChannelBuffer(0);
        buffer.writeBytes("PIC-Data: \n".getBytes());
        buffer.writeBytes("Player-GUID: 1bd3d72ebdade4c6ad871e102430452d3f90274e\n".getBytes());
        
        resp.setContent(buffer);
        
        resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_TYPE, TEXT_PARAMETERS);
        resp.setHeader(CONTENT_LENGTH, buffer.writerIndex());

        ctx.getChannel().write(resp);
    }  
    
    
    public void postDefaultHttpResponse(ChannelHandlerContext ctx)
    {
    	// Empty 200 with Date and Content-Length 0, used as the acknowledgement by most handlers.
    	HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    	
    	resp.setHeader(HEADER_DATE, getDate());
        resp.setHeader(CONTENT_LENGTH, 0);
        ctx.getChannel().write(resp);
    }
    
    private void clearImage()
    {
    	// Slots stay null until the first photo, hence the check; cleared slots remain in
    	// cacheList.
    	for(int i=0;i<cacheStream.length;i++) {
    		if (cacheStream[i] != null) 
    			cacheStream[i].clear();
    	}
    }
    
    public static CacheBuffer getImageContent(int index)
    {
    	// Bounds-checked read of the ring: with a size of 3, indexes 0 to 2 return a slot, while 3
    	// or -1 return null.
    	if (index >= 0 && index < cacheList.size())
    		return cacheList.get(index);
    	else
    		return null;
    }
}
