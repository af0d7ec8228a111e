/*
 * Finds a camera on the local Wi-Fi subnet by UDP broadcast. discover builds a 35-byte probe that
 * carries a random 16-bit sequence number and a checksum from calculate. It broadcasts the probe
 * to port 5001 and listens on that same port for up to three seconds, resending once a second. The
 * first reply not sent from this phone's own IP that DiscoverDatagram.parse accepts for that
 * sequence becomes the returned DevInfo; otherwise discover returns null.
 */
package com.jaltatia.wearablecamera.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Formatter;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Random;

public class Checksum {
    private static final String TAG = Checksum.class.getSimpleName();
    private static int discoverCount = 0;

    // 16-bit one's complement checksum over the first len bytes
    public static char calculate(byte[] buf, int len) {
        char bChksum = 0;

        if (buf == null) {
            return 0;
        }

        // Precondition: len must not exceed buf.length, or the loop below reads past the array.
        int index = 0;
        int chksum = 0;
        while (len > 1) {
            // Each pair is added as a little-endian word, with the even index as the low byte and
            // the odd index as the high byte; for example, bytes {0x01, 0x02} give 0x0201.
            chksum += (buf[index] & 0xff) | ((buf[index + 1] << 8) & 0xff00);
            len -= 2;
            index += 2;
        }

        // An odd final byte is padded into a word: it goes in the low half when native order is
        // big-endian and in the high half otherwise.
        if (len > 0) {
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                chksum += (buf[index] & 0xff);
            } else {
                chksum += (buf[index] << 8 & 0xff00);
            }
        }
        // Carries above bit 16 are folded back into the low 16 bits once, stored in the char.
        // Continuing the example, 0x0201 has no carry, so the method returns ~0x0201 = 0xFDFE.
        chksum = (chksum >> 16) != 0 ? bChksum += (chksum >> 16) + (chksum & 0xffff) : (bChksum += chksum & 0xffff);
        return (char) (~bChksum);
    }

    private void closeSocket(DatagramSocket s) {
        if (s != null && !s.isClosed()) {
            s.close();
        }
    }

    private byte[] createDiscoverPacket(final int seq) {
        Logger.debug(TAG, "createDiscoverBuf local seq " + seq);
        // Bytes 12 and 13 carry the sequence number, high byte first. Bytes 8 and 9 are still zero
        // here, so the checksum covers the packet with an empty checksum field.
        byte[] buf = new byte[]{1, 2, 14, 0, -31, 43, -125, -57, 0, 0, 0, 21, (byte) ((65280 & seq) >> 8), (byte) (255 & seq), 0, 5,
                0, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        char check = Checksum.calculate(buf, 35);
        // The checksum is stored low byte first.
        buf[8] = (byte) (255 & check);
        buf[9] = (byte) ((65280 & check) >> 8);
        return buf;
    }

    private InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager manager = (WifiManager) WearableCameraApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = manager.getDhcpInfo();
        if (dhcp == null) {
            return null;
        } else {
            // broadcast address of the current subnet
            int broadcast = dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
            byte[] quads = new byte[4];

            for (int k = 0; k < quads.length; ++k) {
                quads[k] = (byte) (broadcast >> k * 8 & 255);
            }

            return InetAddress.getByAddress(quads);
        }
    }

    private String getLocalIp() {
        WifiManager manager = (WifiManager) WearableCameraApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if(info == null){
            Logger.debug(TAG, "WifiInfo is null");
            return "";
        }
        // discover compares this dotted address with each sender so it can skip its own broadcast
        // echo.
        return Formatter.formatIpAddress(info.getIpAddress());
    }

    public synchronized DevInfo discover() {
        Logger.debug(TAG, "discover method execute " + ++discoverCount);
        final int SEND_CYCLE = 1000;  //发送UDP包周期 单位ms
        final int RECEIVE_TIMEOUT = 3000; //接收超时 单位ms

        InetAddress broadcastAddress = null;
        try {
            broadcastAddress = getBroadcastAddress();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
            return null;
        }
        int seq = new Random().nextInt(65535);
        byte[] buf = createDiscoverPacket(seq);
        DatagramPacket discoveryPacket = new DatagramPacket(buf, buf.length, broadcastAddress, 5001);
        DatagramPacket recvPacket = new DatagramPacket(new byte[256], 256);
        DevInfo device = null;
        long sendTime = 0;
        long startTime = SystemClock.uptimeMillis();
        long interval = 3000L;
        DatagramSocket socket = null;

        String myIp = getLocalIp();
        try {
            // setReuseAddress only has a defined effect before bind, which is why the socket is
            // created unbound.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(5001));
            // The one-second receive timeout hands control back to the loop so it can resend and
            // recheck the three-second deadline. Each timeout arrives as an IOException and is
            // only logged.
            socket.setSoTimeout(1000);
        } catch (Exception e) {
            Logger.error(TAG, "prepare socket exception", e);
            closeSocket(socket);
            return null;
        }
        try {
            while (interval > 0L) {
                try {
                    Logger.debug(TAG, "lastSentTime=" + sendTime);
                    Logger.debug(TAG, "now=" + SystemClock.uptimeMillis());
                    // Because sendTime starts at 0, the first pass sends at once; after that, the
                    // probe is repeated only when more than SEND_CYCLE ms have passed.
                    if (SystemClock.uptimeMillis() - sendTime > SEND_CYCLE) {
                        Logger.debug(TAG, "send packet");
                        sendTime = SystemClock.uptimeMillis();
                        socket.send(discoveryPacket);
                    }

                    try {
                        socket.receive(recvPacket);
                        Logger.debug(TAG, "receive packet");
                        if (recvPacket.getAddress().getHostAddress().equals(myIp)) {
                            Logger.debug(TAG, "receive a packet sent by myself");
                        } else {
                            // parse receives the whole 256-byte buffer together with the sequence
                            // number this call sent.
                            DiscoverDatagram discover = DiscoverDatagram.parse(recvPacket.getData(), seq);
                            if (discover != null && discover.isValid()) {
                                device = new DevInfo(discover.toDeviceType(), discover.lanIp, discover.wlanMac, discover.bleMac, null);
                                break;
                            }
                            Logger.warn(TAG, "Invalid device :" + discover);
                        }
                    } catch (IOException ex) {
                        Logger.error(TAG, "Exception while send & receive", ex);
                    }
                } catch (IOException e) {
                    Logger.error(TAG, "Exception while send & receive", e);
                }
                // This is the time left out of RECEIVE_TIMEOUT since startTime; once it reaches 0,
                // the loop ends with device still null.
                interval = RECEIVE_TIMEOUT - (SystemClock.uptimeMillis() - startTime);
            }
        } finally {
            closeSocket(socket);
        }

        return device;
    }
}
