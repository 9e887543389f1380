/*
 * Works out file locations: a cache path for the app's own files, and whether a file already
 * exists in a shared public directory. Both depend on the external storage state.
 */
package com.tencent.qcloud.timchat.utils;

import android.os.Environment;

import com.brivolia.application.MyApplication;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

    private static final String pathDiv = "/";

    /**
     * 缓存文件路径：外部存储可写时用外部缓存目录，否则用内部文件目录
     */
    public static String getCacheFilePath(String fileName) {
        // Uses the external cache directory when external storage is mounted read-write, and the
        // internal files directory otherwise.
        File cacheDir = isExternalStorageWritable() ? MyApplication.getContext().getExternalCacheDir()
                : MyApplication.getContext().getFilesDir();
        // For "tempAudio" the result is the chosen directory's absolute path followed by
        // "/tempAudio".
        return cacheDir.getAbsolutePath() + pathDiv + fileName;
    }

    /**
     * 判断公共目录（如下载目录）里是否已有该文件
     *
     * @param type Environment.DIRECTORY_*
     */
    public static boolean isFileExist(String fileName, String type) {
        // When external storage is not writable this gives false without looking at the file at
        // all.
        if (isExternalStorageWritable()) {
            File path = Environment.getExternalStoragePublicDirectory(type);
            return new File(path, fileName).exists();
        }
        return false;
    }

    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; read-only media and other states give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
