/*
 * Stand-in for the video player, a renderer that is not part of this program: it plays nothing
 * and treats every video as a clip of CLIP_SECONDS, keeping the state a sender asks for and
 * reporting it over the event channel when one is open.
 */
package org.welvivan.AirReceiver;

import com.eltavan.util.Debug;

import nz.co.cyberex.android.airplay.network.http.HttpRequestEvent;
import nz.co.cyberex.android.airplay.video.HttpVideoHandler;

public class VideoPlayerStandIn implements VideoListener {
	public static final String TAG = "VideoPlayerStandIn";
	public static final float CLIP_SECONDS = 600.0f;

	private String mUrl;
	private float mPosition = 0.0f;
	private double mRate = 0.0;
	private String mVolume;
	private boolean mReady = false;

	public void play(String url, String startPosition, boolean flag) {
		mUrl = url;
		mPosition = Float.parseFloat(startPosition) * CLIP_SECONDS;
		mRate = 1.0;
		mReady = true;
		Debug.i(TAG, "play " + mUrl + " from " + mPosition + " s");
		postEvent(HttpVideoHandler.VIDEO_PLAY);
	}

	public void stop() {
		mReady = false;
		Debug.i(TAG, "stop " + mUrl);
		postEvent(HttpVideoHandler.VIDEO_STOP);
	}

	public void seekTo(String position) {
		mPosition = Float.parseFloat(position);
	}

	public void setVolume(String volume) {
		mVolume = volume;
		Debug.i(TAG, "volume " + mVolume);
	}

	public void setRate(String rate) {
		mRate = Double.parseDouble(rate);
		postEvent(mRate == 0 ? HttpVideoHandler.VIDEO_PAUSE : HttpVideoHandler.VIDEO_PLAY);
	}

	public String getDuration() {
		return String.valueOf(CLIP_SECONDS);
	}

	public String getCurPosition() {
		return String.valueOf(mPosition);
	}

	public boolean getReadyToPlay() {
		return mReady;
	}

	public double getRate() {
		return mRate;
	}

	private void postEvent(String state) {
		if (HttpRequestEvent.mReverseChannel != null)
			HttpRequestEvent.postEvent(state);
	}
}
