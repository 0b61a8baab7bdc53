/*
 * Holds one backup entry parsed from a "|"-separated line: a numeric timestamp, a second numeric
 * field and a label. Also offers a case-insensitive regular expression search that is timed by the
 * profiler.
 */
package com.velronia.syncrify.client;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.velronia.common.exceptions.ProtocolException;
import com.velronia.common.util.FileHasher;
import com.velronia.common.util.HttpUtil;
import com.velronia.common.util.Profiler;
import com.velronia.common.util.log.ErrorLogger;

public class BackupRecord {
   private long timestamp;
   private String label;

   public BackupRecord(String line) throws ProtocolException {
      FileHasher tokens;
      this.timestamp = HttpUtil.parseLong((tokens = new FileHasher(line, "|")).getToken(0));
      // The second token is parsed but its value is not kept; the label is the text after it.
      HttpUtil.parseLong(tokens.getToken(1));
      this.label = tokens.getTextAfter(1);
   }

   public final String getLabel() {
      return this.label;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public BackupRecord() {
   }

   public static boolean regexMatches(String text, String regex) {
      String timerId = Profiler.getInstance().start(new StringBuilder("Regex.Search(2) - ").append(regex).toString(), false);
      
      try {
         // Flag 2 is Pattern.CASE_INSENSITIVE, and find accepts a match anywhere in the text, not
         // only a match of the whole text.
         return Pattern.compile(regex, 2).matcher(text).find();
      } catch (PatternSyntaxException e) {
         // An invalid pattern is logged and counts as no match, and the finally block stops the
         // timer on every path.
         ErrorLogger.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression");
         return false;
      } finally {
    	  Profiler.getInstance().stop(timerId);
      }
   }
}
