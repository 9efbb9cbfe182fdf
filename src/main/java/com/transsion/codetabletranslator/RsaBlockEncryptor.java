/*
 * Encrypts a string with an RSA public key: its UTF-8 bytes are cut into pieces that each fit one
 * PKCS#1 block, each piece is encrypted on its own, and the joined ciphertext goes to
 * ByteStringConverter.
 */
package com.transsion.codetabletranslator;

import java.io.ByteArrayOutputStream;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class RsaBlockEncryptor {
    public static String encryptInBlocks(String json, RSAPublicKey publicKey)  {
        try{
            // RSA cipher with PKCS#1 padding
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] inputBytes = json.getBytes("UTF-8");
            // PKCS#1 padding takes 11 bytes of each block
            int blockSize = publicKey.getModulus().bitLength() / 8 - 11;
            int offset = 0;

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // disassembly the json string into blocks, and encrypt
                for (int i = 0; inputBytes.length > offset; offset = ++i * blockSize) {
                    byte[] cache;
                    if (inputBytes.length - offset > blockSize) {
                        cache = cipher.doFinal(inputBytes, offset, blockSize);
                    } else {
                        cache = cipher.doFinal(inputBytes, offset, inputBytes.length - offset);
                    }
                    outputStream.write(cache, 0, cache.length);
                }
            }catch (Exception e){
                // The blocks written so far are still converted and returned.
                e.printStackTrace();
            }
            byte[] outputBytes = outputStream.toByteArray();
            outputStream.close();
            return ByteStringConverter.bytesToString(outputBytes);
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
