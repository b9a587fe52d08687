/*
 * Thin wrappers over java.io.File for checking existence and creating directories. mkdirs can take
 * a file path and create the file's parent directories instead.
 */
package com.mirator.util;

import java.io.File;

public class FileUtil {
    public static boolean exists(String sFile) {
        return (exists(new File(sFile)));
    }

    public static boolean exists(File file) {
        return file.exists();
    }

    public static boolean mkdirs(String sPath) {
        return mkdirs(sPath, false);
    }

    /**
     * Returns true if the directory already exists; otherwise it returns the result of
     * File.mkdirs.
     */
    public static boolean mkdirs(String sPath, boolean isFilePath) {
        File file = new File(sPath);
        if (isFilePath) {
            file = file.getParentFile();
        }

        // a file path without a parent lives in the current directory
        if (file == null || file.exists()) {
            return true;
        }
        return file.mkdirs();
    }

}
