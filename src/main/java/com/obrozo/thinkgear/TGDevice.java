package com.obrozo.thinkgear;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Connects to the headset among the adapter's paired devices, or reads a supplied stream, and
 * posts the state and each reading to the app's handler.
 */
public class TGDevice
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTION_FAILED = 3;
    public static final int STATE_NO_VALID_DEVICE = 4;
    public static final int STATE_NO_PAIRED_DEVICE = 5;

    // Message kinds. Each carries its value in arg1, except MSG_EEG_POWER, whose obj is an int[8]:
    // delta, theta, low alpha, high alpha, low beta, high beta, low gamma, mid gamma.
    public static final int MSG_STATE_CHANGE = 1;
    public static final int MSG_POOR_SIGNAL = 2;
    public static final int MSG_ATTENTION = 4;
    public static final int MSG_MEDITATION = 5;
    public static final int MSG_BLINK = 0x16;
    public static final int MSG_RAW_DATA = 0x80;
    public static final int MSG_EEG_POWER = 0x83;

    // The Serial Port Profile UUID.
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    BluetoothAdapter bluetoothAdapter;
    volatile BluetoothDevice connectedDevice;
    Handler handler;
    volatile OutputStream outputStream;
    volatile int state = STATE_IDLE;
    private volatile boolean reading;
    private volatile boolean active;
    private boolean enableRaw;
    private IdleThread idleThread;
    private ConnectThread connectThread;
    volatile ConnectedThread connectedThread;
    private StreamThread streamThread;

    public TGDevice(BluetoothAdapter adapter, Handler handler)
    {
        bluetoothAdapter = adapter;
        this.handler = handler;
        // The device starts idle.
        idleThread = new IdleThread(this);
        idleThread.start();
    }

    /** Looks for the headset among the paired devices; readings include raw samples if asked. */
    public void connect(boolean enableRaw)
    {
        this.enableRaw = enableRaw;
        setState(this, STATE_CONNECTING);
        connectThread = new ConnectThread(this, bluetoothAdapter.getBondedDevices());
        connectThread.start();
    }

    /** Reads the headset's packets from a supplied stream, such as a serial port, raw included. */
    public void connect(InputStream inputStream)
    {
        active = true;
        setState(this, STATE_CONNECTED);
        streamThread = new StreamThread(this, inputStream);
        streamThread.start();
    }

    public void start()
    {
        reading = true;
    }

    public void stop()
    {
        reading = false;
    }

    public void close()
    {
        if (connectThread != null)
            connectThread.cancel();
        if (connectedThread != null)
            connectedThread.cancel();
        if (streamThread != null)
            streamThread.cancel();
        idleThread.cancel();
    }

    public boolean isReading()
    {
        return reading;
    }

    public boolean isActive()
    {
        return active;
    }

    /** Stores the state and posts it to the handler. */
    static void setState(TGDevice device, int state)
    {
        Log.v("TGDevice", "State " + state);
        device.state = state;
        device.handler.obtainMessage(MSG_STATE_CHANGE, state, 0).sendToTarget();
    }

    /** Takes over the socket of the device that ConnectThread matched. */
    static void connected(TGDevice device, BluetoothSocket socket)
    {
        device.active = true;
        // Connected is posted first, so that it reaches the handler before any reading.
        setState(device, STATE_CONNECTED);
        device.connectedThread = new ConnectedThread(device, socket, device.enableRaw);
        device.connectedThread.start();
    }

    static void setActive(TGDevice device, boolean active)
    {
        device.active = active;
    }
}
