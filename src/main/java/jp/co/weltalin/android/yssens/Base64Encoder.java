package jp.co.weltalin.android.yssens;

import android.util.Base64;

class Base64Encoder {

    /**
     * the characters used to do base 64 encoding
     */
    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static byte[] encodeTable = new byte[64]; // base 64
    static {
        for (int i = 0; i < 64; i++) {
            encodeTable[i] = ( byte ) alphabet.charAt(i);
        }
    }

    /**
     * Encodes the whole array as Base64.
     * 
     * @param source byte array to encode
     * @param flags Base64.NO_WRAP suppresses the line breaks
     * @return Base64 encoded string
     */
    public static String encode(byte[] source, int flags) {
        return encode(source, 0, source.length, flags);
    }

    /**
     * Encodes part of an array as Base64.
     * 
     * @param source byte array to encode
     * @param off offset into byte array where encoding should start
     * @param len number of bytes to encode
     * @param flags Base64.NO_WRAP suppresses the line breaks
     * @return Base64 encoded string
     */
    public static String encode(byte[] source, int off, int len, int flags) {
        final byte[] encodeTable = Base64Encoder.encodeTable;
        int offset = off;
        int bytesUsed = len;
        // Output length rounds input up to whole groups, e.g. 10 bytes give 4 * 4 = 16 characters.
        byte[] dest = new byte[4 * ((bytesUsed + 2) / 3)]; // four output bytes per three input bytes

        if ((flags & Base64.NO_WRAP) == 0) {
            // Room for one line break per 72 input bytes; breaks are counted per input byte, not
            // per output character.
            dest = new byte[dest.length + (bytesUsed / 72)];
        }

        int tripletNumber = 0;
        int end = offset + bytesUsed;
        byte lineBreak = '\n';
        byte previous = 0;
        byte current = 0;
        int destIndex = 0;
        tripletNumber = 0;
        int lines = 0;
        // Bytes are consumed one at a time; the counter cycles 1 to 3, and byte 3 of a group emits
        // two characters.
        while (offset < end) {
            previous = current;
            current = source[offset];
            tripletNumber += 1;
            switch (tripletNumber) {
                case 1:
                    dest[destIndex++] = encodeTable[(current >> 2) & 0x3F];
                    break;
                case 2:
                    dest[destIndex++] = encodeTable[((previous << 4) & 0x30) | ((current >> 4) & 0xF)];
                    break;
                case 3:
                    dest[destIndex++] = encodeTable[((previous << 2) & 0x3C) | ((current >> 6) & 0x03)];
                    dest[destIndex++] = encodeTable[(current & 0x3F)];

                    tripletNumber = 0;

                    break;
            }

            lines += 1;
            if (lines >= 72) { // chop lines
                if ((flags & Base64.NO_WRAP) == 0) {
                    dest[destIndex++] = lineBreak;
                }
                lines = 0;
            }
            offset++;
        }

        // One leftover byte gives two characters and "==", two leftover bytes give three
        // characters and "=".
        switch (tripletNumber) {
            case 1:
                dest[destIndex++] = encodeTable[(current << 4) & 0x30];
                dest[destIndex++] = ( byte ) '=';
                dest[destIndex++] = ( byte ) '=';
                break;
            case 2:
                dest[destIndex++] = encodeTable[(current << 2) & 0x3C];
                dest[destIndex++] = ( byte ) '=';
                break;
            default:
                break;
        }

        // Converts with the platform default charset; the table holds only ASCII bytes.
        return new String(dest);
    }
}
