/*
 * A growable byte buffer tagged with an asset key string, so a list of such buffers can be
 * searched by key.
 */
package com.eltavan.airplay;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream to Buffer, For cycle search by key
 */

public class CacheBuffer extends ByteArrayOutputStream {
	public String mAssetKey = null;
	
	public CacheBuffer(){
	}
	
	public CacheBuffer(int size){
		super(size);
	}
	
	public CacheBuffer(String key){
		setAssetKey(key);
	}
	
	public CacheBuffer(int size,String key){
		super(size);
		setAssetKey(key);
	}
	
	public void setAssetKey(String key){
		mAssetKey=key;
	}
	
	public String getAssetKey(){
		return mAssetKey;
	}
	
	/**
	 * Blanks only the key; the written bytes and the count stay as they are.
	 */
	public void clear(){
		mAssetKey="";
	}
}
