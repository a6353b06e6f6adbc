/*
 * Deletes plain files in one folder by name ending; subfolders are neither entered nor removed.
 */
package com.milania.file;

import java.io.File;

public class DelMoveFile {

    /** Deletes the files in folder path whose names end with suffix. */
    public void delFile(String path, String suffix) {
        File[] files = new File(path).listFiles();
        // listFiles gives null when path is not a readable folder, and then nothing is deleted.
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(suffix)) {
                    f.delete();
                }
            }
        }
    }
}
