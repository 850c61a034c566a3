/*
 * Thread base that pairs a running flag with an interruptible pause: subclasses can loop while
 * isRunning holds and pause with sleep, and stopThread clears the flag and wakes a waiting sleep
 * so the loop can end without waiting out the full time.
 */
package com.elvadex.zuodian.mytcpsocket;

/**
 * @ Function: 线程基类.
 */

public class BaseThread extends Thread {
    
    private Object mWaitObject = new Object();
    protected boolean isRunning;
    
    /**
     * 停止.
     */
    public void stopThread() {
        // The flag is cleared before the wake-up so a loop woken from sleep already sees false.
        isRunning = false;
        weakup();
    }

    /**
     * 开启.
     */
    public void startThread() {
        isRunning = true;
        start();
    }
    /**
     * 线程等待.
     */
    protected void sleep(int time) {
        try {
            synchronized (mWaitObject) {
                // Returns early when weakup notifies this lock; a time of 0 waits until notified.
                mWaitObject.wait(time);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
 
    /**
     * 线程唤醒.
     */
    public void weakup() {
        synchronized (mWaitObject) {
            mWaitObject.notify();
        }
    }

}
