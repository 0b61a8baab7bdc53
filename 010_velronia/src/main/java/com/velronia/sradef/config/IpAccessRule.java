/*
 * Holds one named rule whose value is enciphered at rest when encrypted is set, and matches an IP
 * against allowedIps through SecurityManager.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.GenericUtils;

final class IpAccessRule {
  String name;

  String value;

  /**
   * Checked by SecurityManager.searchForAllowedIP
   */
  String allowedIps;

  int level;

  /**
   * When set, the value is kept enciphered.
   */
  boolean encrypted;

  IpAccessRule(SecurityManager manager) {}

  /**
   * Set encrypted before calling this, since getValue decodes according to the flag as it is when
   * read.
   */
  void setValue(String newValue) {
    if (encrypted) {
      value = GenericUtils.encrypt(newValue, 32);
      return;
    }
    value = newValue;
  }

  String getValue() {
    if (encrypted) {
      return GenericUtils.decrypt(value, 32);
    }
    return value;
  }

  boolean matchesIp(String ip) {
    return SecurityManager.searchForAllowedIP(allowedIps, ip);
  }

}
