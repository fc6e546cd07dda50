/*
 * Reads the connected Bluetooth socket one byte at a time and passes each byte to a PacketParser
 * that reports through the owner's handler, for as long as the owner stays active. run() stores
 * the socket's output stream on the owner, and cancel() closes both streams and the socket, then
 * clears the active flag so the loop ends.
 */
package com.obrozo.thinkgear;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

final class ConnectedThread extends Thread
{

	private BluetoothSocket socket;
	private InputStream inputStream;
	private PacketParser parser;
	private TGDevice tgDevice;

	public ConnectedThread(TGDevice owner, BluetoothSocket socket, boolean enableRaw)
	{
		super();
		tgDevice = owner;
		this.socket = socket;
		parser = new PacketParser(owner, owner.handler, enableRaw);
	}

	public final void run()
	{
		Log.v("TGDevice", "Begin ConnectedThread");
		setName("ConnectedThread");

		try
		{
			inputStream = socket.getInputStream();
			tgDevice.outputStream = socket.getOutputStream();
			byte buf[] = new byte[1];
			do { // Run this as long as the connection is on.
				if (tgDevice.isReading()) {
					inputStream.read(buf); // Read the connection into the
											// buffer.
					parser.parse(buf[0]);
				}
			} while (tgDevice.isActive());
			inputStream.close();
			tgDevice.outputStream.close();
		} catch (IOException e) {
			// Any I/O failure reports the connection-failed state; the finally block then closes
			// the socket on every path.
			TGDevice.setState(tgDevice, TGDevice.STATE_CONNECTION_FAILED);
		} finally
		{
			try {
				socket.close();
			}
			catch (IOException ex) {}
		}
	}

	public final void cancel()
	{
		try
		{
			Log.v("TGDevice", "ConnectedThreadEnding");
			inputStream.close();
			tgDevice.outputStream.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TGDevice.setActive(tgDevice, false);
	}

}
