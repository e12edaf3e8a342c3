package org.welvivan.AirReceiver;

/**
 * Converts between audio frame positions and seconds-based time.
 */
public interface AudioClock {
	public double getNowSecondsTime();
	public double getNextSecondsTime();
	public long getNextFrameTime();
	public double convertFrameToSecondsTime(long frame);
		
	/**
	 * Change the frame <-> seconds correspondence
	 * @param frame Fixed point in frames
	 * @param time Fixed point in time
     */
	public void setFrameTime(long frame, double time);
}
