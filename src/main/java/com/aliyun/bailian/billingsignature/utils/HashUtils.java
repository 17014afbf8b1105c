/*
 * Hashes text into a lowercase hex SHA-1 digest of its UTF-8 bytes, 40 characters long. Unlike
 * TextHasher, this method passes the checked NoSuchAlgorithmException on to the caller.
 */
package com.aliyun.bailian.billingsignature.utils;

import com.aliyun.bailian.billingsignature.signature.SignatureModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 */
public final class HashUtils {
    private HashUtils() {
    }

    /**
     * SHA-1 摘要（UTF-8），返回小写 Hex 字符串。
     */
    public static String sha1(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return SignatureModel.getInstance().bytesToHex(digest);
    }
}
