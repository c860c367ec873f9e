/*
 * Produces a one-time signature for the middleware. It AES-CBC encrypts "clientId-millis" under a
 * key derived from the client secret, puts a random IV in front of the ciphertext, then applies
 * Base64 and URL encoding. A missing client ID or secret in system properties stops it before any
 * crypto.
 */
package yrpg.fi.em.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

/**
 * 汇联易中间件接口签名
 * 以汇联易客户端秘钥(MD5)为密钥，AES加密“客户端ID-当前毫秒数”，中间件解密后校验客户端及时效
 */
public class SignatureCryptUtil {

    /**
     * 生成签名，已做URL编码，可直接拼接在接口地址后
     */
    public static String getSignature() throws UnsupportedEncodingException {
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
        if (clientId == null || securet == null) {
            throw new KDBizException("未配置汇联易客户端ID或秘钥，无法生成签名！");
        }
        String original = clientId + "-" + System.currentTimeMillis();
        try {
            // MD5 yields 16 bytes, so the key is AES-128.
            byte[] key = MessageDigest.getInstance("MD5").digest(securet.getBytes("UTF-8"));
            byte[] iv = new byte[16];
            // A fresh random IV per call makes two signatures from the same millisecond still
            // differ; the receiver reads the IV from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(original.getBytes("UTF-8"));
            // The layout is IV then ciphertext: a 20-byte plaintext pads to 32 bytes, giving 48
            // bytes in all and 64 Base64 characters.
            byte[] signature = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, signature, 0, iv.length);
            System.arraycopy(encrypted, 0, signature, iv.length, encrypted.length);
            // URL encoding turns Base64's +, / and = into %2B, %2F and %3D, so the value survives
            // in a query string.
            return URLEncoder.encode(Base64.getEncoder().encodeToString(signature), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new KDBizException("生成汇联易签名失败：" + e.getMessage());
        }
    }
}
