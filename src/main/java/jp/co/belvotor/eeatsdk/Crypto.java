/*
 * Signs and encrypts request data for the SDK. hmacSha256Base64 returns an HMAC-SHA256 of a
 * message as URL-encoded Base64 text. aesEncryptHex returns an AES-CBC ciphertext as lowercase
 * hex, built by toHex. Both catch every exception: the HMAC then yields an empty string and the
 * AES call yields null.
 */
package jp.co.belvotor.eeatsdk;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static String hmacSha256Base64(String message, String key){
		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
			sha256_HMAC.init(secret_key);
	
			String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP);
			EeatLogger.d(message);
			EeatLogger.d(hash);
			// URL-encoding turns the Base64 characters '+', '/' and '=' into percent escapes, so
			// the result can go straight into a query string.
			return URLEncoder.encode(hash, "UTF-8");
		}catch(Exception e){
			e.getStackTrace();
			EeatLogger.d(e.getMessage());
			return "";
		}
	}
	
	public static String aesEncryptHex(String message, String cryptoKey, String iv){
		try{
			byte[] key = cryptoKey.getBytes();
			byte[] ivBytes = iv.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
			byte[] encrypted = cipher.doFinal(message.getBytes());
			return toHex(encrypted);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	private static String toHex(byte[] buf) {
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            int unsigned_int = (buf[i] & 0x0FF);
            // Pads single-digit values so every byte gives exactly two characters: byte 0x0A gives
            // "0a", and byte -1 masks to 255 and gives "ff".
            if(unsigned_int < 0x10){
              result.append("0");
            }
            result.append(Integer.toHexString(unsigned_int));
        }
        return result.toString();
    }
}
