/*
 * Scans size-prefixed boxes after a 12-byte lead-in, looking for one box type, and stops at the
 * first match. For that box it reads two key/value byte pairs and turns the key-0 value into a
 * bitrate through readBitrate. It returns a one-entry MetadataEntries built from that bitrate and
 * the key-1 count. readBitrate reports failure as C.RATE_UNSET_INT, which parseMetadata turns into
 * null. Null is also returned for a too-small box size, or when no match lies before limit.
 */
package unnamed;

import androidx.media3.common.C;

public abstract class BoxParser {

    // C.RATE_UNSET_INT marks a missing value.
    private static int readBitrate(int channel, BoxReader reader, int limit) {
        // Channels 12 and 13 map to fixed values without reading any bytes, and 21 reads a nested
        // box. Any other channel gives the unset marker, including the -1 default left when no
        // key-0 pair was seen.
        if (channel == 12) {
            return 240;
        }
        if (channel == 13) {
            return 120;
        }
        if (channel == 21) {
            // The nested box needs 12 bytes (8-byte header, 4-byte value), both in the buffer and
            // before limit.
            if (reader.bytesLeft() < 12 || reader.getPosition() + 12 > limit) {
                return C.RATE_UNSET_INT;
            }
            int size = reader.readInt();
            int type = reader.readInt();
            // A size below 12 cannot hold the header plus the 4-byte value, and a different type
            // means the expected nested box is not there; both count as missing.
            if (size < 12 || type != 1936877170) {
                return C.RATE_UNSET_INT;
            }
            return reader.readUnsignedFixedPoint();
        }

        return C.RATE_UNSET_INT;
    }

    public static MetadataEntries parseMetadata(BoxReader reader, int limit) {
        // Skips 12 leading bytes before the first child header; from then on, positions are
        // absolute reader offsets compared directly with limit.
        reader.skipBytes(12);

        while (reader.getPosition() < limit) {
            int position = reader.getPosition();
            int size = reader.readInt();
            int type = reader.readInt();
            // A size below 8 cannot even cover its own header. Size 0 would leave
            // setPosition(position + size) on the same box forever, so parsing gives up.
            if (size < 8) {
                return null;
            }
            if (type == 1935766900) {
                // The matching box needs at least 16 bytes: 8 of header, 4 skipped, and 4 for the
                // two key/value pairs.
                if (size < 16) {
                    return null;
                }
                reader.skipBytes(4);
                int channel = -1;
                int count = 0;
                // Two key/value pairs follow.
                for (int pair = 0; pair < 2; pair++) {
                    int key = reader.readUnsignedByte();
                    int value = reader.readUnsignedByte();
                    if (key == 0) {
                        channel = value;
                    } else if (key == 1) {
                        count = value;
                    }
                }
                int bitrate = readBitrate(channel, reader, limit);
                if (bitrate == C.RATE_UNSET_INT) {
                    return null;
                }
                ChannelEntry channelEntry = new ChannelEntry(bitrate, count);
                return new MetadataEntries(new MetadataEntries.Entry[] {channelEntry});
            }
            // Jumps to the next sibling however much of this box was read; a box at 100 with size
            // 24 moves the reader to 124.
            reader.setPosition(position + size);
        }
        return null;
    }
}
