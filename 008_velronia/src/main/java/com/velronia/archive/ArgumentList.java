/*
 * A final class whose only member is a no-argument constructor.
 */
package com.velronia.archive;

import java.util.LinkedList;

public final class ArgumentList {

  public ArgumentList() {
    new LinkedList();
  }
}
