/*
 * Wraps a byte array as a BytesChunk whose empty payload is Codec's encoding of an empty string.
 */
package app.codec;

public final class BytesChunkA extends BytesChunk {
    public BytesChunkA(byte[] bytes) { super(bytes); }

    @Override public final byte[] emptyPayload() { return Codec.encode(""); }
}
