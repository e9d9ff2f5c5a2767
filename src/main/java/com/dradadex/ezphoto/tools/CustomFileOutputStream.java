package com.dradadex.ezphoto.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The file stream the saved PNG is written through.
 */
public class CustomFileOutputStream extends FileOutputStream {
    public CustomFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
