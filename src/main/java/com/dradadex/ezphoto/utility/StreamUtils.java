/*
 * Copies bytes from an input stream to an output stream in small chunks, then closes the input
 * and, unless the flag says otherwise, the output; accept approves every file.
 */
package com.dradadex.ezphoto.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    final static public boolean accept(File file) {
        return true;
    }

    /**
     * Copies all of the bytes from in to out and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Closing defaults to on here, so callers must not reuse either stream afterwards.
        copy(in, out, true);
    }

    public static void copy(InputStream in, OutputStream out, boolean closeFileStream) throws IOException {
        try {
            byte[] buffer = new byte[63];
            int numRead;
            // Each pass writes only the numRead bytes just read, so a short final chunk is copied
            // exactly.
            while ((numRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, numRead);
            }
            in.close();
        } finally {
            in.close();
            if (closeFileStream) {
                out.close();
            }
        }
        if (closeFileStream) {
            out.close();
        }
    }
}
