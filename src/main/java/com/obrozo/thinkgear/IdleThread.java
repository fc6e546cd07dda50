/*
 * cancel only clears the running flag, and nothing in the class reads that flag or the stored
 * owner.
 */
package com.obrozo.thinkgear;

/**
 * A thread whose run method does nothing.
 */
final class IdleThread extends Thread
{
    private TGDevice tgDevice;
    private boolean running = true;

    public IdleThread(TGDevice owner)
    {
        super();
        tgDevice = owner;
    }

    public final void run()
    {
    	
    }

    public final void cancel()
    {
    	running = false;
    }
}
