/*
 * Callbacks for audio playback start and stop, track info, progress and volume changes.
 */
package org.welvivan.AirReceiver;

public interface AudioListener {
	public void AudioPlay();
	public void AudioStop();
	public void setInfo(String album, String artist);
	public void AudioProgressRefresh(Float curProgress, Float totalProgress);
	public void AudioVolumeChanged(String volume);
}
