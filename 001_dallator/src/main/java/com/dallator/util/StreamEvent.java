package com.dallator.util;

/**
 * Generate a stream event using a byte array as stream data
 */
public class StreamEvent {

    private byte[] data = null;

    public StreamEvent(final byte[] data) {
        super();
        // The array is stored as given, and getData returns that same array.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
