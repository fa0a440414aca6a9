/*
 * Holds a byte array plus the offset and length of the part in use; the fields are public and also
 * readable through getters.
 */
package com.midarex.screenrecorder.rtmp_livestream.encoder.audio;

public class DataTaken {
    public byte[] data;
    public int offset;
    public int length;

    public DataTaken(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }
}
