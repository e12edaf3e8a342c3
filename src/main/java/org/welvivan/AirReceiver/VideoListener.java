/*
 * The player operations the receiver calls for video requests; the tests show positions, volume
 * and rate arriving as the strings received.
 */
package org.welvivan.AirReceiver;

public interface VideoListener {
	public void play(String url, String startPosition, boolean flag);
	public void stop();
	public void seekTo(String position);
	public void setVolume(String volume);
	public void setRate(String rate);
	public String getDuration();
	public String getCurPosition();
	public boolean getReadyToPlay();
	public double getRate();
}
