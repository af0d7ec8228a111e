/*
 * Parses and checks a discovery reply from a device. parse rejects a packet unless it is long
 * enough, echoes the caller's sequence number, carries the magic number, keeps its declared data
 * block inside the array and gets 0 from Checksum.calculate. It then reads the type-length-value
 * entries of the data block into fields. isValid and toDeviceType decide whether the reply
 * describes a supported device and which DevType it maps to.
 */
package com.jaltatia.wearablecamera.device;

import android.text.TextUtils;

import com.jaltatia.wearablecamera.core.device.DevInfo;
import com.jaltatia.wearablecamera.network.Logger;

import java.util.Arrays;
import java.util.Locale;

/**
 * A <tt>DiscoverDatagram</tt> represents a discover response datagram of a
 * device.
 * 
 */
public class DiscoverDatagram {
    private static final String TAG = DiscoverDatagram.class.getSimpleName();

    public int devType;

    public String wlanMac;

    public String bleMac;

    public String protocolVersion;

    public String lanIp;

    public static final DiscoverDatagram parse(byte[] packet, int seq) {
        Logger.debug(TAG, "parse discover packet " + Arrays.toString(packet));

        // b4..b7: magic num 0xe12b83c7, b12..b13: seq num
        // b2: data offset, b10..b11: data len
        if (packet == null || packet.length < 14) {
            Logger.warn(TAG, "packet too short");
            return null;
        }
        // Only the low 16 bits of seq are compared, big-endian. For example, seq 0x1234 needs 0x12
        // and 0x34 in bytes 12 and 13, and seq 0x11234 matches the same bytes.
        if (packet[12] != (byte) ((seq & 0xff00) >> 8) || packet[13] != (byte) (seq & 0xff)) {
            Logger.warn(TAG, "seq num not match! remote : " + packet[12] + " " + packet[13]
                    + " .But local : " + ((seq & 0xff00) >> 8) + " " + (seq & 0xff));
            return null;
        }
        if (packet[4] != (byte) 0xe1 || packet[5] != 0x2b || packet[6] != (byte) 0x83
                || packet[7] != (byte) 0xc7) {
            Logger.warn(TAG, "magic num not match");

            return null;
        }

        int mDataLenStartPosition = 2;
        int mDataLenPosition = 10;
        // The offset is a signed Java byte, so values from 0x80 up read as negative and are
        // rejected below.
        int s = packet[mDataLenStartPosition];
        // Unsigned big-endian 16-bit length: for example, bytes 0x01 0x2C give 300.
        int dl = (packet[mDataLenPosition] << 8) & 0xff00 | packet[mDataLenPosition + 1] & 0xff;
        if (s < 0 || s + dl > packet.length) {
            Logger.warn(TAG, "data offset or length out of range");
            return null;
        }
        int end = s + dl;

        char cksum = Checksum.calculate(packet, end);
        Logger.debug(TAG, "recv checksum:" + Integer.valueOf(cksum));
        if (Integer.valueOf(cksum) != 0) {
            Logger.warn(TAG, "checksum failure.");
            return null;
        }

        DiscoverDatagram cfg = new DiscoverDatagram();
        // each entry: 2 bytes type, 2 bytes length, then the value
        for (int index = s; index < end;) {
            if (index + 4 > end) {
                Logger.warn(TAG, "truncated entry header");
                break;
            }
            // For example, bytes 00 08 00 0B followed by 11 value bytes form a type 8 entry, which
            // is read as lanIp.
            int type = (packet[index] << 8) & 0xff00 | packet[index + 1] & 0xff;
            index += 2;
            int len = (packet[index] << 8) & 0xff00 | packet[index + 1] & 0xff;
            index += 2;
            if (index + len > end) {
                Logger.warn(TAG, "entry length out of range");
                break;
            }
            switch (type) {
                case 8:
                    // new String without a charset decodes with the platform default charset.
                    cfg.lanIp = new String(packet, index, len);
                    break;
                case 5:
                    // Locale.US keeps upper-casing independent of the device locale.
                    cfg.wlanMac = new String(packet, index, len).toUpperCase(Locale.US);
                    break;
                case 13:
                    cfg.bleMac = new String(packet, index, len).toUpperCase(Locale.US);
                    break;
                case 7:
                    if (index < packet.length) {
                        // Only the first value byte is used. It is a signed byte, so values from
                        // 0x80 up become negative.
                        cfg.devType = packet[index];
                    }
                    break;
                case 12:
                    cfg.protocolVersion = new String(packet, index, len);
                    break;
                default:
                    Logger.error(TAG, "not deal with type " + type);
                    break;
            }
            // Unknown types also reach this step, so their values are skipped by length.
            index += len;
        }
        return cfg;
    }

    /**
     * Checks fields in order and logs only the first problem. devType must be 4, and
     * protocolVersion, lanIp and wlanMac must be non-empty. A missing bleMac is allowed but
     * replaced by an empty string, so calling isValid changes the object.
     */
    public boolean isValid() {
        if (4 != devType) {
            Logger.error(TAG, "Unsupport dev type " + devType);
        } else if (TextUtils.isEmpty(protocolVersion)) {
            Logger.error(TAG, "protocolVersion is empty");
        } else if (TextUtils.isEmpty(lanIp)) {
            Logger.error(TAG, "ip is empty");
        } else if (TextUtils.isEmpty(wlanMac)) {
            Logger.error(TAG, "wlanMac is empty");
        } else {
            if (TextUtils.isEmpty(bleMac)) {
                Logger.error(TAG, "bleMac is empty");
                bleMac = "";
            }
            return true;
        }
        return false;
    }

    /**
     * TPWP/1.0 is the TCP camera, TPWP/2.0 the HTTP camera and TPWP/3.0 the dock (same HTTP protocol).
     * Returns null for any other protocol version, even when isValid() passed.
     */
    public DevInfo.DevType toDeviceType() {
        DevInfo.DevType type = null;
        if (4 == devType && "TPWP/1.0".equals(protocolVersion)) {
            type = DevInfo.DevType.DEV_TYPE_CAMERA_TCP;
        } else if (4 == devType && "TPWP/2.0".equals(protocolVersion)) {
            type = DevInfo.DevType.DEV_TYPE_CAMERA_HTTP;
        } else if (4 == devType && "TPWP/3.0".equals(protocolVersion)) {
            type = DevInfo.DevType.DEV_TYPE_SMART_CHARGER;
        }
        return type;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DiscoverDatagramV2 [devType=");
        builder.append(devType);
        builder.append(", wlanMac=");
        builder.append(wlanMac);
        builder.append(", bleMac=");
        builder.append(bleMac);
        builder.append(", protocolVersion=");
        builder.append(protocolVersion);
        builder.append(", lanIp=");
        builder.append(lanIp);
        builder.append("]");
        return builder.toString();
    }
}
