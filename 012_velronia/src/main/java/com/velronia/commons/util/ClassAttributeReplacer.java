package com.velronia.commons.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Replaces words inside the class attributes of HTML tags.
 *
 */
public final class ClassAttributeReplacer {

    /**
     * Goes through given file and, inside the class attributes of its tags, replaces each property key
     * (as a whole word) with the property value. The file is saved only if its content changed.
     * @param file the file to process
     * @param properties keys to be replaced, mapped to their replacements. Nothing is done if null.
     *
     * @throws IOException if the modified data cannot be saved
     */
    public final void replaceProperties(File file, Properties properties) throws IOException {

        // A null map leaves the file untouched and unread, so no exception is raised for a missing
        // file in that case.
        if (properties == null) {
            return ;
        }

        String replacement = null;
        String current = FormatUtil.readFile(file);   // Load the entire file and then process one key at a time
        String tagContentPattern = "<[^<>]*? class[\\s]*?=[\\s]*?['\"][^'\"]*?['\"][^<>]*?>";

        String clsAttributePattern = "class[\\s]*=[\\s]*['\"][^'\"]*['\"]";
        String old = current;            // Original content, used to detect changes

        // For each key - change key to value
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            String val = properties.getProperty(key);
            List<RegexMatch> ranges = new ArrayList<RegexMatch>();
            // Tags are searched again for every key because earlier keys may already have
            // rewritten the content.
            if (RegexUtil.findMatches(current, tagContentPattern, ranges) == 0) {
                continue;   // No tag with a class attribute found
            }
            StringBuffer stringBuffer = new StringBuffer();
            int lastEnd = 0;
            for (RegexMatch r : ranges) {
                String content = r.getText();
                stringBuffer.append(current.substring(lastEnd, r.getStart()));
                lastEnd = r.getEnd();

                // Find the class attributes within the tag
                List<RegexMatch> results = new ArrayList<RegexMatch>();
                if (RegexUtil.findMatches(content, clsAttributePattern, results) == 0) {
                    stringBuffer.append(current.substring(r.getStart(), r.getEnd()));
                    continue;
                }

                // Replace the key within each class attribute
                int pos = 0;
                for (RegexMatch cm : results) {

                    String clsAttr = cm.getText();

                    // The key goes into the pattern unescaped and the value into the replacement
                    // unescaped, so regex characters in the key and '$' or '\' in the value are
                    // interpreted, not taken literally.
                    clsAttr = clsAttr.replaceAll("\\b" + key + "\\b", val);

                    // Each class match appends the tag text before it and the changed attribute;
                    // the rest of the tag is appended after the last match.
                    stringBuffer.append(content.substring(pos, cm.getStart()))
                            .append(clsAttr);
                    pos = cm.getEnd();

                    // This only prints a notice; processing continues whatever the size.
                    if (stringBuffer.length() > 1*1024*1024) {
                        System.out.println("This is way too big.");
                    }

                    lastEnd = r.getEnd();
                }
                stringBuffer.append(content.substring(pos));
            }
            // Copies the text after the last matched tag, or the whole content if no tag matched.
            stringBuffer.append(current.substring(lastEnd));

            replacement = stringBuffer.toString();
            current = replacement;
        }

        // Save only if different
        if (old.equals(current)) {
            return ;
        }

        replacement = current;
        if (FormatUtil.writeFile(file, replacement) == false) {
            throw new IOException("Unable to save modified data file to " + file.getName());
        }

    }
}
