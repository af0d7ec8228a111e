/*
 * Supplies ChannelConnection's stream pair from a TCP socket to the host and port given to
 * setAddress. Connecting times out after 15 s, and each read on the returned input stream times
 * out after 5 s.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.network.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketChannel extends ChannelConnection
{
	Socket socket;
	String host;
	int port;

	public void setAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	protected StreamPair openStream() throws DataChannelException
	{
		// Any socket left from an earlier open is closed before a new one is made.
		closeStream();
		
		Logger.i(TAG, "Connecting...");
		try
		{
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), 15000);
			this.socket = sock;
			this.socket.setSoTimeout(5000);

			StreamPair sp = new StreamPair(socket.getInputStream(), socket.getOutputStream());
			return sp;
		}
		catch(IOException e)
		{
			Logger.e(TAG, e.getMessage(), e);
			// Every connect or stream failure is reported as code -1.
			throw new DataChannelException(-1, "IOException");
		}
	}

	@Override
	protected void closeStream()
	{
		if(socket != null)
		{
			try
			{
				socket.close();
				socket = null;
			}
			catch(IOException e)
			{
				// Cleared even when close fails, so the next open starts from no socket.
				socket = null;
				Logger.e(TAG, "", e);
			}
		}
	}

}
