/*
 * Supplies game data either from loose "<n>.res" files or from "<n>.pak" packs, with at most one
 * pack held in memory at a time. openPack reads a pack's whole table and all entry bytes into
 * static arrays. getResourceById, getResource and findResourceIndex answer from those arrays,
 * opening a different pack on demand and dropping the previous one. Lookups by name compare
 * String.hashCode against the open pack's table only, so a name is found only while its pack is
 * current. Most failures return null, but openResource and getResourceAsStream can throw.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import app.font.tables.FontSource;

public final class ResourceLoader implements FontSource {
    private static DataInputStream packStream;
    /**
     * Name hashes in table order; an entry's position in this array is the low 16 bits of its id.
     */
    private static int[] entryHashes;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    /**
     * -1 means no pack is loaded, and findResourceIndex then finds nothing.
     */
    private static int currentPack = -1;
    private static byte[][] entryData;

    /*
     * The low 16 bits select the entry, the high 16 bits the pack; pack 0 means a loose ".res" file.
     */
    public static byte[] getResourceById(int resourceIndex) {
        // For example, 0x00020005 reads entry 5 of 2.pak and 7 (pack 0) reads 7.res; -1 and any
        // exception yield null.
        byte[] data = null;
        if (resourceIndex == -1) {
            return null;
        }
        int entry = resourceIndex & 65535;
        int pack = (resourceIndex >> 16) & 65535;

        try {
            if (pack == 0) {
                data = readFileBytes(new StringBuffer().append(entry).append(".res").toString(), true);
            } else {
                if (currentPack != pack) {
                    openPack(pack);
                }
                // An out-of-range entry makes the array access throw, and the method returns null.
                data = entryData[entry];
            }
        } catch (Exception unused) {
        }
        return data;
    }

    public static byte[] getResource(String resource) {
        // Only the currently open pack is searched, so a name in another pack is not found until
        // that pack is opened.
        int index = findResourceIndex(resource.hashCode());
        if (index != -1) {
            return getResourceById(index);
        }
        return null;
    }

    public static InputStream openResource(int resourceIndex) {
        try {
            return new ByteArrayInputStream(getResourceById(resourceIndex));
        } catch (Exception e) {
            throw e;
        }
    }

    public static InputStream getResourceAsStream(String path) {
        InputStream resourceAsStream;
        try {
            // Jar files are read past a 4-byte header. If the file is missing, the name is looked
            // up in the open pack instead, and if that also fails, the exception from wrapping a
            // null array propagates.
            resourceAsStream = GameMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            resourceAsStream.skip(4);
            return resourceAsStream;
        } catch (Exception e) {
            try {
                resourceAsStream = new ByteArrayInputStream(getResource(path));
                return resourceAsStream;
            } catch (Exception e2) {
                throw e2;
            }
        }
    }

    public static int findResourceIndex(int nameHash) {
        if (currentPack == -1) {
            return -1;
        }

        for (int i = 0; i < entryHashes.length; i++) {
            if (entryHashes[i] == nameHash) {
                // The id is built exactly as getResourceById decodes it: the pack in the high half
                // and the index in the low half.
                return (currentPack << 16) | i;
            }
        }
        return -1;
    }

    /**
     * Copies the file one byte at a time after dropping its first 4 bytes; a missing file or a
     * read error returns null.
     */
    private static byte[] readFileBytes(String name, boolean isResourceLocal) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            InputStream resourceAsStream = GameMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            resourceAsStream.skip(4);
            while (true) {
                int read = resourceAsStream.read();
                if (read == -1) {
                    resourceAsStream.close();
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(read);
            }
        } catch (Exception unused) {
        }
        return null;
    }

    public static void close() {
        // Forgets the pack, so the next openPack or getResourceById call for a pack reads it again
        // from the jar.
        currentPack = -1;
        entryOffsets = null;
        entrySizes = null;
        entryHashes = null;
        entryData = null;
        try {
            if (packStream != null) {
                packStream.close();
                packStream = null;
            }
        } catch (Exception unused) {
        }

        System.gc();
    }

    public static void openPack(int packIndex) {
        // The pack holds a short entry count, then three ints per entry (name hash, offset, size),
        // then each entry's bytes back to back in table order. Offsets are not used for seeking
        // and are dropped with the sizes once all data is read. currentPack is set before reading,
        // so it names the requested pack even if reading fails.
        if (packIndex != currentPack) {
            if (currentPack != -1) {
                close();
            }

            System.gc();
            currentPack = packIndex;
            packStream = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(packIndex).append(".pak").toString()));

            try {
                int count = packStream.readShort();
                entryOffsets = new int[count];
                entrySizes = new int[count];
                entryHashes = new int[count];

                for (int i = 0; i < count; i++) {
                    entryHashes[i] = packStream.readInt();
                    entryOffsets[i] = packStream.readInt();
                    entrySizes[i] = packStream.readInt();
                }

                entryData = new byte[count][];
                for (int i2 = 0; i2 < count; i2++) {
                    entryData[i2] = new byte[entrySizes[i2]];
                    packStream.readFully(entryData[i2]);
                }
                entryOffsets = null;
                entrySizes = null;
                packStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
