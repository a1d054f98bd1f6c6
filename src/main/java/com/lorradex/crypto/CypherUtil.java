package com.lorradex.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Opens the envelope {"cypher":4,"message":...}: message is base64 of a 16-byte IV followed by
 * the AES/CBC/PKCS5Padding ciphertext of a UTF-8 JSON object, under the 128-bit key KEY.
 */
public class CypherUtil {
    public static final byte[] KEY = "lorradex-mix-k04".getBytes(StandardCharsets.UTF_8);

    /**
     * The decrypted object, or null when the envelope is not cypher 4. With addTime the object
     * gets "local_time", the time it was opened in milliseconds. The last flag is not used by
     * cypher 4. Throws on a message that does not decrypt to a JSON object.
     */
    public static JSONObject decrypt(JSONObject envelope, boolean addTime, boolean unused) throws Exception {
        if (envelope == null || envelope.optInt("cypher", -1) != 4) {
            return null;
        }
        byte[] data = Base64.decode(envelope.getString("message"), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        JSONObject result = new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
        if (addTime) {
            result.put("local_time", System.currentTimeMillis());
        }
        return result;
    }
}
