package com.belnemex.officialapp.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class FileUtils {

    /**
     * Path of a file name not yet used in the directory, ending with the suffix. The directory is
     * created; the file is not.
     */
    public static String generateRandomFile(String dirPath, String suffix) {
        File dir = new File(dirPath);
        dir.mkdirs();
        File file;
        do {
            file = new File(dir, UUID.randomUUID().toString().replace("-", "") + suffix);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Copies the stream into the file. An existing file is kept as it is unless needCover.
     *
     * @return the file's absolute path, or null when writing failed
     */
    public static String writeStreamToFile(InputStream in, File target, boolean needCover) {
        if (target.exists() && !needCover) {
            return target.getAbsolutePath();
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(target);
            copy(in, out);
            out.flush();
            written = true;
        } catch (IOException e) {
            // a partly written file is removed below
        } finally {
            CloseableObjectUtils.close(out);
        }
        if (!written) {
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Moves the file. An existing target is replaced only when cover. When a plain rename is not
     * possible (e.g. across file systems) the content is copied and the source deleted.
     */
    public static void renameFile(File from, File to, boolean cover) {
        if (from == null || to == null || !from.exists() || from.equals(to)) {
            return;
        }
        if (to.exists()) {
            if (!cover) {
                return;
            }
            to.delete();
        }
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (from.renameTo(to)) {
            return;
        }
        InputStream in = null;
        String copied = null;
        try {
            in = new FileInputStream(from);
            copied = writeStreamToFile(in, to, true);
        } catch (IOException e) {
            // the source stays where it was
        } finally {
            CloseableObjectUtils.close(in);
        }
        if (copied != null) {
            from.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
