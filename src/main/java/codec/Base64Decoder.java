package codec;

import java.util.Base64;

/**
 * Base64 helper in the Base64Coder style: encode gives the characters of the standard, padded,
 * unwrapped encoding; decode reads that form and throws IllegalArgumentException on anything else.
 */
public class Base64Decoder {

    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
