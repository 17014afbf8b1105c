/*
 * Stateless singleton holding the crypto primitives: AES-128 in CCM mode with a 4-byte tag through
 * BouncyCastle, HMAC-SHA256, and the lowercase hex encoding used by the hash helpers. The CCM
 * methods take a caller-supplied output buffer and a one-element outLen array. They return 0 or an
 * ERROR_ code instead of throwing. A fresh cipher is built for each call, so the shared instance
 * holds no per-call state.
 */
package com.aliyun.bailian.billingsignature.signature;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;

/**
 * 签名算法模块（单例）：AES-128-CCM 加解密与 HMAC-SHA256。
 */
public final class SignatureModel {
    /** 参数错误：密钥不是 16 字节，或 nonce 不在 7~13 字节之间 */
    public static final int ERROR_PARAM = 1;
    /** 输出缓冲区不足 */
    public static final int ERROR_BUFFER = 2;
    /** 认证标签校验失败或密文过短 */
    public static final int ERROR_AUTH = 3;

    /** CCM 认证标签长度（4 字节） */
    private static final int TAG_BITS = 32;

    private static final SignatureModel INSTANCE = new SignatureModel();

    private SignatureModel() {
    }

    public static SignatureModel getInstance() {
        return INSTANCE;
    }

    /**
     * AES-128-CCM 加密，输出为密文 + 4 字节认证标签。
     *
     * @return 0 成功，outLen[0] 为写入的字节数；非 0 为错误码
     */
    public int aes128CcmEncrypt(byte[] out, int[] outLen, byte[] in, int inLen, byte[] nonce, byte[] key) {
        return aes128Ccm(true, out, outLen, in, inLen, nonce, key);
    }

    /**
     * AES-128-CCM 解密并校验 4 字节认证标签。
     *
     * @return 0 成功，outLen[0] 为明文字节数；非 0 为错误码
     */
    public int aes128CcmDecrypt(byte[] out, int[] outLen, byte[] in, int inLen, byte[] nonce, byte[] key) {
        return aes128Ccm(false, out, outLen, in, inLen, nonce, key);
    }

    private int aes128Ccm(boolean encrypt, byte[] out, int[] outLen, byte[] in, int inLen, byte[] nonce, byte[] key) {
        // Checked before any cipher work. A 16-byte key fixes AES-128, and 7 to 13 bytes is the
        // nonce range CCM allows.
        if (key == null || key.length != 16 || nonce == null || nonce.length < 7 || nonce.length > 13) {
            return ERROR_PARAM;
        }
        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), TAG_BITS, nonce));
        // getOutputSize accounts for the tag: encrypting 20 bytes needs 24, and decrypting 24
        // needs at most 20. outLen is left untouched on every error path.
        if (out.length < cipher.getOutputSize(inLen)) {
            return ERROR_BUFFER;
        }
        try {
            int len = cipher.processBytes(in, 0, inLen, out, 0);
            // CCM buffers its input until doFinal, so processBytes may write nothing and doFinal
            // then writes the whole result. The sum covers both cases.
            outLen[0] = len + cipher.doFinal(out, len);
            return 0;
        } catch (InvalidCipherTextException e) {
            return ERROR_AUTH;
        }
    }

    /**
     * HMAC-SHA256，密钥与内容均按 UTF-8 编码（密钥可为空串）。
     */
    public byte[] hmacSHA256(String key, String content) {
        HMac hmac = new HMac(new SHA256Digest());
        // A null key or content throws NullPointerException. The 32-byte MAC is returned raw, not
        // as hex.
        hmac.init(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        hmac.update(contentBytes, 0, contentBytes.length);
        byte[] result = new byte[hmac.getMacSize()];
        hmac.doFinal(result, 0);
        return result;
    }

    /**
     * 字节数组转小写 Hex 字符串。
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte yields two digits, high nibble first: 0xab becomes "ab". The & 0xf masks
            // make a negative byte such as -1 give "ff".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
