/*
 * Picks the first file name in a directory of the form name, index, dot, extension that no regular
 * file uses yet, counting the index up from 0. It returns null when the directory is null or the
 * name or extension is empty.
 */
package com.galbero.core;

import android.text.TextUtils;

import java.io.File;

public class ViewUtil {
    public static String getNextFileName(File imagePath, String imageName, String imageEnd) {
        if (imagePath == null || TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageEnd)) {
            return null;
        }
        int index = 0;
        File[] files = imagePath.listFiles();
        String nextFileName = null;
        // 判断文件是否存在
        if (files == null || files.length == 0) {
            nextFileName = getFileName(imageName, imageEnd, index);
            return nextFileName;
        }
        nextFileName = getFileName(imageName, imageEnd, index);
        File file = new File(imagePath.getPath(), nextFileName);
        while (true) {
            // A directory with the candidate name counts as free. If shot0.png and shot1.png
            // exist, the loop ends at "shot2.png".
            if (!file.exists() || !file.isFile()) {
                break;
            } else {
                index++;
                nextFileName = getFileName(imageName, imageEnd, index);
                file = new File(imagePath.getPath(), nextFileName);
            }
        }
        return nextFileName;
    }

    private static String getFileName(String imageName, String imageEnd, int index) {
        // The index is not zero-padded, so index 10 gives "img10.png".
        return imageName + index + "." + imageEnd;
    }

}
