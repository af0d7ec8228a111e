/*
 * Runs a text request/response exchange over a transport that subclasses supply through
 * openChannel, write, read and closeChannel. connect opens the transport, sets connected and
 * starts an IO thread that feeds each read into a DataSegmentParser and hands every complete
 * brace-balanced segment to the waiter in sendCommand through the shared lock, responseReceived
 * and response fields. sendCommand needs a connected channel; if no segment arrives within its
 * timeout it fires onTimeout and disconnects. Listener callbacks bracket both connect and
 * disconnect.
 */
package com.jaltatia.wearablecamera.core;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.DeviceEvents.ConnStateChangedEvent.ChannelType;
import com.jaltatia.wearablecamera.network.Logger;

public abstract class CommandChannel {
	protected static final String TAG = CommandChannel.class.getSimpleName();

	public interface ChannelListener {
		void onTimeout(CommandChannel channel);

		void onDisconnecting(CommandChannel channel);

		void onDisconnected(CommandChannel channel);

		void onConnecting(CommandChannel channel);

		void onConnected(CommandChannel channel);
	}

	public static class ChannelException extends Exception {
		int code;

		public ChannelException(int code, String detailMessage) {
			super(detailMessage);
			this.code = code;
		}

	}

	/**
	 * Splits a stream of text into segments that each end at the first '}' that balances every
	 * counted '{', skipping braces inside double-quoted strings (with backslash escapes) and
	 * braces right after a backslash. Example: after feed of {"a":"}"}{ the quoted brace is
	 * ignored, the segment ends at index 9, takeSegment returns {"a":"}"} and leaves { buffered
	 * with openBraces at 1.
	 */
	public static class DataSegmentParser {
		String buffer = "";
		int scanPos = 0;
		int segmentEnd = 0;
		int openBraces = 0;
		int closeBraces = 0;
		boolean inString = false;
		boolean escaped = false;

		// scans for the end of a complete brace-balanced segment
		private int findSegmentEnd(String inbuf) {
			int pos = scanPos;
			// While a found segment has not been taken, later feeds only append; scanning resumes
			// after takeSegment resets the state.
			if (segmentEnd != 0) {
				pos = segmentEnd;
				return pos;
			}

			boolean scanningClosing = false;
			for (; pos < inbuf.length(); pos++) {
				if (inString) {
					if (escaped) {
						escaped = false;
					} else if (inbuf.charAt(pos) == '\\') {
						escaped = true;
					} else if (inbuf.charAt(pos) == '"') {
						inString = false;
					}
					scanningClosing = false;
					continue;
				}
				if (inbuf.charAt(pos) == '"') {
					inString = true;
					scanningClosing = false;
				} else if (inbuf.charAt(pos) == '{') {
					// A brace right after a backslash is not counted; braces inside quoted strings
					// are not counted either.
					if (pos == 0 || inbuf.charAt(pos - 1) != '\\') {
						openBraces++;
					}
				} else if (inbuf.charAt(pos) == '}') {
					if (pos == 0 || inbuf.charAt(pos - 1) != '\\') {
						closeBraces++;
						scanningClosing = true;
					}
				} else {
					scanningClosing = false;
				}

				if (scanningClosing && openBraces == closeBraces) {
					pos++;
					segmentEnd = pos;
					return pos;
				}
			}

			// With no complete segment the result is the buffer length, so the next feed resumes
			// at the new data with the brace counts and string state kept.
			return pos;
		}

		public void feed(String data) {
			Logger.debug(TAG, "DataSegment:" + data);
			buffer += data;
			scanPos = findSegmentEnd(buffer);
		}

		public boolean hasSegment() {
			return segmentEnd != 0;
		}

		/**
		 * Call only when hasSegment is true; otherwise it returns an empty string and leaves the
		 * buffer unchanged. The remainder is rescanned from its start, so a second segment from
		 * the same read is found at once.
		 */
		public String takeSegment() {
			String ret = buffer.substring(0, segmentEnd);
			buffer = buffer.substring(segmentEnd);  // remove used data segment

			segmentEnd = 0;
			scanPos = 0;
			closeBraces = 0;
			openBraces = 0;
			inString = false;
			escaped = false;
			scanPos = findSegmentEnd(buffer);
			return ret;
		}

	}

	ChannelListener listener;
	boolean responseReceived = false;
	String response;

	protected boolean connected = false;
	Object lock = new Object();
	protected DeviceEvents.ConnStateChangedEvent.ChannelType channelType;

	Thread ioThread;
	StringListHolder transport = WearableCameraApplication.getInstance().getGlobalContext();

	public CommandChannel(DeviceEvents.ConnStateChangedEvent.ChannelType _channelType) {
		this.channelType = _channelType;
		connected = false;
	}

	public abstract int write(byte[] data) throws ChannelException;

	public abstract String read() throws ChannelException;

	public void setListener(ChannelListener listener) {
		this.listener = listener;
	}

	protected abstract int openChannel() throws ChannelException;

	//** timeout in ms **/
	public String sendCommand(String request, int timeout) throws ChannelException {
	    // Holding lock for the whole exchange lets only one command wait at a time; lock.wait
	    // releases it so the IO thread can store the reply and notify.
	    synchronized (lock) {

	    Logger.debug(TAG, "doCmd(String " + request + ", timeout " + timeout + ")");
		responseReceived = false;

		if (!isConnected()) {
			throw new ChannelException(1, "Channel not connected");
		}

		write(request.getBytes());
		try {
			// A timeout of 0 waits until notified. An interrupt ends the wait early and is then
			// handled like a missing reply.
			lock.wait(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Code 1 means not connected and code 2 a timeout; the channel is already disconnected
		// when code 2 is thrown.
		if (!responseReceived) {
			Logger.error(TAG, "Waiting for command response timeout...");
			notifyTimeout();
			disconnect();
			throw new ChannelException(2, "Timeout");
		}

		return response;
        }
	}

	protected abstract void closeChannel();

	public ChannelType getChannelType() {
		return channelType;
	}

	protected void notifyConnecting() {
		// Each notify method reads listener once into a local, so a listener cleared by another
		// thread between the null check and the call is not dereferenced.
		ChannelListener listener = this.listener;
		if (listener != null) {
			listener.onConnecting(this);
		}
	}

	protected void notifyConnected() {
		ChannelListener listener = this.listener;
		if (listener != null) {
			listener.onConnected(this);
		}
	}

	protected void notifyTimeout() {
		ChannelListener listener = this.listener;
		if (listener != null) {
			listener.onTimeout(this);
		}
	}

	protected void notifyDisconnecting() {
		ChannelListener listener = this.listener;
		if (listener != null) {
			listener.onDisconnecting(this);
		}
	}

	protected void notifyDisconnected() {
		ChannelListener listener = this.listener;
		if (listener != null) {
			listener.onDisconnected(this);
		}
	}

	// opens the channel and starts the IO thread
	public int connect() throws ChannelException {
		// The result is always 0; failure surfaces only as a ChannelException from openChannel,
		// which leaves connected false and starts no thread.
		int retval = 0;
		if (isConnected()) {
			Logger.warn(TAG, "Cmd channel already connected");
		} else {
			notifyConnecting();
			openChannel();
			// connected must be true before the thread starts, since its read loop ends as soon as
			// connected is false.
			connected = true;
			startIoThread();
			notifyConnected();
		}
		return retval;
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized void disconnect() {
		if (!isConnected()) {
			Logger.warn(TAG, "Cmd channel already disconnected");
		} else {
			notifyDisconnecting();
			// If closing makes the IO thread's read throw, that thread calls disconnect again,
			// which waits for this call to finish and only logs because connected is false by then.
			closeChannel();
			connected = false;
			// Dropping the thread reference lets the next connect start a fresh thread with an
			// empty parser.
			stopIoThread();
			notifyDisconnected();
		}
	}

	protected void stopIoThread() {
		if (ioThread != null) {
			ioThread.interrupt();
			ioThread = null;
		}
	}

	protected void startIoThread() {
		ioThread = new Thread("ChannelIO") {
			 // Each segment overwrites response, so when one read yields several segments a waiter
			 // sees whichever was stored last before it reacquired lock.
			 private void handleResponse(String command) {
				// command received
				synchronized (lock) {
					responseReceived = true;
					response = command;
					lock.notify();
				}
			}

			@Override
			public void run() {
				DataSegmentParser parser = new DataSegmentParser();
				try {
					while (connected) {
						String data = read();
						parser.feed(data);
						while (parser.hasSegment()) {
							String data2 = parser.takeSegment();
							handleResponse(data2);
						}
					}
				} catch (ChannelException e) {
					Logger.warn(TAG, "IO broken");
					disconnect();
				}
			}
		};
		ioThread.start();
	}
}
