package com.velronia.sradef.config;

/**
 * Assigns a role to a user in the security configuration.
 */
final class UserRoleMapping {
	String userName;
	String roleName;
}
