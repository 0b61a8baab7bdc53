/*
 * Keeps user accounts in a database table and answers the sync server's user, login and file-path
 * questions from it. Each database method borrows a connection from the shared SyncrifyDBPool,
 * wraps it in an ExSynusers record or a UserRecordQuery, and hands it back in a finally block
 * around the work. Logins are lower-cased on insert and before each lookup, so matching ignores
 * case. Errors are logged, not thrown, and callers see null, false, zero, a partial collection or
 * no effect.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncrifyDBManager implements SyncManager, UserManager {

	/**
	 * Keys looked up in AppConfig by SyncrifyDBPool for the driver class, JDBC URL, user and
	 * password.
	 */
	public static final String DBCONF_DRIVER_CLASS = "syncdbDriverClass";
	public static final String DBCONF_CONN_URL = "syncdbUrl";
	public static final String DBCONF_USER = "syncdbUser";
	public static final String DBCONF_PWD = "syncdbPwd";

	public SyncrifyDBManager() {
	}

	/**
	 * Inserts a new row built from the holder and stamped with the current time. Allowed IP,
	 * active flag, selection filter, bandwidth and report recipient are not copied here;
	 * modifyUser is the method that writes them.
	 */
	public void addUser(DefaultUserHolder userHolder) {

		Connection c = getDBConnectionFromPool();
		if (c == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to insert new user in DB. Connection is null");
			return;
		}

		ExSynusers newUser = getUserRecord(c);
		newUser.setCreatedOn(new Timestamp(System.currentTimeMillis()));
		newUser.setDiskQuota(userHolder.getDiskQuota());
		newUser.setDrDays(userHolder.getDaysForDeleteRetention());
		newUser.setFullName(userHolder.getFullName());
		// Stored lower-cased so that the lower-cased lookups in the other methods find it however
		// the login was typed.
		newUser.setLoginEmail(userHolder.getLogin().toLowerCase());
		newUser.setNumVer(userHolder.getNumVersionsToKeep());
		newUser.setPassword(userHolder.getPassword());
		newUser.setRepPath(userHolder.getRepositoryPath());

		try {
			newUser.insert();
		} catch (SQLException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to insert a new user in the database. " + ex.getMessage());
			return;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after adding a new user.");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Does nothing; both arguments are ignored.
	 */
	public void addUserProfile(String userLogin, String profile) {}

	/**
	 * Looks a user up by login and, when secret is non-null, requires it to equal the stored
	 * password exactly. Returns null when no connection is available, the login is null, the user
	 * is unknown, the secret differs, or any error occurs. Null numeric and date columns become 0,
	 * a null active flag counts as active, and a null selection filter becomes an empty string.
	 * For example, ISACTIVE 'n' gives inactive because this test ignores case.
	 */
	public DefaultUserHolder fetchUserHolder(String tokenOrLogin, String secret) {

		Connection c = getDBConnectionFromPool();
		if (c == null || tokenOrLogin == null) {
			return null;
		}

		ExSynusers user = getUserRecord(c);
		try {

			// The holder's login is set from this lower-cased value, not from the string the
			// caller passed.
			tokenOrLogin = tokenOrLogin.toLowerCase();
			
			if (!user.loadByLoginEmail(tokenOrLogin)) {
				return null;
			}

			// The secret is checked only when one is given; internal callers pass null
			if (secret != null && !user.getPassword().equals(secret)) {
				return null;
			}

			DefaultUserHolder userHolder = new DefaultUserHolder();
			userHolder.setAllowedIPAddresses(user.getAllowedIP());
			userHolder.setCreationDate(user.getCreatedOn() == null ? 0 : user.getCreatedOn().getTime());
			userHolder.setDaysForDeleteRetention(user.getDrDays() == null ? 0 : user.getDrDays().intValue());
			userHolder.setDiskQuota(user.getDiskQuota());
			userHolder.setFullName(user.getFullName());
			userHolder.setLogin(tokenOrLogin);
			userHolder.setNumVersionsToKeep(user.getNumVer() == null ? 0 : user.getNumVer().intValue());
			userHolder.setPassword(user.getPassword());
			userHolder.setRepositoryPath(user.getRepPath());
			userHolder.setRequiredBandwidthInKBPS(user.getBandwidth());
			userHolder.setActive(user.getIsActive() == null || user.getIsActive().equalsIgnoreCase("Y"));
			userHolder.setSelFilter(user.getSelFilter() == null ? "" : user.getSelFilter());
			userHolder.setReportRecipient(user.getReportRecipient());

			return userHolder;
		} catch (SQLException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch user holder from DB. " + ex.getMessage(), ex);
			return null;
		} catch (Throwable e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to populate user holder from DB. " + e.getMessage(), e);
			return null;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after fetching user holder.");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Returns the absolute path of the requested resource. This method verifies whether the <code>profile</code> and <code>path</code> are safe. It checks for "tricky" profile and path values specified by the client.
	 * 
	 * @param userLogin User name
	 * @param profile Name of the profile
	 * @param path Path, relative to the profile, requested by the client
	 * @param fileName File name
	 * @return Absolute path of the requested resource in the file system
	 */
	public File getAbsoluteFile(String userLogin, String profile, String path, String fileName) {

		// Get the details of the user from the database
		DefaultUserHolder userHolder = fetchUserHolder(userLogin, null);
		// The null secret makes fetchUserHolder skip the password check, so this step only
		// requires that the user exists.
		if (userHolder == null) {
			return null;
		}

		// profile=".\..\..\abc_d" or "abd/.."
		// path="C:"
		// fileName=".\..\..\~~server.wmic"

		// Start Checking for "tricky" profile
		File returnValue = null;

		String trickyProfile = profile;
		// Profile, path and file name each go through GenericUtils.isSafeRelativePath, and if any
		// one is rejected the method returns null before a File is built or a folder is created.
		if (!GenericUtils.isSafeRelativePath(profile)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky profile name: " + profile + " specified. Will ignore client's request.");
			return returnValue;
		}

		// Now check for "tricky" path
		String trickyPath = path;
		if (!GenericUtils.isSafeRelativePath(path)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky path [" + path + "] specified. Will ignore client's request.");
			return returnValue;
		}

		// Now check for "tricky" file name
		if (!GenericUtils.isSafeRelativePath(fileName)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky file name [" + fileName + "] specified. Will ignore client's request.");
			return returnValue;
		}

		// Check if the user has any exception for the requested resource and substitute the repository path accordingly
		File exceptionPath = RepositoryExceptions.getInstance().getExceptionFolder(userLogin, trickyProfile);
		// A repository exception for this user and profile replaces both the repository root and
		// the profile segment, giving the exception folder, then path and fileName joined by the
		// separator; no folder is created on this branch.
		if (exceptionPath != null) {
			File file = new File(exceptionPath, path + GenericUtils.FILE_SEPARATOR + fileName);
			returnValue = PathTransformerRegistry.getInstance().transform(file);
			return returnValue;
		}

		// Form the file name. It consists of (1) Repository path as logged. (2) profile. (3) path, and (4) file name.
		File fullRep = userHolder.getFullRepositoryPath();
		// Creates the repository folder on demand; the result of mkdirs is not checked, so the
		// second exists test below decides whether it worked.
		if (!fullRep.exists()) {
			fullRep.mkdirs();
		}

		// If it still does not exist, the repository cannot be used
		if (!fullRep.exists()) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to access " + fullRep.getAbsolutePath() + ". Path not found.");
			return returnValue;
		}

		// Example: root R, profile 'p1', path 'docs' and file 'a.txt' give the child string
		// separator+'p1'+separator+'docs'+separator+'a.txt', which java.io.File resolves against
		// R. Both branches return whatever PathTransformerRegistry makes of the built File.
		File file = new File(fullRep, GenericUtils.FILE_SEPARATOR + profile + GenericUtils.FILE_SEPARATOR + path + GenericUtils.FILE_SEPARATOR + fileName);

		returnValue = PathTransformerRegistry.getInstance().transform(file);
		return returnValue;
	}

	/**
	 * Collects every user's repository path into a Set, so users who share a path contribute it
	 * once. Returns null only when no connection is available; a SQL error returns the paths
	 * gathered so far.
	 */
	public Set getAllRepositories() {

		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return null;
		}

		Set repositoryList = new HashSet();

		UserRecordQuery urq = getUserRecordQuery(c);
		try {
			int recordCount = urq.loadRecords("");
			// The loop runs recordCount times and calls next() after each read, so each record is
			// visited once and getCurrent is never reached on an empty result.
			for (int i = 0; i < recordCount; i++) {
				repositoryList.add(urq.getCurrent().getRepPath());
				urq.next();
			}
			return repositoryList;
		} catch (SQLException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch users from database. " + ex.getMessage(), ex);
			return repositoryList;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after fetching all repositories");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Builds one UserBean per row for listing. Profile count and disk usage come from a
	 * DefaultUserHolder that carries only the login and repository path, not from the table.
	 * Unlike fetchUserHolder, the active test here is case-sensitive, so 'y' reads as inactive
	 * while null reads as active. Any Throwable stops the loop and returns the beans built so far.
	 */
	public List getAllUsers() {

		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return null;
		}

		List allUserList = new ArrayList();

		ExSynusers esu = new ExSynusers(c);
		esu.ensureOptionalFields();

		UserRecordQuery urq = getUserRecordQuery(c);
		try {
			int recordCount = urq.loadRecords("");
			for (int i = 0; i < recordCount; i++) {
				DefaultUserHolder uh = new DefaultUserHolder();
				uh.setRepositoryPath(urq.getCurrent().getRepPath());
				uh.setLogin(urq.getCurrent().getLoginEmail());

				UserBean ub = new UserBean();
				ub.setFullName(urq.getCurrent().getFullName());
				ub.setLogin(urq.getCurrent().getLoginEmail());
				ub.setRepositoryPath(urq.getCurrent().getRepPath());
				ub.setProfileCount(uh.getProfiles(true).size());
				ub.setNumVersionsToKeep(urq.getCurrent().getNumVer() == null ? 0 : urq.getCurrent().getNumVer().intValue());
				ub.setDiskQuotaString(urq.getCurrent().getDiskQuota());

				ub.setDiskUsed(new DiskUsageCalculator().computeDiskUsage(uh));

				ub.setDaysForDeleteRetention(urq.getCurrent().getDrDays() == null ? 0 : urq.getCurrent().getDrDays().intValue());
				ub.setPassword(urq.getCurrent().getPassword());
				ub.setActive(urq.getCurrent().getIsActive() == null || urq.getCurrent().getIsActive().equals("Y"));
				ub.setSelFilter(urq.getCurrent().getSelFilter());

				ub.setBandwidth(urq.getCurrent().getBandwidth());

				ub.setReportRecipient(urq.getCurrent().getReportRecipient());

				allUserList.add(ub);
				urq.next();
			}
			return allUserList;
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch users from database. " + ex.getMessage(), ex);
			return allUserList;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after fetching all users");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Returns a borrowed connection or null. Null means either fillPool could not build the pool
	 * (it gives up after three failed attempts) or borrowing threw. Each non-null result must be
	 * handed back through returnDBConnectionToPool.
	 */
	protected Connection getDBConnectionFromPool() {
		try {
			ConnectionPool cp = SyncrifyDBPool.fillPool();
			if (cp == null) {
				LoggingFW.log(LoggingFW.ERROR, this, "Could not connect to the database. Pool is empty");
				return null;
			}

			// fillPool returns the same instance once it is built, so this second call reaches the
			// pool that was just checked.
			return SyncrifyDBPool.fillPool().borrowConnection(null);
		} catch (SQLException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not connect to the database. " + ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Counts rows with select count(*) over the table named by ExSynusers.getTableName. Returns 0
	 * for an empty table, for a missing connection and for any error.
	 */
	public int getTotalUserCount() {
		ExSynusers esu = new ExSynusers();
		String tableName = ExSynusers.getTableName();

		String query = "select count(*) from " + tableName;

		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return 0;
		}

		try {
			int recordCount = 0;
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(query);
			if (rs.next()) {
				recordCount = rs.getInt(1); // There is only one column
			}
			rs.close();
			st.close();
			return recordCount;
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to run query to fetch record counts. " + ex.getMessage());
			return 0;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after getting user count");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * A wrapper method to return the user Record
	 * 
	 * @param c The DB connection
	 * @return The user record
	 */
	protected ExSynusers getUserRecord(Connection c) {
		// addUser, fetchUserHolder, modifyUser, removeUser and setDiskUsage all obtain their
		// records here, so a subclass that overrides this changes the record type each of them
		// uses.
		return new ExSynusers(c);
	}

	/**
	 * Returns the collection of user records
	 * 
	 * @param c DB Connection
	 * @return UserRecordQuery
	 */
	protected UserRecordQuery getUserRecordQuery(Connection c) {
		return new UserRecordQuery(c);
	}

	/**
	 * Returns true whenever fetchUserHolder finds a user for this login with profile passed as the
	 * secret. Path, fileName and ip are not consulted, and errorCode is never written.
	 */
	public boolean isAcceptable(String userLogin, String profile, String path, String fileName, String ip, StringBuffer errorCode) {

		DefaultUserHolder userHolder = fetchUserHolder(userLogin, profile);
		if (userHolder == null) {
			return false;
		}

		return true;
	}

	/**
	 * A user is valid when login and secret match and the stored allowed-IP list is null, is
	 * empty, or contains ip according to SecurityManager.searchForAllowedIP. A matching user
	 * calling from any other address gets false.
	 */
	public boolean isUserValid(String login, String secret, String ip) {
		DefaultUserHolder userHolder = fetchUserHolder(login, secret);
		if (userHolder == null) {
			return false;
		} else if (userHolder.getAllowedIPAddresses() == null || userHolder.getAllowedIPAddresses().length() == 0 || com.velronia.sradef.config.SecurityManager.searchForAllowedIP(userHolder.getAllowedIPAddresses(), ip)) {
			return true;
		} else {
			return false; // user valid, but not from acceptable IP address
		}
	}

	/**
	 * Overwrites the editable columns of an existing row from the holder and saves it, leaving the
	 * login and creation date as stored. An unknown login does nothing and logs nothing, and the
	 * active flag is written as 'Y' or 'N'.
	 */
	public void modifyUser(DefaultUserHolder userHolder) {
		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return;
		}
		ExSynusers user = getUserRecord(c);

		try {
			if (user.loadByLoginEmail(userHolder.getLogin().toLowerCase())) {

				user.setAllowedIP(userHolder.getAllowedIPAddresses());
				user.setDiskQuota(userHolder.getDiskQuota());
				user.setDrDays(userHolder.getDaysForDeleteRetention());
				user.setFullName(userHolder.getFullName());
				user.setNumVer(userHolder.getNumVersionsToKeep());
				user.setPassword(userHolder.getPassword());
				user.setRepPath(userHolder.getRepositoryPath());
				user.setIsActive(userHolder.isActive() ? "Y" : "N");
				user.setSelFilter(userHolder.getSelFilter());
				user.setBandwidth(userHolder.getRequiredBandwidthInKBPS());

				user.setReportRecipient(userHolder.getReportRecipient());

				user.update();

			}
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch user for modification.");
			return;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after modifying users");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Does nothing; every read in this class goes straight to the database.
	 */
	public void reload() {}

	/**
	 * Deletes the row for the lower-cased login. A null or empty login returns before a connection
	 * is borrowed, and an unknown login only logs a warning.
	 */
	public void removeUser(String userLogin) {
		if (userLogin == null || userLogin.length() == 0) {
			return;
		}
		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return;
		}
		ExSynusers user = getUserRecord(c);
		try {
			if (user.loadByLoginEmail(userLogin.toLowerCase())) {
				user.delete();
			} else {
				LoggingFW.log(LoggingFW.WARN, this, "Wanted to delete user " + userLogin + ", but it was not found.");
			}
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete user. " + ex.getMessage());
			return;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after removing user");
			returnDBConnectionToPool(c);
		}
	}

	/**
	 * Releases the connection through the singleton returned by fillPool, the same pool that lent
	 * it.
	 */
	protected void returnDBConnectionToPool(Connection c) {
		SyncrifyDBPool.fillPool().releaseConnection(c);
	}

	/**
	 * Always reports success; each modifying method writes its change when it is called.
	 */
	public boolean save() {
		return true;
	}

	/**
	 * Stores a disk usage figure in bytes on the user's row, with the same guards as removeUser.
	 * An unknown login only logs a warning.
	 */
	public void setDiskUsage(String userLogin, long diskUsageInBytes) {
		if (userLogin == null || userLogin.length() == 0) {
			return;
		}
		Connection c = getDBConnectionFromPool();
		if (c == null) {
			return;
		}
		ExSynusers user = getUserRecord(c);
		try {
			if (user.loadByLoginEmail(userLogin.toLowerCase())) {
				user.setDiskUsed(Long.valueOf(diskUsageInBytes));
				user.update();
			} else {
				LoggingFW.log(LoggingFW.WARN, this, "Wanted to delete user " + userLogin + ", but it was not found.");
			}
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to update disk usage " + ex.getMessage());
			return;
		} finally {
			LoggingFW.log(LoggingFW.DEBUG, this, "Returning DB connection after removing user");
			returnDBConnectionToPool(c);
		}

	}

}
