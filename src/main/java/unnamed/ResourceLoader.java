/*
 * Loads images and sound bytes from JAR resources, using path and size tables from ResourceTable
 * and the soundIndices map from SoundIndexTable. readSound turns a sound id into a resource id and
 * reads exactly that resource's listed size. It returns null on a missing stream or any read
 * failure and closes the stream in every case. The constructor also builds a CRC table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader implements SoundDataSource, SoundIndexTable, SoundSizeTable, ResourceTable {
    private int[] crcTable;

    public ResourceLoader() {
        initCrcTable();
    }

    public static ImageHolder loadImage(int resourceId) {
        try {
            return Bootstrap.loadImage(resourcePaths[resourceId]);
        } catch (Throwable t) {
            // Any Throwable, including an out-of-range resourceId, yields null.
            return null;
        }
    }

    public final InputStream openResource(int resourceId) {
        return getClass().getResourceAsStream(resourcePaths[resourceId]);
    }

    public final byte[] readSound(int soundId) {
        int resourceId = soundIndices[soundId];
        byte[] data = new byte[ResourceTable.resourceSizes[resourceId]];
        InputStream inputStream = null;

        try {
            inputStream = openResource(resourceId);
            if (inputStream == null) {
                return null;
            }

            new DataInputStream(inputStream).readFully(data);
            return data;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds the standard reflected CRC-32 table: each byte value is shifted right eight times,
     * XOR-ing 0xedb88320 whenever the low bit is 1.
     */
    private final void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i <= 255; i++) {
            int crc = i;

            int bitCount = 8;
            do {
                if ((crc & 0x1) == 1) {
                    crc = crc >>> 1 ^ 0xedb88320;
                } else {
                    crc >>>= 1;
                }
                bitCount--;
            } while (bitCount > 0);
            crcTable[i] = crc;
        }
    }
}
