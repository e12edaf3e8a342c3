/*
 * Stand-in for the photo screen, a renderer that is not part of this program: instead of showing
 * a photo it writes the photo's bytes to airplay-photo.jpg in java.io.tmpdir and logs the call.
 */
package org.welvivan.AirReceiver;

import com.eltavan.airplay.CacheBuffer;
import com.eltavan.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nz.co.cyberex.android.airplay.video.HttpVideoHandler;

public class PhotoScreenStandIn implements ImageListener {
	public static final String TAG = "PhotoScreenStandIn";
	public static final File PHOTO_FILE = new File(System.getProperty("java.io.tmpdir"), "airplay-photo.jpg");

	public void SlideshowStart() {
		Debug.i(TAG, "SlideshowStart");
	}

	public void ImageLoading() {
		Debug.i(TAG, "ImageLoading");
	}

	public void ImageStop() {
		Debug.i(TAG, "ImageStop");
	}

	public void ImageShow(int id) {
		CacheBuffer photo = HttpVideoHandler.getImageContent(id);
		try (FileOutputStream out = new FileOutputStream(PHOTO_FILE)) {
			photo.writeTo(out);
			Debug.i(TAG, "ImageShow index=" + id + ", size=" + photo.size() + ", path=" + PHOTO_FILE);
		} catch (IOException e) {
			Debug.i(TAG, "ImageShow index=" + id + " not written: " + e.getMessage());
		}
	}
}
