/*
 * Resolves file names under a directory path, creating the directory when external storage is
 * mounted.
 */
package com.ai.face.base.baseImage;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * 类说明：文件存储
 *
 */
public class FileStorage {
    public File directory;

    public FileStorage(String  directoryPath) {

        // When storage is not mounted, directory stays null and the name alone becomes the path; a
        // failed mkdirs is only logged.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = new File(directoryPath);

            if (!directory.exists() && !directory.mkdirs()) {
                Log.e("FaceAISDK", "创建目录失败");
                return;
            }
        }
    }


    /**
     * Only builds a File object; nothing is created on disk.
     */
    public File createTempFile(String fileName) {
        return new File(directory, fileName);
    }
}
