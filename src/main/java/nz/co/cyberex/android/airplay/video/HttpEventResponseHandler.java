/*
 * Netty upstream handler that logs each HTTP response it receives and logs any other message as
 * unknown. Responses whose status is not 200 OK are also logged with their status. Events are
 * consumed here and never passed further up the pipeline.
 */
package nz.co.cyberex.android.airplay.video;

import com.eltavan.util.Debug;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public class HttpEventResponseHandler extends SimpleChannelUpstreamHandler {
	
	public static final String TAG = "HttpEventResponseHandler";
	
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
    		throws Exception {
    	Debug.d(TAG, "==>messageReceived:"+e.toString());
    	if(e.getMessage() instanceof HttpResponse) {
    		HttpResponse resp = (HttpResponse)e.getMessage();
    		
            Debug.i(TAG, "HttpResponse Received status=" + resp.getStatus());

            this.httpResponseReceived(ctx, resp);
    	} else { 
    		Debug.i(TAG, "unkown message");
    	}
    } 

    public void httpResponseReceived(ChannelHandlerContext ctx, HttpResponse resp) {

        // Only a non-OK status produces output; an OK response falls through and nothing is done
        // with it.
        if (!resp.getStatus().equals(HttpResponseStatus.OK)) {
            Debug.i(TAG, "resp status != OK, but " + resp.getStatus());
            return;
        }

        return;
    }
}
