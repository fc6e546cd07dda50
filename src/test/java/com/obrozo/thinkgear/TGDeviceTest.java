/*
 * Runs TGDevice against Robolectric's Bluetooth shadows: paired devices are set on the adapter,
 * and what each device sends is written into the feeder of its own shadow socket. Readings keeps
 * every message of a test, so each await returns the whole list so far.
 */
package com.obrozo.thinkgear;

import static com.obrozo.thinkgear.Readings.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TGDeviceTest.DeviceShadow.class)
public class TGDeviceTest
{
    /** Gives each device a socket of its own. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice
    {
        /**
         * One socket per shadow lets a test feed and inspect each device's socket apart from the
         * others.
         */
        final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid)
        {
            return socket;
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh device, handler and
     * record.
     */
    final Readings readings = new Readings();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final TGDevice tgDevice = new TGDevice(adapter, readings.handler);
    final BluetoothDevice headset = adapter.getRemoteDevice("00:00:00:00:00:01");
    final BluetoothDevice other = adapter.getRemoteDevice("00:00:00:00:00:02");

    @After
    public void close()
    {
        // Cancels the device's threads, including the idle one its constructor started, so none
        // outlive the test.
        tgDevice.close();
    }

    static BluetoothSocket socket(BluetoothDevice device)
    {
        return ((DeviceShadow)Shadow.extract(device)).socket;
    }

    /** What the device sends over its socket. */
    static PipedOutputStream sends(BluetoothDevice device)
    {
        return shadowOf(socket(device)).getInputStreamFeeder();
    }

    void connect(BluetoothDevice... paired)
    {
        // A LinkedHashSet keeps the order in which the devices are given.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(paired)));
        tgDevice.connect(false);
    }

    /** The headset's first packet is ConnectThread's, and ConnectedThread reads the second. */
    void connectAndRead(BluetoothDevice... paired) throws Exception
    {
        sends(headset).write(packet(0x04, 50));
        sends(headset).write(packet(0x04, 60));
        connect(paired);
        // 1 is MSG_STATE_CHANGE, carrying STATE_CONNECTING and then STATE_CONNECTED.
        assertEquals(Arrays.asList("1:1", "1:2"), readings.await(2));
        tgDevice.start();
        // Only the second packet's attention of 60 is posted, once reading has started.
        assertEquals(Arrays.asList("1:1", "1:2", "4:60"), readings.await(3));
    }

    @Test
    public void connectsToTheDeviceThatSendsPacketsAndReads() throws Exception
    {
        // The other device sends bytes that hold no packet, then ends its stream.
        sends(other).write(new byte[] {1, 2, 3});
        sends(other).close();
        connectAndRead(other, headset);
        assertSame(headset, tgDevice.connectedDevice);
        assertFalse(socket(other).isConnected());
    }

    @Test
    public void reportsNoPairedDeviceAndNoValidDevice() throws Exception
    {
        // With no paired device the state goes from connecting to STATE_NO_PAIRED_DEVICE, 5.
        connect();
        assertEquals(Arrays.asList("1:1", "1:5"), readings.await(2));
        // The shadow's connect() throws once the socket is closed.
        socket(other).close();
        sends(headset).write(new byte[] {1, 2, 3});
        sends(headset).close();
        connect(other, headset);
        // Neither device yields a packet, so the state ends at STATE_NO_VALID_DEVICE, 4, after the
        // earlier two messages.
        assertEquals(Arrays.asList("1:1", "1:5", "1:1", "1:4"), readings.await(4));
    }

    @Test
    public void deliversNothingWhileStopped() throws Exception
    {
        connectAndRead(headset);
        tgDevice.stop();
        sends(headset).write(packet(0x05, 40));
        sends(headset).flush();
        // Gives the reading thread time to take the packet, so a post made while stopped would
        // show in the count.
        Thread.sleep(300);
        assertEquals(3, readings.await(0).size());
        tgDevice.start();
        // The packet sent while stopped arrives once reading starts again.
        assertEquals("5:40", readings.await(4).get(3));
    }

    @Test
    public void readsASuppliedStreamWithRaw() throws Exception
    {
        tgDevice.start();
        tgDevice.connect(new ByteArrayInputStream(packet(0x80, 2, 0xFF, 0x38)));
        // The supplied stream goes straight to STATE_CONNECTED with no connecting state, and its
        // raw row is posted as -200.
        assertEquals(Arrays.asList("1:2", "128:-200"), readings.await(2));
    }

    @Test
    public void closeEndsTheConnection() throws Exception
    {
        connectAndRead(headset);
        tgDevice.close();
        assertFalse(tgDevice.isActive());
        // The headset's stream ends as the socket closes.
        sends(headset).close();
        // Waits up to 5 s for the reading thread to end.
        tgDevice.connectedThread.join(5000);
        assertFalse(tgDevice.connectedThread.isAlive());
    }
}
