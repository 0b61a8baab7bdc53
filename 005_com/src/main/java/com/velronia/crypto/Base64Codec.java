/*
 * Encodes bytes to standard Base64 characters and decodes them back. Decoding uses a 256-entry
 * lookup table built once in the static block, so it can skip any character outside the alphabet.
 * Encoding uses the character array, whose 65th entry is the '=' padding character. decode first
 * counts the usable characters to size its output exactly, then packs six bits per character into
 * bytes.
 */
package com.velronia.crypto;

public final class Base64Codec
{

    private static char[] ALPHABET;

    private static byte[] DECODE_TABLE;

    static
    {
        // Indices 0 to 63 are the Base64 digits; index 64 is the '=' padding used by encode.
        ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
            .toCharArray();
        // Every entry starts at -1, meaning "not a Base64 digit". Only the letters, digits, '+'
        // and '/' are then given values, so '=' stays -1 and padding is skipped when decoding.
        DECODE_TABLE = new byte[256];

        for (int i = 0; i < 256; i++)
        {
            DECODE_TABLE[i] = -1;
        }

        for (int i = 65; i <= 90; i++)
        {
            DECODE_TABLE[i] = (byte)(i - 65);
        }

        for (int i = 97; i <= 122; i++)
        {
            DECODE_TABLE[i] = (byte)(26 + i - 97);
        }

        for (int i = 48; i <= 57; i++)
        {
            DECODE_TABLE[i] = (byte)(52 + i - 48);
        }

        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;
    }

    public static byte[] decode(char[] charArray)
    {

        int charArrayLength = charArray.length;

        for (int i = 0; i < charArray.length; ++i)
        {
            // Characters above 255 would fall outside the table, so they are tested first and
            // counted out like any other non-alphabet character.
            if (charArray[i] > 255 || DECODE_TABLE[charArray[i]] < 0)
            {
                --charArrayLength;
            }
        }

        // Each full group of four characters yields three bytes, a leftover of three yields two,
        // and a leftover of two yields one. For example, "QUJD" gives 3 bytes, and "QUI=" has
        // three usable characters and gives 2.
        int size = (charArrayLength / 4) * 3;

        if (charArrayLength % 4 == 3)
        {
            size += 2;
        }

        if (charArrayLength % 4 == 2)
        {
            size += 1;
        }

        byte array[] = new byte[size];
        int state = 0;
        int bits = 0;
        int destination = 0;

        for (int i = 0; i < charArray.length; ++i)
        {
            byte byteValue = -1;
            if (charArray[i] <= 255)
            {
                byteValue = DECODE_TABLE[charArray[i]];
            }

            if (byteValue >= 0)
            {
                // Six bits are appended per character, and a byte is emitted once eight or more
                // are pending. The remaining `state` bits stay in the low part of `bits`.
                bits <<= 6;
                state += 6;
                bits |= byteValue;
                if (state >= 8)
                {
                    state -= 8;
                    array[destination++] = (byte)(bits >> state);
                }
            }
        }

        // A leftover of one usable character adds nothing to size, but it also writes nothing, so
        // this check only fires if the two passes disagree.
        if (destination != array.length)
        {
            throw new Error("Miscalculated data length (wrote " + destination
                + " instead of " + array.length + ")");
        }

        return array;
    }

    public static char[] encode(byte[] byteArray)
    {
        // Four characters per started group of three bytes. For example, 4 bytes give ((4+2)/3)<<2
        // = 8 characters.
        char[] chars = new char[((byteArray.length + 2) / 3) << 2];
        boolean available2;
        boolean available3;
        int firstByte;
        int bits;
        int j = 0;

        for (int k = 0; j < byteArray.length; k += 4)
        {
            available2 = false;
            available3 = false;
            firstByte = 255 & byteArray[j];
            bits = firstByte << 8;
            if (j + 1 < byteArray.length)
            {
                bits |= 255 & byteArray[j + 1];
                available2 = true;
            }
            bits <<= 8;
            if (j + 2 < byteArray.length)
            {
                bits |= 255 & byteArray[j + 2];
                available3 = true;
            }
            // Missing second or third input bytes become '=' padding. A single byte therefore ends
            // with two '=' characters.
            chars[k + 3] = ALPHABET[available3 ? bits & 63 : 64];
            bits >>= 6;
            chars[k + 2] = ALPHABET[available2 ? bits & 63 : 64];
            bits >>= 6;
            chars[k + 1] = ALPHABET[bits & 63];
            bits >>= 6;
            chars[k] = ALPHABET[bits & 63];
            j += 3;
        }

        return chars;
    }
}
