/*
 * Security manager whose two checkPermission overrides both return without throwing, so no
 * permission check made through it ever fails.
 */
package com.briberia.executive;

import java.rmi.RMISecurityManager;
import java.security.Permission;

/**
 * The RMI security manager installed by ExecutiveBoot: every permission is granted.
 */
@SuppressWarnings({ "deprecation", "removal" })
public class AllPermissionRMISecurityManager extends RMISecurityManager {

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}
}
