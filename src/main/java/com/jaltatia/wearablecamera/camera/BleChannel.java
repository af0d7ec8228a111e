/*
 * Implements a command channel over a Bluetooth LE GATT connection to the device whose address was
 * given to setAddress. openChannel connects and arms a timer that reconnects once after 5 s and
 * closes after a further 30 s. It then blocks on lock2 until onServicesDiscovered picks a
 * write/notify characteristic pair from one of two known services, and enables notifications by
 * writing the client configuration descriptor, waiting again for onDescriptorWrite. write sends
 * the buffer in chunkSize pieces, with each next piece started from onCharacteristicWrite.
 * Incoming notifications go into receiveQueue, where read takes them one at a time.
 */
package com.jaltatia.wearablecamera.camera;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class BleChannel extends CommandChannel
{
	/**
	 * Write/notify pair under the first known service; discoverCharacteristics uses 509-byte
	 * chunks when this service is found.
	 */
	private static final UUID baseServiceUuid = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
	private static final UUID writeCharUuid = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb");
	private static final UUID notifyCharUuid = UUID.fromString("00003333-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Write/notify pair under the second known service; discoverCharacteristics uses 18-byte
	 * chunks when this service is found.
	 */
	private static final UUID ambaServiceUuid = UUID.fromString("00000000-616d-6261-5f69-645f62617365");
	private static final UUID ambaWriteUuid = UUID.fromString("11111111-616d-6261-5f69-645f62617365");
	private static final UUID ambaNotifyUuid = UUID.fromString("33333333-616d-6261-5f69-645f62617365");
	
	// Configuration Descriptor
	private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Each entry is one notification payload; with capacity 32 the GATT callback blocks in put
	 * once 32 payloads are unread.
	 */
	private LinkedBlockingQueue<byte[]> receiveQueue;
	private BluetoothDevice remoteDevice;
	private String deviceAddress;
	private BluetoothGatt gatt;
	private Context context;
	/**
	 * Monitor that openChannel waits on twice: first for service discovery, then for the
	 * notification descriptor write.
	 */
	private final Object lock2 = new Object();

	/**
	 * Pending reconnect/close timer from openChannel; a successful service discovery cancels it.
	 */
	private ScheduledFuture<?> timeoutTask;
	/**
	 * Static, so one scheduler thread serves the timers of every BleChannel instance.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Descriptor-write handshake state: 0 before setup, 1 while the write is pending, 2 on
	 * success, 3 on failure.
	 */
	private int connectionStep = 0;
	/**
	 * Largest number of bytes sent per characteristic write; set only by discoverCharacteristics,
	 * from the service that matched.
	 */
	private int chunkSize;
	
	public BleChannel()
	{
		super(DeviceEvents.ConnStateChangedEvent.ChannelType.BLE);
		
		receiveQueue = new LinkedBlockingQueue<byte[]>(32);
		context = WearableCameraApplication.getInstance();
	}

	/**
	 * Both characteristics are reset first, so a service lacking one leaves it null and
	 * openChannel fails. The first matching service in list order wins because of the breaks.
	 */
	private void discoverCharacteristics()
	{
		List<BluetoothGattService> gattServices = gatt.getServices();
		writeCharacteristic = null;
		notifyCharacteristic = null;
		for(BluetoothGattService gattService : gattServices)
		{
			Logger.i(TAG, "Service: " + gattService.getUuid().toString());
			if(gattService.getUuid().equals(baseServiceUuid))
			{
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for(BluetoothGattCharacteristic characteristic : gattCharacteristics)
				{
					Logger.i(TAG, "characteristic0: " + characteristic.getUuid().toString());
					
					if(characteristic.getUuid().equals(writeCharUuid))
						writeCharacteristic = characteristic;
					if(characteristic.getUuid().equals(notifyCharUuid))
						notifyCharacteristic = characteristic;
				}
				chunkSize = 509;
				break;
			}
			
			if(gattService.getUuid().equals(ambaServiceUuid))
			{
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for(BluetoothGattCharacteristic characteristic : gattCharacteristics)
				{
					Logger.i(TAG, "characteristic1: " + characteristic.getUuid().toString());
					
					if(characteristic.getUuid().equals(ambaWriteUuid))
						writeCharacteristic = characteristic;
					if(characteristic.getUuid().equals(ambaNotifyUuid))
						notifyCharacteristic = characteristic;
				}
				chunkSize = 18;
				break;
			}
		}
		// Notifies even when nothing matched, so openChannel wakes at once and reports the missing
		// characteristics instead of waiting out its 15 s.
		synchronized(lock2)
		{
			lock2.notify();
		}
	}
	
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState)
		{
			Logger.i(TAG, "Gattcallback onConnectionStateChanged, status(" + status + "), newState("
					+ newState + ")");
			if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				Logger.i(TAG, "Connected to GATT server.");
				Logger.i(TAG, "Attempting to start service discovery:" + BleChannel.this.gatt.discoverServices());
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Logger.i(TAG, "Disconnected from GATT server.");
				// A remote disconnect closes and nulls gatt through the same path openChannel's
				// timers use.
				closeChannel();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				// The reconnect/close timer must not fire once services are known, or it would
				// close the connection being set up.
				timeoutTask.cancel(true);
				discoverCharacteristics();
			}
			else
			{
				Logger.i(TAG, "onServicesDiscovered received: " + status);
			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status)
		{
			Logger.i(TAG, "onDescriptorWrite status:" + status);
			// Only the descriptor write issued by openChannel, marked by step 1, is handled here;
			// its result is passed back through connectionStep.
			if(connectionStep == 1)
			{
				if(status == BluetoothGatt.GATT_SUCCESS)
					connectionStep = 2;
				else
					connectionStep = 3;
				synchronized(lock2)
				{
					lock2.notify();
				}
			}
			else
				super.onDescriptorWrite(gatt, descriptor, status);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Logger.i(TAG, "onCharacteristicWrite " + characteristic.getValue().length);
				// Send the next chunk of the pending buffer
				sentCount += chunkSize;
				if(sentCount < totalLength)
				{
					int count = totalLength - sentCount;
					writeCharacteristic.setValue(Arrays.copyOfRange(pendingData, sentCount, sentCount + Math.min(count, chunkSize)));
					BleChannel.this.gatt.writeCharacteristic(writeCharacteristic);
				}
			}
			else
				Logger.e(TAG, "onCharacteristicWrite failure " + status);
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Logger.i(TAG, "onCharacteristicRead " + new String(characteristic.getValue()));
				Logger.i(TAG, "onCharacteristicRead " + Arrays.toString(characteristic.getValue()));
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)
		{
			try
			{
				byte[] recvBytes = characteristic.getValue();
				Logger.i(TAG, "onCharacteristicChanged: " + recvBytes.length + " bytes");
				// Blocks this callback thread while the queue holds 32 unread payloads; an
				// interrupt drops the payload.
				receiveQueue.put(recvBytes);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	};

	boolean ready = false;
	/**
	 * Copies the caller's buffer, sends only the first chunk and returns 0 at once; later chunks
	 * follow from onCharacteristicWrite. When no write characteristic was found nothing is sent,
	 * but 0 is still returned. A new write before the last finishes resets the shared progress
	 * fields.
	 */
	@Override
	public int write(byte [] buffer)
	{
		if(writeCharacteristic != null)
		{
			pendingData = Arrays.copyOf(buffer, buffer.length);
			sentCount = 0;
			totalLength = pendingData.length;
			writeCharacteristic.setValue(Arrays.copyOfRange(pendingData, 0, Math.min(totalLength, chunkSize)));
			gatt.writeCharacteristic(writeCharacteristic);
		}
		return 0;
	}

	/**
	 * Progress of the current chunked write, shared between write and onCharacteristicWrite.
	 */
	private int sentCount;
	private int totalLength;
	private byte[] pendingData;
	/**
	 * Blocks until a notification arrives and decodes its bytes with the platform default charset.
	 * An interrupt leaves response null, which becomes ChannelException code 4.
	 */
	@Override
	public String read() throws ChannelException
	{
		String response = null;
		try
		{
			byte []recvBytes = receiveQueue.take(); 
			if(recvBytes != null)
				response = new String(recvBytes);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		if(response != null)
			return response;
		throw new ChannelException(4, "IOException");
	}

	public void setAddress(String address)
	{
		deviceAddress = address;
	}

	/**
	 * Any step that fails throws ChannelException: -1 when Bluetooth is disabled, 2 when
	 * characteristics are missing or the descriptor write did not succeed.
	 */
	@Override
	protected int openChannel() throws ChannelException
	{
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(!bluetoothAdapter.isEnabled())
			throw new ChannelException(-1, "BT not enabled");

		// Reset so a callback from an earlier connection cannot be taken as this connection's
		// descriptor result.
		connectionStep = 0;
		Logger.i(TAG, "Connnect device: " + deviceAddress);
		remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		
		Logger.i(TAG, "connnect gatt...");
		gatt = remoteDevice.connectGatt(context, false, gattCallback);
		Logger.i(TAG, "connnect gatt done");

		// Reconnect once if services are not discovered in time, then give up
		timeoutTask = scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// Drops the first attempt after 5 s without discovery and reconnects with the same
				// callback; the inner timer closes this second attempt after 30 s unless discovery
				// cancels it.
				closeChannel();
				gatt = remoteDevice.connectGatt(context, false, gattCallback);
				timeoutTask = scheduler.schedule(new Runnable()
				{
					@Override
					public void run()
					{
						closeChannel();
					}
				}, 30, TimeUnit.SECONDS);
			}
		}, 5, TimeUnit.SECONDS);

		try
		{
			synchronized (lock2)
			{
				// Up to 15 s, cut short by the notify in discoverCharacteristics; interrupts are
				// ignored and the result is judged from the characteristic fields.
				lock2.wait(15000);
			}
		}
		catch(InterruptedException e)
		{
		}

		if(writeCharacteristic == null || notifyCharacteristic == null)
		{
			// Cancelled without interrupting, so a running reconnect finishes but no pending one
			// starts.
			timeoutTask.cancel(false);
			Logger.e(TAG, "Can't find target amba characteristics");
			throw new ChannelException(2, "Can't find target amba characteristics");
		}
		
		Logger.i(TAG, "connnection established");
		// Enables delivery of notifications locally; the descriptor write below asks the device to
		// send them.
		gatt.setCharacteristicNotification(notifyCharacteristic, true);

		try
		{
			synchronized (lock2)
			{
				// Set while holding lock2, so the callback's synchronized notify cannot run until
				// wait releases the lock, and the wake-up is not lost.
				connectionStep = 1;
				BluetoothGattDescriptor desc = notifyCharacteristic.getDescriptor(clientConfigUuid);
				desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(desc);
				lock2.wait(15000);
			}
		}
		catch(InterruptedException e)
		{
		}

		// Anything but 2 means failure: 3 from a failed write, or still 1 if no callback arrived
		// within 15 s.
		if(connectionStep != 2)
		{
			Logger.e(TAG, "Can't write descriptor characteristics");
			throw new ChannelException(2, "Can't write descriptor characteristics");
		}

		return 0;
	}

	@Override
	protected void closeChannel()
	{
		// Nulling gatt makes repeated calls from the timers and the disconnect callback do
		// nothing.
		if(gatt != null)
		{
			gatt.close();
			gatt = null;
		}
	}
}
