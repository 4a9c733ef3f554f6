/*
 * Stand-in for the handset's file API (com.braberex.io), which no registry serves. Each game file
 * ("/cf", "/g1", "/wh", ...) is a file of the same name in a folder on disk, named by the system
 * property "xfile.dir" (default "xfile" in the working directory), so that two running games can
 * keep separate folders. The two-argument form reads one entry of a .jar file in that folder.
 */
package com.braberex.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XFile {
    /** Opens the file for reading; a missing file throws IOException. */
    public static final int READ = 1;
    /** Creates or truncates the file; the bytes are written on close. */
    public static final int WRITE = 2;

    private final File file;
    private ByteArrayInputStream in;
    private ByteArrayOutputStream out;

    public XFile(String name, int mode) throws IOException {
        file = fileOf(name);
        if (mode == READ) {
            in = new ByteArrayInputStream(readAll(new FileInputStream(file)));
        } else if (mode == WRITE) {
            out = new ByteArrayOutputStream();
        } else {
            throw new IOException("mode " + mode);
        }
    }

    /** Opens one entry of the jar file jarName in the folder for reading. */
    public XFile(String jarName, String entryName) throws IOException {
        file = fileOf(jarName);
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry = zip.getEntry(entryName.startsWith("/") ? entryName.substring(1) : entryName);
            if (entry == null) {
                throw new IOException(jarName + " has no " + entryName);
            }
            in = new ByteArrayInputStream(readAll(zip.getInputStream(entry)));
        } finally {
            zip.close();
        }
    }

    public static boolean exists(String name) {
        return fileOf(name).isFile();
    }

    /** Bytes left to read. */
    public int available() throws IOException {
        if (in == null) {
            throw new IOException("not open for reading");
        }
        return in.available();
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        if (in == null) {
            throw new IOException("not open for reading");
        }
        return in.read(data, offset, length);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        if (out == null) {
            throw new IOException("not open for writing");
        }
        out.write(data, offset, length);
    }

    public void close() throws IOException {
        if (out != null) {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            out = null;
        }
        in = null;
    }

    private static File fileOf(String name) {
        String dir = System.getProperty("xfile.dir");
        return new File(dir == null ? "xfile" : dir, name.startsWith("/") ? name.substring(1) : name);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = is.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }
}
