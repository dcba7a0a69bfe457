// The brplug RSA helper, which no registry serves, written for real with the JDK: decrypts with a public key.
package com.brplug.encrypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class BRRSA {

    private final String publicKey;

    public BRRSA(String publicKeyBase64) {
        this.publicKey = publicKeyBase64;
    }

    /**
     * Base64 text encrypted with the private key, in blocks of the key size; returns the UTF-8 text. Throws when it
     * cannot be decrypted with this key.
     */
    public String decryptByPublic(String cipherBase64) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getMimeDecoder().decode(cipherBase64);
        int block = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
