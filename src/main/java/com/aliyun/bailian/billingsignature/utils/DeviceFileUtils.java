/*
 * Writes registration data into a fixed folder under the external storage root.
 * DeviceRegisterCallbackHandler saves the registration reply through writeFile, using the file
 * name held by BillingSignatureServiceImpl. Every failure is logged under tag "a" and reported as
 * false instead of being thrown.
 */
package com.aliyun.bailian.billingsignature.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 设备注册信息文件读写工具类（外部存储）
 */
public final class DeviceFileUtils {
    private static final String STORAGE_DIR = "BailianBillingSignature";

    private DeviceFileUtils() {
    }

    /**
     * 设备注册信息的存储目录：外部存储根目录下的 SDK 专属目录
     */
    public static File getStorageDir() {
        return new File(Environment.getExternalStorageDirectory(), STORAGE_DIR);
    }

    /**
     * 以 UTF-8 写文件（覆盖），目录不存在时自动创建。
     *
     * @return 是否写入成功
     */
    public static boolean writeFile(String content, String fileName) {
        File dir = getStorageDir();
        // The exists check keeps an already present directory from counting as a failed mkdirs. A
        // directory that cannot be created, for example when external storage is not mounted,
        // returns false.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("a", "writeFile mkdirs error: " + dir);
            return false;
        }
        // FileOutputStream truncates an existing file, so each write replaces the previous
        // contents entirely.
        try (FileOutputStream outputStream = new FileOutputStream(new File(dir, fileName))) {
            outputStream.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("a", "writeFile error:" + e.getMessage());
            return false;
        }
    }
}
