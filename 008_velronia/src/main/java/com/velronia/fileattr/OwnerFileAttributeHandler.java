package com.velronia.fileattr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;

/**
 * Ownership handler over NIO; holds one saved owner and file at a time, so instances are not
 * shareable across concurrent saves.
 */
public final class OwnerFileAttributeHandler
  implements FileAttributeHandler
{
  private UserPrincipal savedOwner = null;
  private File savedFile = null;
  
  public final boolean isSpecial(File file) {        Path path = file.toPath();
  
    BasicFileAttributes basicfileattributes;
    // Reads the link itself rather than its target; a read failure is printed and treated as not
    // special.
    try { basicfileattributes = Files.readAttributes(path, BasicFileAttributes.class, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS }); } catch (IOException ioexception) {        System.out.println(new StringBuilder().append("Unable to get file attributes. ").append(ioexception.getMessage()).toString());
      return false;
    }
    // True for entries that are neither regular files, directories nor links, such as devices or
    // pipes.
    return basicfileattributes.isOther();
  }
  
  public final boolean isSymbolicLink(File file) {   Path path = file.toPath();
    return Files.isSymbolicLink(path);
  }
  
  public final boolean saveOwner(File file) throws IOException {        Path path = file.toPath();
    // A later save replaces the previous saved owner and file.
    savedOwner = Files.getOwner(path, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    savedFile = file;
    return true;
  }
  
  public final boolean restoreOwner(File file) throws IOException
  {
    // Fails with NullPointerException if called before any saveOwner, because savedFile is still
    // null.
    if ((!savedFile.equals(file)) || (savedOwner == null))
    {
      return false;
    }
    Path path = file.toPath();
    Files.setOwner(path, savedOwner);
    
    return true;
  }
  
  // Gives file1 the owner of file2 when the two differ.
  public final boolean transferOwner(File file1, File file2)
    throws IOException
  {        Path path = file2.toPath();
    // Both owners are read without following links, so a link's own owner is compared.
    UserPrincipal userprincipal = Files.getOwner(path, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    
    Path path1 = file1.toPath();
    UserPrincipal userprincipal1 = Files.getOwner(path1, new LinkOption[] { java.nio.file.LinkOption.NOFOLLOW_LINKS });
    // Returns false and changes nothing when the owners already match.
    if (userprincipal1.equals(userprincipal)) {
      return false;
    }
    Files.setOwner(path1, userprincipal);
    
    return true;
  }
}
