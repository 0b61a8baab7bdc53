/*
 * Carries out the attribute operations with java.nio.file, reading attributes and owners without
 * following symbolic links. saveOwner and restoreOwner share state: saveOwner records one file and
 * its owner, and a later restoreOwner on an equal File sets that owner back. They must therefore
 * be called in that order on the same instance.
 */
package com.velronia.fileattr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;

public final class OwnerFileAttributeHandler
  implements FileAttributeHandler
{
  private UserPrincipal savedOwner = null;
  private File savedFile = null;
  
  public final boolean isSpecial(File file) {        Path path = file.toPath();
  
    BasicFileAttributes attributes;
    // Read failures are printed and reported as not special. isOther is true for entries that are
    // neither regular files, directories nor links, such as devices or pipes.
    try { attributes = Files.readAttributes(path, BasicFileAttributes.class, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS }); } catch (IOException e) {        System.out.println(new StringBuilder().append("Unable to get file attributes. ").append(e.getMessage()).toString());
      return false;
    }
    return attributes.isOther();
  }
  
  public final boolean isSymbolicLink(File file) {   Path path = file.toPath();
    return Files.isSymbolicLink(path);
  }
  
  /**
   * Each call overwrites the previous record, so only the last saved file can be restored.
   */
  public final boolean saveOwner(File file) throws IOException {        Path path = file.toPath();
    savedOwner = Files.getOwner(path, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    savedFile = file;
    return true;
  }
  
  public final boolean restoreOwner(File file) throws IOException
  {
    // A file that does not equal the saved one returns false without changing anything.
    if ((!savedFile.equals(file)) || (savedOwner == null))
    {
      return false;
    }
    Path path = file.toPath();
    Files.setOwner(path, savedOwner);
    
    return true;
  }
  
  // Gives target the owner of source when the two differ.
  public final boolean transferOwner(File target, File source)
    throws IOException
  {        Path sourcePath = source.toPath();
    UserPrincipal sourceOwner = Files.getOwner(sourcePath, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    
    Path targetPath = target.toPath();
    UserPrincipal targetOwner = Files.getOwner(targetPath, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    // Equal owners return false and skip setOwner. An IOException from reading or setting an owner
    // passes to the caller.
    if (targetOwner.equals(sourceOwner)) {
      return false;
    }
    Files.setOwner(targetPath, sourceOwner);
    
    return true;
  }
}
