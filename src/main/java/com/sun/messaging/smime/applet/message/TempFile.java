package com.sun.messaging.smime.applet.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Utility for creating and managing temp files
 *
 */
public class TempFile {
    /**
     * Guards counter and the check-then-probe sequence in createTempFile(). createFile() is only
     * called while holding it.
     */
    private static final Object lock = new Object();

    public static final String tempDir;

    private static final int eraseBufferSize = 8192; // 8K

    private static long erasedCount = 0;

    private static String defaultPrefix = "csm";

    private static String defaultSuffix = ".tmp";

    private static String directory;

    private static int counter = -1;

    static {
        // eraseTempDirectory() works on this path, not on directory, where createTempFile() places
        // files by default.
        tempDir = System.getProperty("java.io.tmpdir") + File.separator + 
            "JES_WEBMAIL_1A0A83C7_4393_4dd6_B11E_1E66F4B86618" + File.separator;
        // The concatenation never yields null, so directory is always set under java.io.tmpdir. It
        // is created once, when the class loads.
        directory = System.getProperty("java.io.tmpdir") + File.separator + "mail";
        if (directory == null) {
            directory = "." + File.separator + "mail";
        }

        File tdir = new File(directory);
        if (!tdir.exists()) {
            tdir.mkdirs();
        }
        tdir = null;
    }

    /**
     * Recursively erase the contents of a directory.
     *
     * @param directory
     *            path of the directory to erase
     * @exception IOException
     *                if there are problems erasing the files in the directory
     */
    private static void eraseDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        // Every entry, subdirectories included, goes through erase(), so directories are wiped
        // depth first.
        for (int ii = 0; ii < files.length; ii++) {
            erase(files[ii]);
        }
    }

    /**
     * Choose a new unique file in a given directory with the specified prefix
     * and suffix. The name is built from a counter; if the chosen file already
     * exists, the next name is tried until an unused one is found. The file is
     * test-written and removed again, so it does not exist on return.
     *
     *
     * @param prefix
     *            the prefix string to be used to generate the file's name
     * @param suffix
     *            the suffix string to be used to generate the file's name
     * @param directory
     *            the directory to hold the temp file, if null the default
     *            temp directory is used
     * @return path of the temp file
     * @exception IllegalArgumentException
     *                thrown when the prefix length is less than 3
     * @exception NullPointerException
     *                thrown when the prefix is null
     * @exception IOException
     *                thrown when there's a problem writing the file to disk
     */
    public static File createTempFile(String prefix, String suffix,
            File directory) throws IOException {

        if (prefix == null) {
            throw new NullPointerException();
        }
        if (prefix.length() < 3) {
            throw new IllegalArgumentException("Prefix string too short");
        }

        // A null suffix falls back to ".tmp".
        String fileSuffix = (suffix == null) ? defaultSuffix : suffix;

        File f;
        synchronized (lock) {
            if (directory == null) {
                directory = new File(getDirectory());
            }
            // Tries successive counter values until a name is found that does not exist on disk.
            do {
                f = createFile(prefix, fileSuffix, directory);
            } while (!createNewFile(f.getPath()));
        }
        // The probe file is deleted again, so the returned path does not exist yet. The caller
        // creates it.
        return f;
    }

    /**
     * Choose a new unique temp file in the default temp directory.
     *
     * @param prefix
     *            the prefix string to be used in generating the file's name
     * @param suffix
     *            the suffix string to be used in generating the file's name
     * @return path of the temp file
     * @throws IllegalArgumentException
     *             when the prefix length is less than 3
     * @throws NullPointerException
     *             when the prefix is null
     * @throws IOException
     *             when there's a problem writing the file to disk
     */
    public static File createTempFile(String prefix, String suffix)
            throws IOException {
        return createTempFile(prefix, suffix, null);
    }

    /**
     * Erase the contents of a file by overwriting it before deleting it, so
     * that the sensitive data cannot be recovered from the disk. Directories
     * are erased recursively.
     * <P>
     * @param file
     *        the file to erase
     * @exception IOException
     *            if there are problems removing the file
     */
    public static void erase(File file) throws IOException {
        if (file.exists() == false) {
            throw new IOException("Cannot erase tmp file "
                    + file.getAbsolutePath() + ": file does not exist.");
        }
        if (file.isDirectory()) {
            eraseDirectory(file);
            // Deleting the directory only succeeds once its entries have been removed above.
            file.delete();
        } else {
            if (file.canWrite() == false) {
                throw new IOException("Cannot erase tmp file "
                        + file.getAbsolutePath() + ": no write access.");
            }

            // Overwrite the contents of the file.
            try {
                byte[] ch = new byte[1];
                long cbFile = file.length();
                // The buffer is capped at 8 KiB. For a 20000-byte file it is 8192 bytes, written
                // as 8192, 8192 and 3616. An empty file is never written but is still deleted.
                int cbBuf = (cbFile < eraseBufferSize ? (int) cbFile : eraseBufferSize);
                byte[] wBuf = new byte[cbBuf];

                // Loop three times: a random byte, then its complement,
                // then a new random byte.
                for (int ii = 0; ii < 3; ii++) {
                    // Each pass opens the file without truncating it and overwrites its blocks in
                    // place from offset 0, so each pass covers the same length.
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    if (ii == 0 || ii == 2) {
                        Random rand = new Random();
                        rand.nextBytes(ch);
                    } else if (ii == 1) {
                        // Pass two writes the complement of pass one's byte, so 0x5A becomes 0xA5.
                        ch[0] = (byte) (ch[0] ^ 0xff);
                    }
                    for (int jj = 0; jj < cbBuf; jj++) {
                        wBuf[jj] = ch[0];
                    }
                    int cbWrite = 0;
                    int cbLeft = (int) cbFile;
                    while (cbLeft > 0) {
                        cbWrite = (cbLeft < cbBuf ? cbLeft : cbBuf);
                        raf.write(wBuf, 0, cbWrite);
                        cbLeft -= cbWrite;
                    }
                    raf.getFD().sync();

                    raf.close();
                }
                file.delete();
                // Counts regular files only; directories are not included.
                erasedCount++;
            } catch (IOException e) {
                // The underlying exception's message is replaced by this one.
                throw new IOException("Cannot erase file "
                        + file.getAbsolutePath()
                        + ": error writing random data.");
            }
        }
    }

    public static void setDirectory(String str) {
        // The directory is not created here; callers must make sure it exists.
        directory = str;
    }

    /** Erase the temp directory and all files in it. */
    public static void eraseTempDirectory() throws IOException {
        eraseFile(tempDir);
    }

    private static File createFile(String prefix, String suffix, File dir)
            throws IOException {

        if (counter == -1) {
            // Starts at a random value from 0 to 65535 and then increments. Starting at 4096, the
            // first default name is csm4097.tmp.
            counter = new Random().nextInt() & 0xFFFF;
        }
        counter++;
        return new File(dir, prefix + Integer.toString(counter) + suffix);
    }

    public static String getDirectory() {
        return directory;
    }

    public static File createDefaultTempFile() throws IOException {
        return createTempFile(defaultPrefix, defaultSuffix, null);
    }

    /**
     * Check that a file with the given name can be created. If the file
     * already exists, false is returned. Otherwise the file is written once
     * and deleted again; an exception is thrown if it cannot be written.
     *
     *
     * @param filename
     *            path of the file to create.
     * @return true if the file could be created, false if it already exists
     * @exception IOException
     *                if there was a problem creating the file or if the
     *                filename is null
     */
    private static boolean createNewFile(String filename) throws IOException {

        if (filename == null) {
            throw new IOException("Filename is null!");
        }
        File f = new File(filename);
        if (f == null) {
            throw new IOException("Failed to create file '" + filename + "'.");
        }
        // Returning false makes createTempFile() try the next name.
        if (f.exists()) {
            return false;
        }
        // Call open, write with something and close to make sure
        // the file was created.
        try {
            // Writing and deleting a probe shows the location is writable without leaving a file
            // behind.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write("test".getBytes());
            fos.close();
            f.delete();
        } catch (IOException e) {
            throw new IOException("Cannot open file '" + filename
                    + "' for writing.");
        }

        return true;

    }

    /**
     * Remove a file from the disk. The file's data is overwritten with a
     * series of bytes before it is removed. This ensures the contents of the
     * file are not retrievable from the disk.
     *
     * @param filePath
     *            the name of the file to be removed from the disk
     * @exception IOException
     *                if there's a problem removing the file
     */
    public static void eraseFile(String filePath) throws IOException {
        erase(new File(filePath));
    }

}
