package com.eltavan.airplay;

import com.eltavan.util.Debug;

import nz.co.cyberex.android.airplay.network.http.HttpRequestEvent;
import nz.co.cyberex.android.airplay.video.HttpVideoHandler;

public class SlideshowThread {
    public static final String TAG = "SlideshowThread";
    
    private int mSlideDuration = 3;
    private String mTheme;
    
    private boolean isRunning = false;
    private boolean mLoading = true; 
    
    public slideThread mThread;
    
    class slideThread extends Thread{
        @Override
        public void run(){
            // The loop runs until stop clears isRunning or a later start replaces this thread; the
            // interrupt cuts the sleep short so the thread exits without waiting out the duration.
            while (isRunning && mThread == this){
                try {
                    Debug.i(TAG,"*******thread Running");
                    //call download image from  reverse socket
                    HttpVideoHandler.mSlideshowChannel.getSlideShowAsset();
                    // The loading event is posted once per start, after the first asset request.
                    if( mLoading){
                        mLoading = false;
                        //send slideshow event to notify slide show start
                        HttpRequestEvent.postSlideshowEvent("loading");
                    }
                
                    // dur is in seconds; 3 gives a 3000 ms pause between fetches.
                    Thread.sleep(mSlideDuration*1000);
                } catch (InterruptedException e) {
                    
                }
            }
        }
    }
    
    public void start(int dur,String theme){
        mSlideDuration = dur;
        mTheme = theme;
        
        isRunning = true;
        // Resetting mLoading lets each new start post the loading event again.
        mLoading = true;        
        mThread = new slideThread();
        mThread.start();
    }
    
    public void stop(){
        isRunning = false;
        slideThread tmpThread = mThread;
        mThread = null;
        // Calling stop without a prior start throws a NullPointerException here, since mThread is
        // still null.
        tmpThread.interrupt();
    }
   
}
