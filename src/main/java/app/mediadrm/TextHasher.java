/*
 * Hashes a string into a lowercase hex SHA-256 digest. The text is encoded as UTF-8 and digested
 * with the JDK MessageDigest, then the shared SignatureModel turns the bytes into hex, so the
 * output is always 64 characters.
 */
package app.mediadrm;

import com.aliyun.bailian.billingsignature.signature.SignatureModel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文本哈希工具类：SHA-256（UTF-8）后输出小写 Hex 字符串。
 */
public final class TextHasher {
    private TextHasher() {
    }

    /**
     * 计算文本的 SHA-256 摘要。
     *
     * @param text 待哈希文本。
     * @return 64 位小写 Hex 字符串。
     */
    public static String hash(String text) {
        try {
            // A null text fails with NullPointerException at getBytes, before any digest is made.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return SignatureModel.getInstance().bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // 所有 Java 平台都必须支持 SHA-256
            throw new IllegalStateException("SHA-256 算法不支持", e);
        }
    }
}
