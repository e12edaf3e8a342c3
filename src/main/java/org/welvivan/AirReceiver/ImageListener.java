/*
 * Callbacks for slideshow start, image loading, stopping, and showing a cached slot index.
 */
package org.welvivan.AirReceiver;

public interface ImageListener {
	public void SlideshowStart();
	public void ImageLoading();
	public void ImageStop();
	public void ImageShow(int id);
}
