/*
 * Wraps a byte array as a BytesChunk whose empty payload is Codec's encoding of an empty string.
 */
package app.codec;

public final class BytesChunkB extends BytesChunk {
    public BytesChunkB(byte[] bytes) { super(bytes); }

    @Override public final byte[] emptyPayload() { return Codec.encode(""); }
}
