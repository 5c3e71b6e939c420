package app.core;

public abstract class Utf8Util {

    // True for any byte that is not a UTF-8 continuation byte (0x80..0xBF).
    public static boolean isUtf8LeadByte(byte b) {
        // Bytes are signed, so 0x80..0xBF are -128..-65 and 0xC0 is -64.
        return b > -65;
    }
}
