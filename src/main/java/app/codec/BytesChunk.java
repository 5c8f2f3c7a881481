package app.codec;

/**
 * A chunk of bytes; each kind says what its empty payload is.
 */
public abstract class BytesChunk {
    public final byte[] bytes;

    protected BytesChunk(byte[] bytes) { this.bytes = bytes; }

    public abstract byte[] emptyPayload();
}
