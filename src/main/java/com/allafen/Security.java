/*
 * Checks a purchase signature. The Base64 X.509 public key is decoded into an RSA key, and the
 * UTF-8 bytes of the signed text are verified with SHA1withRSA against the Base64 signature. A key
 * that cannot be built is thrown as IOException, while any problem with the signature only yields
 * false.
 */
package com.allafen;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {

    //Проверка подписи покупки открытым ключом приложения (RSA, SHA1withRSA)
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key", e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // A signature that is not valid Base64 makes decode throw IllegalArgumentException,
            // which also ends as false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }
}
