/*
 * Reads an H.264 or AAC file, chosen by name ending, and exposes it through Frame sources that
 * share one RingBufferQueue of Packet records. On the video source, each getWidth call either
 * queues one parsed NAL unit from readBuffer, advancing the timestamp on slices, or reads the next
 * block of the file and scans it for 4-byte start codes. Both sources read and remove the queue
 * head through BaseSource. The Player from controlsOf opens the file on play and closes it on stop
 * or release, so play must come before the video source reads.
 */
package com.jaltatia.media;

import android.net.Uri;

import com.jaltatia.media.player.Frame;
import com.jaltatia.media.player.Player;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class FileSource {
    /**
     * Holds copies of parsed units; readBuffer is the scratch block for file reads and also the
     * window through which one unit at a time is queued.
     */
    private final RingBufferQueue<Packet> packets;
    private final ByteBuffer readBuffer;
    private final Frame h264Source;
    private final Frame aacSource;
    private final Uri uri;
    private InputStream fis;

    FileSource(String fileName) {
        uri = Uri.parse(fileName);
        String fileExtension = uri.getLastPathSegment();
        int queueSize;
        int readSize;
        // Only the ending of the last path segment is checked, so clip.h264 gets a 4096000-byte
        // queue and 250000-byte reads.
        if (fileExtension.endsWith(".h264")) {
            queueSize = 4096000;
            readSize = 250 * 1000;
        } else if (fileExtension.endsWith(".aac")) {
            queueSize = 100 * 4096;
            readSize = 5000;
        } else {
            throw new UnsupportedOperationException(
                    "don't support format of " + fileExtension);
        }
        packets = new RingBufferQueue<>(queueSize, Packet.class);
        readBuffer = ByteBuffer.allocate(readSize);
        h264Source = new BaseSource() {
            final byte[] startCode = {0, 0, 0, 1};
            // ready holds parsed units not yet queued; spare keeps Packet objects for reuse.
            final Queue<Packet> ready = new LinkedList<>();
            final Queue<Packet> spare = new LinkedList<>();
            // Integer division gives 33 ms, so 30 frames span 990 ms.
            final long frameDuration = 1000 / 30;
            // filled is the byte count of the last read; scanPos marks the last start code found,
            // whose unit runs past the end of the block.
            int filled;
            int scanPos;
            long timestamp;

            // Reads the NAL header byte after the start code and maps its low five bits, the H.264
            // unit type, to the bytes slice reserves for a carried-over tail: 250000 for an IDR
            // slice, 30000 for type 1, 100 for unlisted types.
            private int durationOf(int pos) {
                final byte type = readBuffer.get(pos + startCode.length);
                int freq = 100;
                switch (type & 0x1f) {
                    case 0x01:
                        freq = 30000;
                        break;
                    case 0x09:  // access unit delimiter
                        freq = 2;
                        break;
                    case 0x08:  // PPS
                        freq = 6;
                        break;
                    case 0x07:  // SPS
                        freq = 60;
                        break;
                    case 0x06:  // SEI
                        freq = 25;
                        break;
                    case 0x05:  // IDR slice
                        freq = 250000;
                        break;
                }
                return freq;
            }

            private void scanStartCodes() {
                int start;
                List<Integer> codes = new ArrayList<>();
                int threshold = filled - startCode.length;
                for (int codeStart = -1; ++codeStart < threshold; ) {
                    if (readBuffer.get(codeStart) != startCode[0] ||
                            readBuffer.get(codeStart + 1) != startCode[1] ||
                            readBuffer.get(codeStart + 2) != startCode[2] ||
                            readBuffer.get(codeStart + 3) != startCode[3]) {
                        continue;
                    }
                    codes.add(codeStart);
                }
                // Neighbouring codes bound one unit each, ending the byte before the next code:
                // codes at 0, 20 and 57 give units 0-19 and 20-56 and leave scanPos at 57. Offsets
                // hold only until the next read overwrites readBuffer.
                for (int i = 0; i < codes.size() - 1; ++i) {
                    start = codes.get(i);
                    Packet packet = spare.poll();
                    if (packet == null) {
                        packet = new Packet();
                    }
                    packet.flags = (readBuffer.get(start +
                            startCode.length)) & 0x1f;
                    packet.start = start;
                    packet.end = codes.get(i + 1) - 1;
                    ready.offer(packet);
                }
                scanPos = codes.isEmpty() ? filled : codes.get(codes.size() - 1);
            }

            @Override
            public int getWidth() {
                int on = 0;
                try {
                    if (!ready.isEmpty()) {
                        Packet packet = ready.poll();
                        // The Packet is recycled at once because offerChunk copies its bytes and
                        // copyInto its fields; end is inclusive, hence limit end + 1.
                        spare.offer(packet);
                        readBuffer.limit(packet.end + 1).position(packet.start);
                        packet.buffer = readBuffer;
                        // Only a slice starts a new frame; parameter sets, SEI and delimiters
                        // keep the clock where it is.
                        if (packet.flags == 0x01 || packet.flags == 0x05) {
                            timestamp += frameDuration;
                        }
                        packet.timestamp = timestamp;
                        packets.offerChunk(packet);
                        // Resets the limit, which the absolute gets in the scan check against.
                        readBuffer.clear();
                    } else {
                        boolean started = scanPos < filled;
                        RingBufferQueue<Packet>.BufferSlice slice = null;
                        if (started) {
                            int dur = durationOf(scanPos);
                            // Before the read overwrites the block from index 0, the unfinished
                            // unit from scanPos to filled is copied into ring space reserved by
                            // slice, sized by durationOf for its type.
                            slice = packets.slice(dur)
                                    .write(readBuffer.array(), scanPos, filled - scanPos);
                        }
                        filled = fis.read(readBuffer.array());
                        if (filled < 0) {
                            // EOF
                            on = -4;
                        } else {
                            scanStartCodes();
                            // The bytes before the first new start code finish the carried-over
                            // unit; write clamps them to the reserved size.
                            if (slice != null && !ready.isEmpty()) {
                                slice.write(readBuffer.array(), 0, ready.peek().start);
                            }
                            on = 0;
                        }
                    }
                } catch (IOException e) {
                    on = -1;
                }
                // Returns 0 after progress, -4 at end of file and -1 on a read error.
                return on;
            }
        };
        aacSource = new BaseSource() {
            // Reads the 13-bit ADTS frame length: low 2 bits of byte 3, all of byte 4, top 3 bits
            // of byte 5. With byte 3 low bits 0, byte 4 = 0x2E and byte 5 = 0xA0 this is 46 * 8 +
            // 5 = 373.
            private int parseSize(int start) {
                int byte0 = readBuffer.get(start + 3) & 0x3;
                int byte1 = (readBuffer.get(start + 4) & 0xff) << 8;
                int byte2 = readBuffer.get(start + 5) & 0xe0;
                return (byte0 << 16 | byte1 | byte2) >> 5;
            }

            @Override
            public int getWidth() {
                return parseSize(1);
            }
        };
    }

    /**
     * The URI string is used as a file path; a missing file surfaces as an unchecked
     * RuntimeException.
     */
    private void openStream() {
        try {
            fis = new FileInputStream(uri.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    public Frame videoSource() {
        return h264Source;
    }

    public Frame audioSource() {
        return aacSource;
    }

    public Player controlsOf() {
        return controls;
    }

    /**
     * While parsed, start and end are inclusive offsets in readBuffer and flags the unit type;
     * once queued, buffer is set to the ring storage by peek.
     */
    private class Packet implements Chunk {
        public ByteBuffer buffer;
        public int start;
        public int end;
        public long timestamp;
        public int flags;

        @Override
        public Chunk copyInto(Chunk dst) {
            Packet packet = (Packet) dst;
            // copy timestamp and flags
            packet.timestamp = timestamp;
            packet.flags = flags;
            return packet;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public void setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
        }
    }

    private abstract class BaseSource implements Frame {
        Queue<Packet> pending = new LinkedList<>();
        Queue<Packet> recycled = new LinkedList<>();

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return packets.size();
        }

        @Override
        public int getFlags() {
            return packets.peekChunk().flags;
        }

        @Override
        public ByteBuffer getData() {
            // getFlags, getData and getTimestamp read the queue head; getData's buffer is the
            // shared storage, valid until the next peek repositions it.
            return packets.peekChunk().buffer;
        }

        @Override
        public long getTimestamp() {
            return packets.peekChunk().timestamp;
        }

        @Override
        public boolean isKeyFrame() {
            // Removes the queue head, returning true if there was one.
            return packets.pollChunk() != null;
        }
    }

    private final Player controls = new Player() {
        private MediaPlayer2.PlayerState state = MediaPlayer2.PlayerState.IDLE;

        @Override
        public void pause() {
            state = MediaPlayer2.PlayerState.PAUSE;
        }

        @Override
        public void play() {
            // From PAUSE the current stream is kept, so reading continues where it left off.
            if (state == MediaPlayer2.PlayerState.IDLE || state == MediaPlayer2.PlayerState.STOP) {
                openStream();
            }
            state = MediaPlayer2.PlayerState.PLAY;
        }

        @Override
        public void stop() {
            // Queued data is discarded and the stream closed; the state becomes STOP either way,
            // so the next play reopens from the start.
            if (state.canStop()) {
                packets.clear();
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            state = MediaPlayer2.PlayerState.STOP;
        }

        @Override
        public boolean isRecording() {
            return false;
        }

        @Override
        public void seekTo(long ms) {
            throw new RuntimeException();
        }

        @Override
        public void startRecord(String localFile) {
        }

        @Override
        public void stopRecord() {
        }

        @Override
        public void release() {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public long getDuration() {
            return -1;
        }
    };
}
