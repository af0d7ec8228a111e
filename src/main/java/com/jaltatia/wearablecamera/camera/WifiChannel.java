/*
 * Implements a command channel over a plain TCP socket to the host and port set with setAddress.
 * openChannel connects with a 15 s timeout and keeps the socket's streams. write sends and flushes
 * the whole buffer, and read returns what one read call yields, at most 1024 bytes, as a string.
 * Failures surface as ChannelException with code -1 for open, 3 for write and 4 for read.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiChannel extends CommandChannel
{
	Socket socket;
	String host;
	int port;
	InputStream inputStream;
	OutputStream outputStream;
	/**
	 * One read returns at most 1024 bytes; a longer response arrives over several read calls.
	 */
	private byte[] readBuffer = new byte[1024];

	public WifiChannel()
	{
		super(DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI);
	}

	@Override
	public int write(byte[] buffer) throws ChannelException
	{
		// Thrown when the stream is null (channel not open) as well as when writing fails.
		int result = 3;
		try
		{
			if(outputStream != null)
			{
				outputStream.write(buffer);
				outputStream.flush();
				return 0;
			}
		}
		catch(IOException e)
		{
			Logger.e(TAG, e.getMessage(), e);
		}
		
		throw new ChannelException(result, "IOException");
	}

	@Override
	public String read() throws ChannelException
	{
		String response = null;
		try
		{
			if(inputStream != null)
			{
				// No read timeout is set on this socket, so this blocks until data, end of stream
				// or an error.
				int length = inputStream.read(readBuffer);
				if(length >= 0)
				{
					response = new String(readBuffer, 0, length);
				}
				else
				{
					// End of stream (-1) is turned into an IOException so it ends in the same code
					// 4 exception.
					throw new IOException();
				}
			}
		}
		catch(IOException e)
		{
			Logger.e(TAG, e.getMessage(), e);
		}

		if(response != null)
			return response;
		throw new ChannelException(4, "IOException");
	}

	public void setAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	protected int openChannel() throws ChannelException
	{
		Logger.i(TAG, "Connecting...");
		try
		{
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), 15000);
			this.socket = sock;
			this.socket.setReuseAddress(true);
			// Disables Nagle batching, so short command packets go out without delay.
			this.socket.setTcpNoDelay(true);

			inputStream = this.socket.getInputStream();
			outputStream = this.socket.getOutputStream();
		}
		catch(IOException e)
		{
			Logger.e(TAG, e.getMessage(), e);
			throw new ChannelException(-1, "IOException");
		}

		return 0;
	}

	@Override
	protected void closeChannel()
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
				socket = null;
				e.printStackTrace();
			}
		}
	}
}
