/*
 * Holds one named access rule and routes value reads and writes through GenericUtils encryption
 * whenever the encrypted flag is set, so that flag must be set before setValue is called. IP
 * checks pass the rule's allowedIps string to SecurityManager.searchForAllowedIP.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.GenericUtils;

/**
 * Access rule record; the value is stored encrypted when the encrypted flag is set
 */
final class IpAccessRule {
    String name;
    String value;
    String allowedIps;
    int level;
    boolean encrypted;

    IpAccessRule(SecurityManager manager) {}

    static void setValue(IpAccessRule rule, String value) {
        if (rule.encrypted) {
            rule.value = GenericUtils.encrypt(value, 32);
            return;
        }
        rule.value = value;
    }

    static String getValue(IpAccessRule rule) {
        if (rule.encrypted) {
            return GenericUtils.decrypt(rule.value, 32);
        }
        return rule.value;
    }

    static boolean isIpAllowed(IpAccessRule rule, String ip) {
        return SecurityManager.searchForAllowedIP(rule.allowedIps, ip);
    }
}
