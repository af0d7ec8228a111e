/*
 * Record that copies its fields into another and carries a ByteBuffer.
 */
package com.jaltatia.media;

import java.nio.ByteBuffer;

interface Chunk {
    Chunk copyInto(Chunk dst);

    ByteBuffer getBuffer();

    void setBuffer(ByteBuffer buffer);
}
