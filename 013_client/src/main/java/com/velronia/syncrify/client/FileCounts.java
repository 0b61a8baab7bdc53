/*
 * Mutable tally of files and folders, with both counts starting at zero.
 */
package com.velronia.syncrify.client;

public final class FileCounts {
   int fileCount = 0;
   int folderCount = 0;

   FileCounts() {
   }
}
