/*
 * Splits a string into an ordered list of tokens. Four constructors each fill the list under their
 * own rules for delimiters, empty pieces and quotes, and they record the delimiter so that
 * joinFrom can rebuild text with it. After construction the accessors only read the list: getToken
 * maps out-of-range indices and null entries to "", and the array methods copy the list out.
 * getTokens hands out the live list itself, so changes made through it are seen by every other
 * accessor.
 */
package app.crypt;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class TokenList {
	private List<String> tokens;
	private String delimiter;
    
    /**
     * Scans one character at a time. At each delimiter the collected text becomes a token if it is
     * non-empty or includeEmptyTokens is true, but the text after the last delimiter is always
     * added. For "a,,b," with ',' this gives ["a","b",""], or ["a","","b",""] when empty tokens
     * are included; null or empty input gives no tokens.
     */
    public TokenList(final String sData, final char sToken, final boolean includeEmptyTokens) {
        tokens = new ArrayList<String>(20);
        delimiter = String.valueOf(sToken);

        if (sData == null || sData.length() == 0) {
            return;
        }
        
        StringBuffer oneToken = new StringBuffer(64);
        char[] inputChars = sData.toCharArray();
        for (int i = 0; i < inputChars.length; i++) {
            if (inputChars[i] == sToken) {
                if (oneToken.length() > 0 || includeEmptyTokens) {
                    tokens.add(oneToken.toString());
                    oneToken.setLength(0);
                }
              continue;
            } 
            oneToken.append(inputChars[i]);
        } 
    
        tokens.add(oneToken.toString());
    }
    
    /**
     * Every character of the delimiter string is treated as a separate delimiter. For a
     * multi-character delimiter, use one of the other constructors that take a String delimiter.
     */
    public TokenList(final String sData, final String sDelims) {
        // StringTokenizer skips empty pieces, so "a,,b" with "," gives ["a","b"]; with null data
        // the list stays empty and delimiter stays null.
        tokens = new ArrayList<String>(20);

        if (sData == null) {
            return;
        }

        delimiter = sDelims;

        StringTokenizer st = new StringTokenizer(sData, sDelims);
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }
    }

    /**
     * The byte argument only selects this overload; its value is never read. Splits on exact
     * occurrences of sToken and keeps empty pieces between adjacent delimiters, but adds none
     * after a trailing one because the loop stops once lastPos reaches the end: "a::::b" gives
     * ["a","","b"], while "a::b::" gives ["a","b"].
     */
    public TokenList(final String sData, final String sToken, byte variant) {
        tokens = new ArrayList<String>(20);
        delimiter = sToken;
        
        if (sData == null) {
            return;
        }
        
        int onePos, lastPos = 0;
        int length = sData.length();
        while (lastPos < length) {
            if ((onePos = sData.indexOf(sToken, lastPos)) < 0) {
                tokens.add(sData.substring(lastPos));
                return;
            }
            tokens.add(sData.substring(lastPos, onePos));
            lastPos = onePos + sToken.length();
        } 
    }

    /**
     * Splits on a possibly multi-character delimiter, for example "._.".
     * Delimiters inside double quotes are not treated as delimiters; the quotes themselves are dropped.
     */
    public TokenList(final String sData, final String sDelims, final char dQuote, final boolean includeQuote) {
        // dIndex counts how many delimiter characters have matched so far, and cToken holds them.
        // A non-empty token is added at each complete delimiter, and the remaining text is added
        // at the end even when it is empty, so "x._.y._." with "._." gives ["x","y",""].
        int totalLength = sData.length();
        int delimLength = sDelims.length();
        int dIndex = 0;
        
        tokens = new ArrayList<String>(20);
        delimiter = sDelims;

        StringBuffer cData = new StringBuffer(64); // data collected in the current attempt
        StringBuffer cToken = new StringBuffer(64); // token collected in the current attempt
        boolean stateQuote = false;
        for (int i = 0; i < totalLength; i++) {
            if (sData.charAt(i) == '"') { // handle quote
                stateQuote = !stateQuote;
                continue;
            }
            if (!stateQuote && sData.charAt(i) == sDelims.charAt(dIndex)) { // handle delim
                if (dIndex == delimLength - 1) {
                    if (cData.length() > 0) {
                        tokens.add(cData.toString());
                    }
                    cData.setLength(0);
                    cToken.setLength(0);
                    dIndex = 0;
                } else {
                    cToken.append(sData.charAt(i));
                    dIndex++;
                }
                continue;
            }
            // The characters of a delimiter prefix that broke off are data after all, so they go
            // into the token before the current character, and matching restarts at the
            // delimiter's first character.
            if (cToken.length() > 0) { // Current data is not a delimiter
                cData.append(cToken);
                cToken.setLength(0);
            }
            dIndex = 0;
            cData.append(sData.charAt(i));
        }
        tokens.add(cData.toString());
        
    }    
    
    public final String[] toArray() {
        return toArrayOptionallyTrimmed(false);
    }

    /**
     * Keeps tokens that contain any non-whitespace character and leaves them untrimmed, so ["a","
     * ","b "] gives ["a","b "].
     */
    public final String[] toNonBlankArray() {
        String[] candidates = toArrayOptionallyTrimmed(false);
        List<String> result = new ArrayList<>();
        for (String token : candidates) {
            if (token != null && !token.trim().isEmpty()) {
                result.add(token);
            }
        }
        // List.toArray fills the given length-1 array when the list holds at most one element, so
        // an empty result comes back as a one-element array holding null rather than an empty
        // array.
        String[] answer = new String[1];
        return result.toArray(answer);
    }
    
    /**
     * With true the copy goes through getToken, so null entries come out as ""; with false the
     * list is copied by toArray as it is.
     */
    public final String[] toArrayOptionallyTrimmed(boolean trim) {
        if (trim) {
            String[] answer = new String[tokens.size()];
            for (int i = 0; i < tokens.size(); i++) {
                answer[i] = this.getToken(i);
            }
            return answer;
        }
        String[] answer = new String[1];
        return tokens.toArray(answer);
    }

    /**
     * Joins the tokens after afterIndex with the stored delimiter and adds no trailing delimiter.
     * For ["a","b","c"] and ",", joinFrom(0) gives "b,c" and joinFrom(-1) gives "a,b,c"; an index
     * at or past the last token gives "".
     */
    public final String joinFrom(int afterIndex) {
        StringBuffer answer = new StringBuffer(1024);
        int totalTokens = count();
        
        for (int i = afterIndex + 1; i < totalTokens; i++) {
            if (i == (totalTokens - 1)) {
                answer.append(getToken(i));
            } else {
                answer.append(getToken(i)).append(delimiter);
            }
        }
        
        return answer.toString();
    }
    
    /**
     * Returns an empty string if there is no token at the given index.
     */
    public final String getToken(int index) {
        // Indices past the end return "" through this check; a negative index makes tokens.get
        // throw IndexOutOfBoundsException, which the catch also turns into "".
        if (index >= tokens.size()) {
            return "";
        } else {
            try {
                if (tokens.get(index) == null) {
                    return "";
                }
                return tokens.get(index);
            } catch (IndexOutOfBoundsException e) {
                return "";
            }
        }
    }
    
    /**
     * getToken never returns null, so the default is used exactly when the token is missing or
     * empty; a blank token such as " " is returned as it is.
     */
    public final String getTokenOrDefault(int index, String defaultValue) {
        String candidate;
        if ((candidate = this.getToken(index)) == null || candidate.length() == 0) {
            return defaultValue;
        } else {
            return candidate;
        }
    }

    public final int count() {
        return tokens.size();
    }

    public final List<String> getTokens() {
        return tokens;
    }

}
