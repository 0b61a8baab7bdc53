package com.velronia.archive;

/**
 * Filters are "|"-separated globs. A trailing "/" marks a directory pattern and a leading "^"
 * marks an exclude.
 */
public final class FilterParser {

  /**
   * @param filterType
   *          1 keeps only the patterns for files, 2 only the patterns for
   *          directories; 1 and 3 make the filter accept directories
   */
  public final PatternFilenameFilter buildFilter(String filter, int filterType) {
    if (filterType == 1) {
      // Take the input filter and convert it to filter that applies to files
      // only
      String filesOnly;
      if (filter != null) {
        StringBuffer fileGlobs = new StringBuffer(filter.length());
        TokenList fileTokens = new TokenList(filter, "|");
        for (int i = 0; i < fileTokens.size(); i++) {
          String pattern = fileTokens.getValue(i).trim();
          // Directory patterns are dropped here, so "*.txt|build/|^*.tmp" becomes "*.txt|^*.tmp".
          if (!pattern.endsWith("/")) {
            if (fileGlobs.length() > 0) {
              fileGlobs.append("|");
            }
            fileGlobs.append(pattern);
          }
        }
        filesOnly = fileGlobs.toString();
      } else {
        filesOnly = "";
      }
      filter = filesOnly;
    } else if (filterType == 2) {
      // Take the input filter and convert it to a filter that applies to
      // directories only
      filter = stripDirSuffixes(filter);
    }

    PatternFilenameFilter rff = new PatternFilenameFilter();
    // Every glob is converted to a regex before it is added, so the filter runs in regex mode.
    rff.setUseRegex(true);
    rff.setMode(filterType);
    if (filterType == 1 || filterType == 3) {
      rff.setAcceptDirectories(true);
    }

    // Patterns starting with "^" are excludes, all others are includes
    int includeCount = 0;
    String globPattern;
    TokenList ds = new TokenList(filter, "|");
    for (int i = 0; i < ds.size(); i++) {
      globPattern = ds.getValue(i).trim();
      if (globPattern.startsWith("^")) {
        globPattern = globPattern.substring(1);
        rff.addExclude(PatternFilenameFilter.globToRegex(globPattern));
      } else {
        rff.addInclude(PatternFilenameFilter.globToRegex(globPattern));
        includeCount++;
      }
    }

    // When there are no includes, for example an empty filter or one made only of excludes,
    // everything is included and the excludes alone decide.
    if (includeCount == 0) {
      rff.addInclude(PatternFilenameFilter.globToRegex("*"));
    }

    return rff;
  }

  private static String stripDirSuffixes(String filter) {
    // Keep only the directory patterns, without their trailing "/"
    if (filter == null) {
      return "";
    }

    StringBuffer globs = new StringBuffer(filter.length());
    TokenList ds = new TokenList(filter, "|");
    String str = null;
    for (int i = 0; i < ds.size(); i++) {
      str = ds.getValue(i).trim();
      if (str.endsWith("/")) {
        if (globs.length() > 0) {
          globs.append("|");
        }
        // The trailing "/" is cut off, so "*.txt|build/|lib/" becomes "build|lib".
        globs.append(str.substring(0, str.length() - 1));
      }
    }

    return globs.toString();
  }

}
