/*
 * Pairs a restriction name with a pattern string, and the constructor stores nothing.
 */
package com.velronia.sradef.config;

final class SecurityRestriction {
  String name;

  String pattern;

  SecurityRestriction(SecurityManager manager) {}

}
