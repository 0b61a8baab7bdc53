package com.velronia.syncrify.client.mysql;

import com.velronia.common.transfer.DigestUtil;

/**
 * Listener for the download of the MySQL driver JAR from the fallback URL.
 */
final class MysqlJarFallbackListener implements DigestUtil {	
	/**
	 * The constructor ignores the plugin argument, and the class declares no members.
	 */
	MysqlJarFallbackListener (MySqlPlugin sqlPlugin) {		
	}
}
