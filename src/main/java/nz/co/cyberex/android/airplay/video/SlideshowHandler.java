/*
 * Receives slideshow image downloads into the cache slots shared through HttpVideoHandler. A
 * binary-plist HTTP response allocates a CacheBuffer sized by Content-Length in the current write
 * slot. Later chunks copy bytes into it until the expected count is reached. The trailer then
 * closes the buffer, shows that slot, advances the write slot and posts a "playing" event. The two
 * counters carry state between these calls, so each response must arrive before its chunks.
 */
package nz.co.cyberex.android.airplay.video;

import com.eltavan.airplay.CacheBuffer;
import com.eltavan.airplay.DMAP;
import com.eltavan.util.Debug;

import java.nio.charset.Charset;

import nz.co.cyberex.android.airplay.network.http.HttpRequestEvent;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.welvivan.AirReceiver.AirReceiver;

public class SlideshowHandler extends SimpleChannelUpstreamHandler {
	
	public static final String TAG = "SlideshowHandler";
	
    /**
     * Target byte count for the current image, taken from DMAP data in a chunk.
     */
    public long mNeedTobeRead = 0;
    /**
     * Bytes already written for the current image; copying stops once it reaches mNeedTobeRead.
     */
    public long mReadDone = 0;
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
    		throws Exception {
    	Debug.i(TAG, "==>messageReceived:"+e.toString());
    	if(e.getMessage() instanceof DefaultHttpChunk) {		
    		this.chunkedReceived(ctx, (DefaultHttpChunk)e.getMessage());
    	} else if (e.getMessage() instanceof HttpChunkTrailer) {
    		this.chunkTrailReceived(ctx, (HttpChunkTrailer)e.getMessage());
    	} else if(e.getMessage() instanceof HttpResponse) {
    		HttpResponse resp = (HttpResponse)e.getMessage();
    		
            Debug.i(TAG, "HttpResponse Received status=" + resp.getStatus());

            this.httpResponseReceived(ctx, resp);
    	} else { 
    		Debug.i(TAG, "unkown message");
    	}
    }
    
    public void chunkedReceived(ChannelHandlerContext ctx,
            DefaultHttpChunk http) {
    	int readLen = 0;
    	if(!http.isLast()) {
    		ChannelBuffer buffer = http.getContent();
    		long len = DMAP.getSlideShowData(buffer);
            // A zero result keeps the earlier target, so chunks after the first continue toward
            // it.
            mNeedTobeRead = (len == 0) ? mNeedTobeRead : len;
    		// Copies at most the remaining bytes: with target 1000, done 900 and 300 readable,
    		// only 100 are written and the loop ends.
    		while(buffer.readable() && mNeedTobeRead > mReadDone) {
    			// The array is sized to everything readable, but only readLen bytes of it are
    			// written.
    			byte[] bst = new byte[buffer.readableBytes()];
    			if(mNeedTobeRead - mReadDone > buffer.readableBytes()) {
    				readLen = buffer.readableBytes();
    				buffer.readBytes(bst);
                } else {
                    readLen = (int) (mNeedTobeRead - mReadDone);
                    buffer.readBytes(bst, 0, readLen);
    			}
    			mReadDone += readLen;
    			// Write failures are only logged; mReadDone has already advanced, so those bytes
    			// are not retried.
    			try {
    				Debug.i(TAG,  "cacheList.curWritePos()=" + HttpVideoHandler.cacheList.curWriteIdx());
    				HttpVideoHandler.cacheList.curWritePos().write(bst, 0, readLen);
    				HttpVideoHandler.cacheList.curWritePos().flush();
    			} catch (Exception e) {
    				Debug.i(TAG, e.getMessage() + "==>" + e.getCause());
    			}
    		}
    	}
    	else {
    		Debug.i(TAG, "This is the last Chunk");
    	}    
    }    
    
    public void chunkTrailReceived(ChannelHandlerContext ctx,
            HttpChunkTrailer http) {
    	Debug.i(TAG, "==>chunkTrailReceived");
    	ChannelBuffer buffer = http.getContent();
    	// Unlike chunks, the trailer content is written in full, with no cap from mNeedTobeRead.
    	while(buffer.readable()) {
    		byte[] bst = new byte[buffer.readableBytes()];
    		buffer.readBytes(bst);
    		try {
    			Debug.i(TAG,  "cacheList.curWritePos()=" + HttpVideoHandler.cacheList.curWriteIdx());
				HttpVideoHandler.cacheList.curWritePos().write(bst);
				HttpVideoHandler.cacheList.curWritePos().flush();
				HttpVideoHandler.cacheList.curWritePos().close();	
			} catch (Exception e) {
				Debug.i(TAG, e.getMessage() + "==>" + e.getCause());
			}    		
    	}
    	// The listener gets the slot index before nextWrite, so it refers to the slot just filled.
    	AirReceiver.mImageListener.ImageShow(HttpVideoHandler.cacheList.curWriteIdx());
    	HttpVideoHandler.cacheList.nextWrite();
    	
    	Debug.i(TAG,  "cacheList.curWritePos()=" + HttpVideoHandler.cacheList.curWriteIdx());
    	
    	HttpRequestEvent.postSlideshowEvent("playing");
    }
    
    public void httpResponseReceived(ChannelHandlerContext ctx, HttpResponse resp) {	
    	// Counters reset on every response, whatever its status, to start a new image.
    	mNeedTobeRead = 0;
        mReadDone = 0;
    	Debug.i(TAG, "resp=" + resp.getContent().toString(Charset.forName("ASCII")));
    	// A 204 No Content reply ends the slideshow.
    	if(resp.getStatus().equals(HttpResponseStatus.NO_CONTENT)) {
    		Debug.i(TAG,  "slide show go to the end");
    		HttpVideoHandler.stopSlideshow();
    	} else if (!resp.getStatus().equals(HttpResponseStatus.OK)) {
            Debug.i(TAG, "resp status != OK, but " + resp.getStatus());
            return;
    	} else if(!"application/x-apple-binary-plist".equals(resp.getHeader("Content-Type"))) {
    		Debug.i(TAG, "content-type = " +resp.getHeader("Content-Type"));
    		return;
    	} else { 
    		long length = resp.getContentLength();
    		Debug.i(TAG, "httpResponseReceived, content-length="+length);
    		// Keeps the int cast below from overflowing and rejects negative lengths.
    		if (length < 0 || length > Integer.MAX_VALUE) {
    			Debug.i(TAG, "invalid content-length = " + length);
    			return;
    		}
    		// The new buffer goes into both cacheStream and cacheList at the same index, so the
    		// two stay aligned.
    		HttpVideoHandler.cacheStream[HttpVideoHandler.cacheList.curWriteIdx()] =  
    			new CacheBuffer((int)length, "");
    		HttpVideoHandler.cacheList.remove(HttpVideoHandler.cacheList.curWriteIdx());
    		HttpVideoHandler.cacheList.add(HttpVideoHandler.cacheList.curWriteIdx(), 
    				HttpVideoHandler.cacheStream[HttpVideoHandler.cacheList.curWriteIdx()]);
    	}          
        
        return;
    }
}
