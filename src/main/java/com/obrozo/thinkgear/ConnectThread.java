package com.obrozo.thinkgear;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Tries each device in the set over RFCOMM and hands the first one whose stream parses to a full
 * result over to TGDevice through connected().
 */
final class ConnectThread extends Thread
{
    private int connectTimeoutMs = 5000;
    private int sdkVersion;
    private Set<BluetoothDevice> devices;
    private BluetoothSocket socket;
    private PacketParser parser;
    private InputStream inputStream;
    private TGDevice tgDevice;
    
    public ConnectThread(TGDevice owner, Set<BluetoothDevice> devices)
    {
        super();
        tgDevice = owner;
        this.devices = devices;
        sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        // This parser gets no handler because it only checks whether the stream parses; it does
        // not deliver data.
        parser = new PacketParser(owner, null, false);
    }

    public final void run()
    {
    	// Required for calling handlers within this thread.
    	Looper.prepare();
    	
        Log.v("TGDevice", "Begin ConnectThread");
        setName("ConnectThread");
        
        // Discovery is cancelled first because a discovery in progress slows down socket connects.
        if (tgDevice.bluetoothAdapter.isDiscovering())
            tgDevice.bluetoothAdapter.cancelDiscovery();

        // An empty set reports status 5 through setState() and returns before any socket is made.
        if (this.devices.size() == 0)
        {
        	TGDevice.setState(tgDevice, TGDevice.STATE_NO_PAIRED_DEVICE);
            return;
        }
        for (BluetoothDevice device : devices)
        {
            Log.d("TGDevice", "Trying to connect to: " + device.getName());
            try
            {
                // API levels 5 to 9 use the secure socket call, and 10 and up use the insecure
                // one.
                if (sdkVersion >= 5 && sdkVersion < 10)
                    socket = device.createRfcommSocketToServiceRecord(TGDevice.SPP_UUID);
                else
                if (sdkVersion >= 10)
                    socket = device.createInsecureRfcommSocketToServiceRecord(TGDevice.SPP_UUID);
            }
            catch (IOException e)
            {
                Log.d("TGDevice", "Error creating socket: " + e);
                continue;
            }
            try
            {
                socket.connect();
            }
            catch (IOException e)
            {
                Log.d("TGDevice", "Could not establish a connection with: " + device.getName());
                try
                {
                    // A failed close is ignored, and the next device is still tried.
                    socket.close();
                }
                catch (IOException e1) { }
                continue;
            }
            try
            {
                inputStream = socket.getInputStream();
            }
            catch (IOException e)
            {
                Log.d("TGDevice", "Could not get input stream");
            }
            // The loop ends when parse returns 5 for a byte, or when connectTimeoutMs (5000 ms)
            // has passed since the stream was opened.
            int parserStage = 0;
            byte buf[] = new byte[1];
            long start = System.currentTimeMillis();
            do
            {
                try
                {
                    inputStream.read(buf);
                    parserStage = parser.parse(buf[0]);
                }
                catch (IOException e)
                {
                    // A closed or dropped socket fails every read, so this device is given up.
                    break;
                }
            }
            while (parserStage < 5 && System.currentTimeMillis() - start < connectTimeoutMs);
            // Only an exact 5 counts as a match. On a match the socket stays open because
            // connected() takes it over; otherwise it is closed before the next device is tried.
            if (parserStage == 5)
            {
                tgDevice.connectedDevice = device;
                TGDevice.connected(tgDevice, socket);
                return;
            }
            Log.d("TGDevice", device.getName() + " is not a valid device.");
            try
            {
                socket.close();
            }
            catch (IOException e) { }
        }

        // This is reached only when every device failed. It reports status 4 and then runs the
        // message loop, which is quit first because nothing posts to it, so the thread ends.
        TGDevice.setState(tgDevice, TGDevice.STATE_NO_VALID_DEVICE);
        
        Looper.myLooper().quit();
        // Run the message loop for this thread.
        Looper.loop();
        
        return;
    }

    /**
     * Closing the socket from another thread makes a blocked connect or read here throw
     * IOException.
     */
    public final void cancel()
    {
        try
        {
            if (socket == null)
                return;
            socket.close();
        }
        catch (IOException e) { }
    }
}
