/*
 * Saves a float vector to the app's private files directory as a big-endian int count followed by
 * that many floats, and reads it back in the same layout. Both methods log I/O errors instead of
 * throwing them.
 */
package com.ai.face.base.baseImage;

import app.device.EventLog;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 类说明：特征文件存储工具类（二进制存储）
 *
 */
public class FaceEmbedding {

    /**
     * 保存人脸特征向量到文件（二进制格式）
     *
     * @param context   上下文
     * @param fileName  文件名
     * @param embedding 人脸特征向量
     */
    public static void saveEmbedding(Context context, String fileName, float[] embedding) {
        // An existing file with the same name is overwritten.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream fos = new FileOutputStream(file);
             DataOutputStream dos = new DataOutputStream(fos)) {

            // A null vector is stored as count 0, which loadEmbedding returns as an empty array.
            if (embedding == null) {
                dos.writeInt(0);
                return;
            }

            dos.writeInt(embedding.length); // 写入长度

            for (float v : embedding) {
                dos.writeFloat(v); // 写入 float 值
            }

        } catch (IOException e) {
            EventLog.recordStart("FaceEmbedding","saveEmbedding error: " + e.getMessage());
        }
    }

    /**
     * 从文件加载人脸特征向量（二进制格式）
     *
     * @param context  上下文
     * @param fileName 文件名
     * @return float[] 人脸特征向量，如果文件不存在或出错返回空数组
     */
    public static float[] loadEmbedding(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file, a count of 0 and a read error all return an empty array, so callers
        // cannot tell them apart.
        if (!file.exists()) return new float[0];

        try (FileInputStream fis = new FileInputStream(file);
             DataInputStream dis = new DataInputStream(fis)) {

            int length = dis.readInt(); // 读取长度
            if (length == 0) return new float[0];

            float[] embedding = new float[length];
            // A file shorter than its count throws EOFException, which the catch turns into an
            // empty array.
            for (int i = 0; i < length; i++) {
                embedding[i] = dis.readFloat(); // 读取 float 值
            }

            return embedding;

        } catch (IOException e) {
            EventLog.recordStart("FaceEmbedding","loadEmbedding error: " + e.getMessage());
            return new float[0];
        }
    }
}
