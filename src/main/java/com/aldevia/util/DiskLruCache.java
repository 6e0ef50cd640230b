package com.aldevia.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Only the stream helper of the disk cache is used by the app: reading a whole text file.
 */
public final class DiskLruCache {

    private DiskLruCache() {
    }

    /**
     * Returns everything the reader gives, then closes it (also when reading fails).
     */
    public static String readFully(Reader reader) throws IOException {
        try {
            final StringWriter writer = new StringWriter();
            final char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            return writer.toString();
        } finally {
            reader.close();
        }
    }
}
