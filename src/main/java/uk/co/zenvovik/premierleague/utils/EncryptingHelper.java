package uk.co.zenvovik.premierleague.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters, used for passwords and request keys sent to the
 * server and for the file names of cached images.
 */
public class EncryptingHelper {

    private static String LOG_TAG = EncryptingHelper.class.getName();

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));

            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "md5 - " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Digest of the text followed by the id, so one URL used by two items (a sticker, an album, a
     * wheel asset) still gives each item its own image file name.
     */
    public static String md5(String text, long id) {
        return md5(text + id);
    }
}
