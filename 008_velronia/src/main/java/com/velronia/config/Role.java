/*
 * Role name and level, set directly by UserStore; toString gives "name - level".
 */
package com.velronia.config;

public final class Role
{
  String name;
  int level;
  
  public Role(UserStore store) {}

  public final String toString() { return new StringBuilder().append(name).append(" - ").append(level).toString(); }
}
