package com.velronia.sradef.config;

/**
 * A role of the security configuration and the access level it grants.
 */
final class RoleHolder {
	String roleName;
	int level;

	@Override
	public String toString() {
		return roleName;
	}
}
