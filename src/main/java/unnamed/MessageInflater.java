/*
 * Decompresses raw deflate message payloads in place using an Inflater that can keep its
 * dictionary across messages. Each inflate call moves the compressed bytes into an internal tail
 * buffer, appends the sync-flush trailer, and inflates back into the caller's buffer.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Inflater;
import okio.Buffer;
import okio.InflaterSource;

public final class MessageInflater implements Closeable {
    private final boolean noContextTakeover;
    private final Buffer tailBuffer;
    private final Inflater inflater;
    private final InflaterSource inflaterSource;

    public MessageInflater(boolean noContextTakeover) {
        this.noContextTakeover = noContextTakeover;
        this.tailBuffer = new Buffer();
        this.inflater = new Inflater(true);
        this.inflaterSource = new InflaterSource(this.tailBuffer, this.inflater);
    }

    /**
     * The caller's buffer holds compressed input on entry and only inflated output on return. The
     * tail buffer must be empty at the start of every call.
     */
    public final void inflate(Buffer buffer) throws IOException {
        if (this.tailBuffer.size() != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Resetting drops the dictionary from earlier messages. Otherwise later messages may refer
        // back to data from earlier ones.
        if (this.noContextTakeover) {
            this.inflater.reset();
        }
        // This drains the caller's buffer, so the inflated output written into it below starts
        // empty.
        this.tailBuffer.writeAll(buffer);
        // Append the 0x0000FFFF sync-flush trailer
        this.tailBuffer.writeInt(65535);
        // This is the inflater's byte count at which all pending input, trailer included, has been
        // consumed. Looping until it is reached leaves nothing behind in the tail buffer.
        long totalBytesRead = this.inflater.getBytesRead() + this.tailBuffer.size();
        do {
            this.inflaterSource.readOrInflate(buffer, Long.MAX_VALUE);
        } while (this.inflater.getBytesRead() < totalBytesRead);
    }

    @Override
    public void close() throws IOException {
        this.inflaterSource.close();
    }
}
