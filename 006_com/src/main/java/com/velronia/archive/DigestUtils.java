package com.velronia.archive;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MD5 helpers and a list of tokens split by delimiters.
 */
public class DigestUtils {

    private static MessageDigest getMessageDigest(String algoName) {
        try {
            return MessageDigest.getInstance(algoName);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one; only the message is kept, not the
            // cause.
            throw new RuntimeException(e.getMessage());
        }
    }

   
    
    /**
     * Computes MD5 for the specified file
     * 
     * @param f
     *            File to compute MD5 for
     * @return MD5 in hexadecimal format
     */
    public static String computeMd5(File f) throws VelroniaException {
        return computeMd5(f, f.length());
    }

    /**
     * Hashes at most length bytes from the start of the file, stopping early if the file is
     * shorter.
     */
    public static String computeMd5(File f, long length) throws VelroniaException {
        MessageDigest digest = getMessageDigest("MD5");
        byte[] buf = new byte[4096];
        int chunk = buf.length;

        try {

            FileInputStream fis = new FileInputStream(f);
            int bytesRead;
            byte[] digestBytes;
            long totalRead = 0;

            // Reads full 4096-byte chunks while they fit, then sets chunk to the remainder; the
            // loop ends when the remainder is zero. E.g. length 10000 reads 4096, 4096, then 1808.
            while ((length >= (totalRead + chunk)) || ((chunk = (int) (length - totalRead)) != 0)) {
                if ((bytesRead = fis.read(buf, 0, chunk)) != -1) {
                    digest.update(buf, 0, bytesRead);
                    totalRead += bytesRead;
                } else
                    break;
            }
            fis.close();
            
            digestBytes = digest.digest();

            return toHex(digestBytes);
        } catch (FileNotFoundException e) {
            throw new VelroniaException("File not found: " + f + ". Detail: " + e.getMessage());
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    /** Computes the MD5 digest of the input bytes, as byte array */
    public static byte[] md5Bytes(byte[] input) {
        return getMessageDigest("MD5").digest(input);
    }

    /**
     * Converts an array of bytes into a string of hex digits.
     * 
     * This method converts each byte in <i>in </i> to exactly 2 hex digits.
     * When a byte is less than 0x10, a leading zero is inserted into the
     * resulting string.
     * 
     * @param in
     *            the bytes to convert to hex digits.
     * @return a string of hex digits corresponding to <i>in</i>.
     */

    public static String toHex(byte[] in) {
        // Null and empty input both give an empty string.
        if ((in == null) || (in.length == 0)) {
            return "";
        }

        StringBuffer result = new StringBuffer(in.length << 1);
        int b;
        String hex;

        for (int i = 0; i < in.length; i++) {
            b = in[i] & 0xFF;
            hex = Integer.toHexString(b);

            // Pads single digits, e.g. 0x0A gives "0a"; output is always lowercase and two
            // characters per byte.
            if (hex.length() == 1) {
                result.append("0").append(hex);
            } else {
                result.append(hex);
            }
        }

        return result.toString();
    }

    List tokens;

    String delimiters;

    public DigestUtils() {
    }

    /**
     * A null string leaves tokens empty and delimiters null.
     */
    public DigestUtils(String s, String delim) {
        tokens = new ArrayList(20);

        if (s == null) {
            return;
        }
        delimiters = delim;
        // StringTokenizer yields no empty tokens, so repeated delimiters collapse.
        StringTokenizer st = new StringTokenizer(s, delimiters);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            tokens.add(token);
        }
    }

    /**
     * Returns command line arguments as a String[]
     * 
     * @param removeCommand
     *            Not used; all arguments are always returned
     * @return Command line arguments
     */
    public String[] toArray(boolean removeCommand) {
        String[] args = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            args[i] = getToken(i);
        }
        return args;
    }

    /**
     * Returns String from the desired command line parameter. This is useful
     * when the value itself comprises of the delimiter. E.g. 'backup srlFile=8
     * of 9 (1).srl delete true'. If this is converted into an array, the
     * parameter srlFile will get split into 3 elements -- '8', 'of' and "9
     * (1).srl' Therefore, we need a method to get all elements after a
     * specific index, joined by the delimiter
     * 
     * @param index
     *            index after which elements are returned, starting from 0
     * @return If index is larger than array bound, returns a blank value
     */
    public String joinFrom(int index) {
        StringBuffer sb = new StringBuffer(1024);
        // E.g. tokens [backup, srlFile=8, of, 9] with delimiter " ": joinFrom(1) gives "of 9"; no
        // trailing delimiter is added.
        for (int i = index + 1, count = size(); i < count; i++) {
            if (i == count - 1) {
                sb.append(getToken(i));
            } else {
                sb.append(getToken(i)).append(delimiters);
            }
        }
        return sb.toString();
    }

    /**
     * Returns an element from the array of command line parameters
     * 
     * @param index
     *            of element starting with 0
     * @return If no element corresponding to the passed index, or if the
     *         element contains a null value, returns a blank string
     */
    public String getToken(int index) {
        // A negative index reaches tokens.get, which throws; the catch below turns that into ""
        // too.
        if (index >= tokens.size()) {
            return "";
        }
        try {
            if (tokens.get(index) == null) {
                return "";
            }
            return (String) tokens.get(index);
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    /**
     * Returns an element from the array of command line parameters If the
     * element is blank or a null, returns the default value specified instead
     * of a blank
     */
    public String getTokenOrDefault(int index, String defaultValue) {
        String s = getToken(index);
        // Out-of-range indexes and empty tokens both give the default.
        if (s == null || s.length() == 0) {
            return defaultValue;
        }
        return s;
    }

    /**
     * Returns the total number of elements in the array of command line
     * parameters
     */
    public int size() {
        return tokens.size();
    }
    
}
