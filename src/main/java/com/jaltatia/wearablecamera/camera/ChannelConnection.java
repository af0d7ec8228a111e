/*
 * Base class for data connections built on an input/output stream pair. connect asks the subclass
 * for streams through openStream, stores them under the object's monitor, marks the connection
 * open and tells the listener before and after; disconnect reverses this through closeStream.
 * Listener calls run on the thread that called connect or disconnect.
 */
package com.jaltatia.wearablecamera.camera;

import com.jaltatia.wearablecamera.network.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ChannelConnection
{
	public static class DataChannelException extends Exception
	{
		/**
		 * Error code chosen by the subclass, such as -1 for a failed socket connect.
		 */
		int code;

		public DataChannelException(int code, String detailMessage)
		{
			super(detailMessage);
			this.code = code;
		}
	}

	protected static final String TAG = ChannelConnection.class
			.getSimpleName();

	public interface DataChannelListener
	{
		void onConnecting();

		void onConnected();

		void onDisconnecting();

		void onDisconnected();
	}

	protected static class StreamPair
	{
		public InputStream input;
		public OutputStream output;

		public StreamPair(InputStream inputStream, OutputStream outputStream)
		{
			this.input = inputStream;
			this.output = outputStream;
		}
	}

	protected void notifyConnecting()
	{
		// Reads the field once, so a listener cleared by another thread between the check and the
		// call cannot cause a null call.
		DataChannelListener listener = this.listener;
		if(listener != null)
			listener.onConnecting();
		Logger.i(TAG, "Data channel connecting");
	}

	protected void notifyConnected()
	{
		DataChannelListener listener = this.listener;
		if(listener != null)
			listener.onConnected();
		Logger.i(TAG, "Data channel connected");
	}

	protected void notifyDisconnecting()
	{
		DataChannelListener listener = this.listener;
		if(listener != null)
			listener.onDisconnecting();
		Logger.i(TAG, "Data channel disconnecting");
	}

	protected void notifyDisconnected()
	{
		DataChannelListener listener = this.listener;
		if(listener != null)
			listener.onDisconnected();
		Logger.i(TAG, "Data channel disconnected");
	}
	
	protected abstract StreamPair openStream() throws DataChannelException;
	
	protected abstract void closeStream();

	private boolean connected = false;
	
	private InputStream inputStream;
	private OutputStream outputStream;

	protected DataChannelListener listener;

	public int connect() throws DataChannelException
	{
		// A second connect changes nothing and still returns 0.
		if(isConnected())
		{
			Logger.w(TAG, "Data channel already connected");
		}
		else
		{
			notifyConnecting();
			// If this throws, onConnecting has already fired but onConnected never does and
			// connected stays false.
			StreamPair sp = openStream();
			synchronized(this)
			{
				this.inputStream = sp.input;
				this.outputStream = sp.output;
			}
			connected = true;
			notifyConnected();
		}
		return 0;
	}

	public boolean isConnected()
	{
		return connected;
	}
	
	public synchronized InputStream getInputStream()
	{
		return inputStream;
	}

	public synchronized OutputStream getOutputStream()
	{
		return outputStream;
	}

	public void disconnect()
	{
		if(!isConnected())
		{
			Logger.w(TAG, "Data channel already disconnected");
		}
		else
		{
			notifyDisconnecting();
			// The subclass closes its resources before the stored streams are cleared.
			closeStream();
			synchronized(this)
			{
				inputStream = null;
				outputStream = null;
			}
			connected = false;
			notifyDisconnected();
		}
	}
}
