/*
 * Feeds an already open input stream through a BufferedInputStream into a PacketParser with raw
 * output enabled, which reports through the owner's handler while the owner stays active. Each
 * pass reads only as many bytes as available() reports, then sleeps briefly; while isReading() is
 * false it only sleeps. cancel() clears the active flag before closing the stream so the loop
 * stops on its next check.
 */
package com.obrozo.thinkgear;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamThread extends Thread
{
    private InputStream inputStream;
    private BufferedInputStream bufferedInput;
    private PacketParser parser;
    private TGDevice tgDevice;
    private int c = -1;
    private int available = 0;

    public StreamThread(TGDevice owner, InputStream inputStream)
    {
        super();
        tgDevice = owner;
        parser = new PacketParser(owner, owner.handler, true);
        this.inputStream = inputStream;
        bufferedInput = new BufferedInputStream(this.inputStream);
    }

    public final void run()
    {
        if (inputStream == null)
            Log.v("TGDevice", "UART ERROR");
        try
        {
            do
                if (tgDevice.isReading())
                {
                    available = bufferedInput.available();
                    while (available > 0) 
                    {
                        c = bufferedInput.read();
                        // A negative result means end of stream; that byte is skipped but still
                        // counted down from available.
                        if (c >= 0)
                            parser.parse((byte)c);
                        available--;
                    }
                    c = -1;
                    try
                    {
                        // 1 ms plus 500000 ns gives a pause of about 1.5 ms between polls.
                        sleep(1L, 500000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    try
                    {
                        sleep(1L, 500000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            while (tgDevice.isActive());
            inputStream.close();
        }
        catch (IOException e)
        {
            // An I/O failure here reports the no-paired-device state, not connection failed.
            TGDevice.setState(tgDevice, TGDevice.STATE_NO_PAIRED_DEVICE);
        }
    }

    public final void cancel()
    {
        TGDevice.setActive(tgDevice, false);
        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.v("TGDevice", "StreamThread ending");
    }
}
