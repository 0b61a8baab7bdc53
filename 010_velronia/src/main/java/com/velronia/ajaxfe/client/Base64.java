package com.velronia.ajaxfe.client;

/**
 * Encodes and decodes to and from Base64 notation.
 */
public class Base64
{
  /** The Base64 alphabet; index 64 holds the padding character (=). */
  private static char[] ENCODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

  /**
   * Maps a character code below 256 to its 6-bit value, or -1 for characters outside the alphabet,
   * including '='.
   */
  private static byte DECODE_TABLE[] = new byte[256];

  static
  {
    for(int i = 0; i < 256; i++)
      DECODE_TABLE[i] = -1;

    for(int i = 'A'; i <= 'Z'; i++)
      DECODE_TABLE[i] = (byte) (i - 'A');

    for(int i = 'a'; i <= 'z'; i++)
      DECODE_TABLE[i] = (byte) (i + 26 - 'a');

    for(int i = '0'; i <= '9'; i++)
      DECODE_TABLE[i] = (byte) (i + 52 - '0');

    DECODE_TABLE['+'] = 62;
    DECODE_TABLE['/'] = 63;
  }

  /**
   * Decodes data from Base64 notation. Characters outside the alphabet are skipped.
   * 
   * @param chars the characters to decode
   * @return the decoded data
   */
  public static byte[] decode(char[] chars)
  {
    // Count only the characters that belong to the alphabet
    int len = chars.length;
    for(int i = 0; i < chars.length; i++)
    {
      // Characters above 255 would overrun the table, so they are rejected before indexing.
      if(chars[i] > 255 || DECODE_TABLE[chars[i]] < 0)
        len--;
    }

    // Each 4 valid characters give 3 bytes; a leftover of 3 gives 2 bytes and 2 gives 1. Example:
    // 10 valid characters give 6 + 1 = 7 bytes. A leftover of 1 adds nothing.
    int outLen = len / 4 * 3;
    if(len % 4 == 3)
      outLen += 2;
    if(len % 4 == 2)
      outLen++;

    byte[] out = new byte[outLen];
    int bitCount = 0;
    int bits = 0;
    int outPos = 0;

    for(int i = 0; i < chars.length; i++)
    {
      byte sbiDecode = (chars[i] > 255 ? -1 : DECODE_TABLE[chars[i]]);

      if(sbiDecode >= 0)
      {
        bits = (bits << 6) | sbiDecode;
        bitCount += 6;
        // A byte is emitted once 8 or more bits are buffered; the leftover low bits stay in bits
        // for the next character.
        if(bitCount >= 8)
        {
          bitCount -= 8;
          out[outPos++] = (byte) (bits >> bitCount);
        }
      }
    }

    // Guards the length prediction above; a mismatch is raised as an Error, not an Exception.
    if(outPos != out.length)
      throw new Error("Miscalculated data length (wrote " + outPos + " instead of " + out.length + ")");
    return out;
  } // end decode

  public static char[] encode(byte[] source)
  {
    // Output is always padded to a multiple of 4. Example: 5 bytes give (5 + 2) / 3 * 4 = 8
    // characters.
    char[] outBuff = new char[(source.length + 2) / 3 * 4]; // Main 4:3
    int d = 0;
    int e = 0;
    while(d < source.length)
    {
      boolean hasThird = false;
      boolean hasSecond = false;
      // Packs up to three bytes into 24 bits; absent bytes stay zero so the shifts below still
      // line up.
      int bytes = (source[d] & 0xFF) << 8;
      if(d + 1 < source.length)
      {
        bytes |= (source[d + 1] & 0xFF);
        hasSecond = true;
      }
      bytes <<= 8;
      if(d + 2 < source.length)
      {
        bytes |= (source[d + 2] & 0xFF);
        hasThird = true;
      }

      // Missing input bytes are padded with '='
      outBuff[e + 3] = ENCODE_ALPHABET[hasThird ? bytes & 0x3F : 64];
      bytes >>= 6;
      outBuff[e + 2] = ENCODE_ALPHABET[hasSecond ? bytes & 0x3F : 64];
      bytes >>= 6;
      outBuff[e + 1] = ENCODE_ALPHABET[bytes & 0x3F];
      bytes >>= 6;
      outBuff[e] = ENCODE_ALPHABET[bytes & 0x3F];

      d += 3;
      e += 4;
    }

    return outBuff;
  }
}
