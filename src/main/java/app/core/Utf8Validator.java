package app.core;

public abstract class Utf8Validator {
    // True unless the byte is a UTF-8 continuation byte (0x80..0xBF).
    public static boolean isNotContinuationByte(byte b) {
        // Bytes are signed, and -65 is 0xBF. So -128..-65 are continuation bytes.
        return b > -65;
    }
}
