/*
 * Queues Chunk records in order while copying their bytes into one fixed ByteBuffer used as
 * circular storage. Each entry is a linked QueueNode holding a pooled copy of the chunk and an
 * exclusive-end byte range; offerChunk finds room after the tail or, wrapping, before the head,
 * copies the bytes and appends a node. peekChunk and the iterator reposition that one storage
 * buffer and hand it to the chunk, so only the latest view read is valid. Removed nodes and chunks
 * return to free lists, and slice reserves raw space without adding an entry.
 */
package com.jaltatia.media;

import java.nio.ByteBuffer;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

final class RingBufferQueue<E extends Chunk> extends AbstractQueue {
    private final Class<E> chunkClass;
    private final Queue<QueueNode> freeNodes = new LinkedList<>();
    private final Queue<E> freeChunks = new LinkedList<>();
    private final ByteBuffer storage;
    /**
     * A single BufferSlice is reused, so each slice call reinitializes the one returned before.
     */
    private final BufferSlice sliceView;
    private QueueNode head;
    private QueueNode tail;
    /**
     * Emptiness comes from count through size, so tail may still name a freed node when empty;
     * append checks isEmpty before linking.
     */
    private int count;

    private class QueueNode {
        QueueNode next;
        E chunk;
        int start;
        int end;

        QueueNode reset() {
            this.end = 0;
            this.start = 0;
            this.next = null;
            this.chunk = null;
            return this;
        }
    }

    public RingBufferQueue(int capacity, Class<E> chunkClass) {
        storage = ByteBuffer.allocate(capacity);
        this.chunkClass = chunkClass;
        this.sliceView = new BufferSlice();
    }

    /**
     * Fields are copied into a pooled chunk, so the caller may reuse its own object at once; end
     * is exclusive.
     */
    private void append(E chunk, int chunkStart, int length) {
        QueueNode newNode = freeNodes.poll();
        if (newNode == null) {
            newNode = new QueueNode();
        }
        newNode.chunk = (E) chunk.copyInto(newChunk());
        newNode.start = chunkStart;
        newNode.end = chunkStart + length;
        if (isEmpty()) {
            head = newNode;
        } else {
            tail.next = newNode;
        }
        tail = newNode;
        count++;
    }

    /**
     * Returns -1 when nothing fits. With capacity 100, head.start 30 and tail.end 90, 8 bytes go
     * at 90, 20 bytes wrap to 0, and 40 fit nowhere; wrapped, with head.start 60 and tail.end 20,
     * up to 40 bytes go at 20.
     */
    private int findSpace(int length) {
        int bufCapacity = storage.capacity();
        int writePos = -1;

        if (head == null) {
            if (length <= bufCapacity) {
                writePos = 0;
            }
        } else {
            int start = -1;
            if (tail.end > head.start) {
                if (length <= (bufCapacity - tail.end)) {
                    start = tail.end;
                } else if (length <= head.start) {
                    start = 0;
                }
            } else if (length <= head.start - tail.end) {
                start = tail.end;
            }
            writePos = start;
        }
        return writePos;
    }

    /**
     * Reflection needs an accessible no-argument constructor; on failure null is returned.
     */
    private E newChunk() {
        E chunk = freeChunks.poll();
        if (chunk == null && chunkClass != null) {
            try {
                chunk = chunkClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                chunk = null;
            }
        }
        return chunk;
    }

    /**
     * The returned chunk is also put in the pool, so a later append may overwrite its fields, and
     * its bytes become free once head moves past them.
     */
    public E pollChunk() {
        if (isEmpty()) {
            return null;
        }
        E chunk = peekChunk();
        QueueNode node = head;
        head = node.next;
        freeNodes.offer(node.reset());
        freeChunks.offer(chunk);
        count--;
        return chunk;
    }

    public BufferSlice slice(int length) {
        int writePos = findSpace(length);
        BufferSlice bufferSlice = null;
        if (writePos >= 0) {
            bufferSlice = sliceView.init(writePos, length);
        }
        return bufferSlice;
    }

    /**
     * Copies position to limit from an array-backed buffer without moving its position; returns
     * false with nothing changed when no space is found.
     */
    public boolean offerChunk(E newChunk) {
        ByteBuffer buffer = newChunk.getBuffer();
        int length = buffer.remaining();
        int writePos = findSpace(length);
        if (writePos < 0) {
            return false;
        } else {
            System.arraycopy(buffer.array(), buffer.arrayOffset() + buffer.position(),
                    storage.array(), writePos, length);
        }

        append(newChunk, writePos, length);
        return true;
    }

    public E peekChunk() {
        E chunk = null;
        if (!isEmpty()) {
            chunk = head.chunk;
            // Every view shares storage, so this repositioning invalidates the window of any chunk
            // read earlier.
            storage.limit(head.end).position(head.start);
            chunk.setBuffer(storage);
        }
        return chunk;
    }

    @Override
    public void clear() {
        // Pools are emptied too, so objects are allocated again afterwards.
        freeNodes.clear();
        freeChunks.clear();
        head = tail = null;
        count = 0;
        storage.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return new QueueIterator();
    }

    private class QueueIterator implements Iterator<E> {
        private QueueNode next;
        private QueueNode current;
        private QueueNode previous;
        private boolean removed;

        public QueueIterator() {
            next = head;
            current = null;
            previous = null;
        }

        @Override
        public E next() {
            return nextChunk();
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        public E nextChunk() {
            E chunk = null;
            if (hasNext()) {
                removed = false;
                previous = current;
                QueueNode requestedNode = next;
                current = requestedNode;
                chunk = requestedNode.chunk;
                storage.limit(requestedNode.end).position(requestedNode.start);
                chunk.setBuffer(storage);
                this.next = requestedNode.next;
            }
            return chunk;
        }

        @Override
        public void remove() {
            // A second remove without another next does nothing.
            if (removed) {
                return;
            }
            if (current == head) {
                head = next;
            } else if (current == tail) {
                tail = previous;
                previous.next = next;
            } else {
                previous.next = next;
            }
            // The node is pooled but its chunk is not returned to freeChunks.
            freeNodes.offer(current.reset());
            current = previous;
            count--;
            removed = true;
        }
    }

    public final class BufferSlice {
        private int start;
        private int writePos;
        private int size;
        private byte[] array;

        private BufferSlice() {
        }

        private BufferSlice init(int start, int length) {
            size = length;
            this.start = start;
            writePos = start;
            array = storage.array();
            return this;
        }

        public int remaining() {
            return size - (writePos - start);
        }

        /**
         * Copies at most what is left of the reservation and never wraps; with size 100 and 70
         * written, a 50-byte write copies 30.
         */
        public BufferSlice write(byte[] buffer, int start, int length) {
            int remaining = remaining();
            if (remaining <= 0) {
                remaining = 0;
            }
            if (length >= remaining) {
                length = remaining;
            }
            System.arraycopy(buffer, start, array, writePos, length);
            writePos += length;
            return this;
        }
    }

    /**
     * Raw-type adapters for AbstractQueue that cast to E unchecked.
     */
    @Override
    public boolean offer(Object chunk) {
        return offerChunk((E) chunk);
    }

    @Override
    public Object poll() {
        return pollChunk();
    }

    @Override
    public Object peek() {
        return peekChunk();
    }

    @Override
    public int size() {
        return count >= 0 ? count : 0;
    }
}
