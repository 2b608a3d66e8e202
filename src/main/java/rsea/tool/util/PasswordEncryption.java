package rsea.tool.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 helpers. encryptGCM / decryptGCM keep data on the phone (a random IV ahead of the
 * cipher text); encrypt256 makes values the app's servers decrypt with the same key (CBC, the
 * key's first 16 bytes as IV). Results are Base64 without line breaks.
 */
public class PasswordEncryption {

    private static final byte[] KEY = "fenlera-magicapp-notice-key-256!".getBytes(StandardCharsets.UTF_8);
    private static final int GCM_IV = 12;

    public static String encryptGCM(String plain) throws Exception {
        byte[] iv = new byte[GCM_IV];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, GCM_IV + sealed.length);
        System.arraycopy(sealed, 0, out, GCM_IV, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptGCM(String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, in, 0, GCM_IV));
        return new String(cipher.doFinal(in, GCM_IV, in.length - GCM_IV), StandardCharsets.UTF_8);
    }

    public static String encrypt256(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(KEY, 16)));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
