/*
 * A linked list used as a ring of CacheBuffer slots: a write index wraps past the last element
 * back to zero, and a key search returns a slot's position and remembers the key it matched.
 */
package com.eltavan.airplay;

import com.eltavan.util.Debug;

import java.util.LinkedList;

/**
 * Cycle use CacheBuffer list
 */

public class CycleLinkedList<E> extends LinkedList<E>{
	public static final String TAG = "CycleLinkedList";
	public int mIndexWr = 0;

	public String curAssetKey;
	
	/**
	 * @return current write quero CacheBuffer
	 */
	public  CacheBuffer curWritePos(){
		return (CacheBuffer) get(mIndexWr);
	}
	
	/**
	 * move to next write quero
	 */
	public void nextWrite(){
		Debug.d(TAG,"mIndexWr="+mIndexWr+",size="+(size()-1));
		// With three slots, index 2 wraps back to 0.
		if (mIndexWr>=(size()-1))
			mIndexWr=0;
		else
			mIndexWr++;
	}
	
	/**
	 * @return current write quero index 
	 */
	public int curWriteIdx(){
		return mIndexWr;
	}
	
	public int getElementByKey(String key) {
		
		if(key==null){
			Debug.i(TAG,"key is null");
			return -1;
		}
		
		for(int i=0; i<this.size(); i++ )
		{
			CacheBuffer cache = (CacheBuffer) this.get(i);
			// A null slot stops the search and returns -1.
			if(cache==null)return -1;
			
			if (key.equals(cache.getAssetKey())){
				curAssetKey = key;
				return i;
			}
		}
		return -1;
	}	
}
