/*
 * Produces the oauth signature values in public static fields, plus an MD5 hex helper.
 * refreshSignature overwrites nonce, timestamp and signature together, and callers read the fields
 * afterwards. Before the first refresh, all three are null.
 */
package com.drasarex.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * oauth 的签名参数和 MD5。
 * appKey 是这个应用公开的标识(不是密钥)，signature = MD5(appKey + nonce + timestamp)；
 * 每次 oauth 前由 LoginUtil 调 refreshSignature() 生成新的 nonce/timestamp/signature，退出登录时原样带上
 */
public class GetTakenUtil {

    /**
     * Public and not final, so a changed value only affects signatures made by later
     * refreshSignature calls.
     */
    public static String appKey = "drasarex-android";
    public static String nonce;
    public static String timestamp;
    public static String signature;

    private static final SecureRandom random = new SecureRandom();

    /**
     * 生成新的 nonce(16 位十六进制)、timestamp(秒)和 signature
     */
    public static synchronized void refreshSignature() {
        // 8 random bytes become 16 hex characters in toHex.
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        nonce = toHex(bytes);
        // Integer division drops the milliseconds, so 1999 ms gives "1".
        timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The three values are joined in this order with no separator before hashing.
        signature = toMD5(appKey + nonce + timestamp);
    }

    /**
     * UTF-8 字符串的 MD5，32 位小写十六进制；null 返回 null
     */
    public static String toMD5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 16-byte digest of the UTF-8 bytes becomes 32 hex characters.
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms have to provide MD5 and UTF-8, so both checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff maps a signed byte to 0–255, so -1 prints as "ff", not "ffffffff". %02x
            // pads single digits, so 10 prints as "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
