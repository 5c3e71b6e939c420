package app.core;

public abstract class HashMixer {
    // Scrambles a hash code with the MurmurHash3 mixing constants.
    public static int mixHash(int h) {
        // Zero always mixes to zero. The rotation moves low bits into the high half.
        h *= 0xcc9e2d51;
        h = Integer.rotateLeft(h, 15);
        return h * 0x1b873593;
    }
}
