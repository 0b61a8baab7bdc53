package com.velronia.sradef.config;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.services.UserAuthenticator;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds users, roles and user to role mappings loaded from the umap.dat XML file in the config
 * folder, as a lazily created singleton.
 */
public class SecurityManager extends XmlConfig {

	public final static String PUBLIC_ROLE = "public";

	/**
	 * The path is fixed when the class loads, so StaticConfig must already know its config folder
	 * by then.
	 */
	private final static String configFile = StaticConfig.getInstance().getConfigFolder() + "umap.dat";

	// SINGLETON INSTANCE
	private static SecurityManager instance = null;

	/**
	 * When false, roles are neither loaded nor saved, and checkUser uses only each user's own
	 * level.
	 */
	private boolean rolesEnabled = false;

	// USERS AND THEIR PASSWORD
	private List users;

	// ROLES AND THEIR LEVELS
	private List roles;

	// USER AND THEIR ROLES
	private List userRoles;

	private UserAuthenticator securityDelegate = null;

	/** Constructor...*/
	private SecurityManager() {
		this.users = new Vector(10);
		this.roles = new Vector(10);
		this.userRoles = new Vector(10);
		// A missing or unreadable file leaves the lists empty; the constructor does not report the
		// failure.
		this.loadConfig();
	}

	/**=======================*
	 * LOGIC OPERATIONS      *
	 *=======================*/
	/**
	 * Adds a new role
	 * @param name				Role name
	 * @param level				Role level
	 */
	public void addRole(String name, int level) {
		RoleHolder holder = new RoleHolder();
		holder.roleName = name;
		holder.level = level;
		// Duplicate role names are not checked; lookups by name return the first match, ignoring
		// case.
		this.roles.add(holder);
	}

	/**
	 * Adds a new user with an encrypted password
	 * @param userName			User name
	 * @param newPassword		Password. This can be plain text or encryted.
	 * @param allowedIPs		Allowed IP addresses
	 * @param level				Level
	 */
	public void addUser(String userName, String newPassword, String allowedIPs, int level) {
		addUser(userName, newPassword, allowedIPs, level, true);
	}

	/**
	 * Adds a new user or updates an existing one with the same name
	 * @param userName			User name
	 * @param newPassword		Password. This can be plain text or encryted.
	 * @param allowedIPs		Allowed IP addresses
	 * @param level				Level
	 * @param encrypted			True if the given password is already encrypted
	 */
	public void addUser( String userName, String newPassword, String allowedIPs, int level, boolean encrypted ) {
		IpAccessRule user = null;
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule temp  = (IpAccessRule) this.users.get(i);
			// The name match is case sensitive here, while checkUser matches ignoring case, so
			// "Admin" and "admin" can be two entries.
			if( temp.name.equals( userName ) ) {
				user = temp;
				break;
			}
		}
		if( user == null ) {
			user = new IpAccessRule(this);
			this.users.add(user);
		}
		user.encrypted = encrypted;
		user.name = userName;
		if( allowedIPs == null ) {
			allowedIPs = "";
		}
		user.allowedIps = allowedIPs;
		user.level = level;
		// The encrypted flag is set before setPassword so the password is handled according to
		// that flag.
		user.setValue(newPassword);
	}

	/**
	 * Alters the allowed IP addresses of a user
	 * @param userName			User Name
	 * @param newAllowedIPs		New allowed IP addresses. Should be a single string with the IP addresses separated by a well known delimiter ...
	 * @return True if the change was made; false if the user could not be found
	 */
	public boolean alterIPRestriction( String userName, String newAllowedIPs ) {
		boolean altered = false;
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( user.name.equals( userName ) ) {
				if( newAllowedIPs != null ) {
					// Surrounding spaces are trimmed here but not in addUser.
					user.allowedIps = newAllowedIPs.trim();
				} else {
					user.allowedIps = "";
				}
				// Only the first user with that name is changed.
				return true;
			}
		}
		return altered;
	}

	/**
	 * Alters the allowed IP addresses for all users belonging to a level
	 * @param level				Level whose users are changed
	 * @param newAllowedIPs		New allowed IP addresses. Should be a single string with the IP addresses separated by a well known delimiter ...
	 * @return True if the change was made; false if no user has the level
	 */
	public boolean alterIPRestriction( int level, String newAllowedIPs ) {
		boolean altered = false;
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( user.level == level ) {
				if( newAllowedIPs != null ) {
					user.allowedIps = newAllowedIPs.trim();
				} else {
					user.allowedIps = "";
				}
				// Every user with the level is changed, not only the first.
				altered = true;
			}
		}
		return altered;
	}

	/**
	 * Alters the password and allowed IP addresses
	 * @param userName			User Name
	 * @param newPassword		New password
	 * @param newAllowedIPs		New allowed IP addresses. Should be a single string with the IP addresses separated by a well known delimiter ...
	 * @return True if the change was made; false if the user could not be found
	 */
	public boolean alterPwd( String userName, String newPassword, String newAllowedIPs ) {
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( user.name.equals( userName ) ) {
				user.setValue( newPassword );
				if( newAllowedIPs != null ) {
					user.allowedIps = newAllowedIPs.trim();
				} else {
					user.allowedIps = "";
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Changes the user ID
	 * @param oldUserName			Old User ID
	 * @param newUserName			New User ID
	 * @return						True if the user name was changed. False if the original user name was not found
	 */
	public boolean alterUserId( String oldUserName, String newUserName ) {
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( user.name.equals( oldUserName ) ) {
				// Role mappings are moved to the new name as well.
				user.name = newUserName;
				for( int j=0; j<this.userRoles.size(); j++ ) {
					UserRoleMapping mapping = (UserRoleMapping) this.userRoles.get(j);
					if( mapping.userName.equals( oldUserName ) ) {
						mapping.userName = newUserName;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the user name and password matches the one in the configuration
	 * @param userName				User name
	 * @param password				Password
	 * @param req					Request used to find the client IP; may be null
	 * @return Level granted if the user is found. Otherwise, -1
	 */
	public int checkUser( String userName, String password, HttpServletRequest req ) {
		IpAccessRule user;
		String clientIP = null;
		if( req != null ) {
			clientIP = req.getRemoteAddr();
		}

		for( int i=0; i<this.users.size(); i++ ) {
			user = (IpAccessRule) this.users.get(i);
			// The user name match ignores case, but the password comparison is exact against the
			// stored form from getPassword.
			if( user.name.equalsIgnoreCase(userName)) {
				if( user.getValue().equals(password)) {
					// With no request or an empty client address the IP restriction is not
					// applied.
					if( clientIP == null || clientIP.length() <= 0 || user.matchesIp(clientIP)) {
						int level = user.level;
						if( this.rolesEnabled ) {
							List list = getRolesForUser(user.name);
							for( int j=0; j<list.size(); j++ ) {
								// Role levels are combined with bitwise OR; a user level 1 with a
								// role level 4 gives 5.
								level = level | ((RoleHolder) list.get(j)).level;
							}
						}
						return level;
					}
				}
			}
		}

		// OTHERWISE ASK THE SECURITY DELEGATE, IF ANY
		if( this.securityDelegate != null ) {
			// The delegate is asked only when no local user matched name, password and IP; its
			// result is returned as is.
			return this.securityDelegate.authenticate( userName, password, clientIP );
		}
		return -1;
	}

	/**
	 * Creates the roles if they are not already there. Then associates every user
	 * with this role.
	 */
	public void ensurePublicRole() {
		if( !this.rolesEnabled ) {
			return;
		}

		boolean needSaving = false;

		// IF PUBLIC ROLE DOESN'T EXIST, THEN ADD IT
		int level = getRoleLevel( PUBLIC_ROLE );
		// The public role is added with level 0, so ORing it into a user's level changes nothing.
		if( level == -1 ) {
			addRole( PUBLIC_ROLE, 0 );
			needSaving = true;
		}

		// CHECK IF EVERY USER IS ASSOCIATED WITH THE ROLE
		for( int i=0; i<this.users.size(); i++ ) {
			// Roles are matched by exact user name, so mappings written for another case of the
			// name are not found.
			List list = getRolesForUser( ((IpAccessRule) this.users.get(i)).name );
			boolean found = false;
			for( int j=0; j<list.size(); j++ ) {
				if( ((RoleHolder) list.get(j)).roleName.equals(PUBLIC_ROLE)) {
					found = true;
					break;
				}
			}

			// IF THE USER IS NOT ASSOCIATED, THEN ASSOCIATE THE USER TO THE ROLE
			if( !found ) {
				UserRoleMapping mapping = new UserRoleMapping();
				mapping.roleName = PUBLIC_ROLE;
				mapping.userName = ((IpAccessRule) this.users.get(i)).name;
				this.userRoles.add( mapping );
				needSaving = true;
			}
		}

		// SAVE CHANGES TO DISK, IF NECESSARY
		if( needSaving ) {
			// The file is written only when a role or mapping was actually added.
			this.saveConfig();
		}
	}

	/**
	 * Returns the static instance of security manager
	 */
	public static SecurityManager getInstance() {
		// Lazy creation with no synchronization, as in AppConfig.
		if( SecurityManager.instance == null ) {
			instance = new SecurityManager();
		}
		return instance;
	}

	/**
	 * Returns a list of roles
	 */
	public List getAllRoles() {
		List list = new java.util.ArrayList();
		for( int i=0; i<this.roles.size(); i++ ) {
			// Each entry is the text from RoleHolder.toString, not the RoleHolder itself.
			list.add( ((RoleHolder) this.roles.get(i)).toString() );
		}
		return list;
	}

	/**
	 * Returns all users in the system
	 */
	public String[] getAllUsers() {
		IpAccessRule user;
		int size = this.users.size();
		String list[] = new String[size];
		for( int i=0; i<size; i++ ) {
			user = (IpAccessRule) this.users.get(i);
			list[i] = user.name;
		}
		return list;
	}

	/**
	 * Returns the filename for this configuration
	 */
	public String getConfigFileName() {
		return configFile;
	}

	/**
	 * Returns the IP Restriction that was set for a user
	 * @param userName
	 * @return empty if nothing was set
	 */
	public String getIPRestriction( String userName ) {
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( user.name.equals( userName ) ) {
				// The first user with the name wins; for unknown users the delegate, if set, is
				// asked.
				if( user.allowedIps == null ) {
					return "";
				} else {
					return user.allowedIps;
				}
			}
		}
		if( this.securityDelegate != null ) {
			return this.securityDelegate.getAllowedIPAddresses(userName);
		}
		return "";
	}

	/**
	 * Returns the IP Restriction that was set for all users created for a level
	 * @param level
	 * @return empty if nothing was set
	 */
	public String getIPRestriction( int level ) {
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			// Returns the restriction of the first user with the level, even if others at that
			// level differ.
			if( user.level == level ) {
				if( user.allowedIps == null ) {
					return "";
				} else {
					return user.allowedIps;
				}
			}
		}
		return "";
	}

	/**
	 * @param userName		User name
	 * @return				Password from cache
	 */
	public String getPassword( String userName ) {
		return getPassword( userName, true );
	}

	/**
	 * @param userName		User name
	 * @param caseSensitive	true if the search should match case sensitive
	 * @return				Password from cache
	 */
	public String getPassword( String userName, boolean caseSensitive ) {
		// Case sensitive by default; the delegate is only asked when no local user matched.
		for( int i=0; i<this.users.size(); i++ ) {
			IpAccessRule user = (IpAccessRule) this.users.get(i);
			if( caseSensitive ) {
				if( user.name.equals( userName ) ) {
					return user.getValue();
				}
			} else {
				if( user.name.equalsIgnoreCase( userName ) ) {
					return user.getValue();
				}
			}
		}
		if( this.securityDelegate != null ) {
			return this.securityDelegate.getPassword(userName);
		}
		return null;
	}

	/**
	 * Returns the RoleHolder object associated with role or <code>null</code>
	 * @param roleName
	 * @return
	 */
	private RoleHolder findRole(String roleName) {
		for( int i=0; i<this.roles.size(); i++ ) {
			if( ((RoleHolder) this.roles.get(i)).roleName.equalsIgnoreCase(roleName)) {
				return (RoleHolder) this.roles.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the user level for the given Role name
	 * @param roleName			Role name
	 * @return					-1 if the Role is not found
	 */
	public int getRoleLevel(String roleName) {
		for( int i=0; i<this.roles.size(); i++ ) {
			if( ((RoleHolder) this.roles.get(i)).roleName.equalsIgnoreCase(roleName)) {
				return ((RoleHolder) this.roles.get(i)).level;
			}
		}
		return -1;
	}

	/**
	 * Returns a list of RoleHolder objects that are associated with the user name
	 * @param userName			User name
	 * @return List, or empty list if there no roles associated with the user
	 */
	public List getRolesForUser(String userName) {
		List list = new java.util.ArrayList();
		RoleHolder holder;
		for( int i=0; i<this.userRoles.size(); i++ ) {
			if( ((UserRoleMapping) this.userRoles.get(i)).userName.equals(userName)) {
				holder = findRole( ((UserRoleMapping) this.userRoles.get(i)).roleName );
				// Mappings are kept even when the role is missing, so adding the role later makes
				// them count again.
				if( holder != null ) {	// THE MAPPING MAY REFER TO A ROLE THAT DOES NOT EXIST
					list.add( holder );
				}
			}
		}
		return list;
	}

	/**
	 * Returns the number of users that are associated with the level
	 * @param level				Level
	 * @return					Number of users found
	 */
	public int getUserCountForALevel( int level ) {
		int counter = 0;
		for( int i=0; i<this.users.size(); i++ ) {
			if( ((IpAccessRule) this.users.get(i)).level == level ) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Returns the user level associated with the user name
	 * @param userName			User name
	 * @return					-1 if the user is not found
	 */
	public int getUserLevel(String userName) {
		IpAccessRule temp;
		for( int i=0; i<this.users.size(); i++ ) {
			temp = (IpAccessRule) this.users.get(i);
			if( temp.name.equals( userName ) ) {
				return temp.level;
			}
		}
		return -1;
	}

	/**
	 * Initializes the security file with a single user of level 1
	 * @param userName			User name
	 * @param password			Password
	 * @param overwrite			Overwrite any existing file
	 * @return					true if the file didn't exist
	 */
	public boolean initializeSecurity( String userName, String password, boolean overwrite ) {
		File file = new File( configFile );
		// Without overwrite an existing file is kept and nothing is added; the method then returns
		// false.
		if( file.exists() && overwrite ) {
			file.delete();
			this.users.clear();
			this.userRoles.clear();
		}
		file = new File( configFile );
		if( file.exists() ) {
			return false;
		}

		// CREATE THE INITIAL USER
		addUser( userName, password, "", 1 );
		saveConfig();
		return true;
	}

	/**
	 * @return Returns the rolesEnabled.
	 */
	public boolean isRolesEnabled() {
		return rolesEnabled;
	}

	/**
	 * Loads the cache from the configuration file
	 * @return						True if configuration loaded; false otherwise - for
	 * 								example, file not found or file was corrupted.
	 */
	private boolean loadConfig() {
		File file = new File( configFile );
		if( !file.exists() ) {
			return false;
		}

		if( !readConfigFile( configFile ) ) {
			return false;
		}

		// Users are read whether or not roles are enabled; roles and userRoles only when enabled.
		this.rolesEnabled = this.getEmbeddedNodeValue("rolesEnabled", "false").equals("true");

		// READ USERS LIST
		try {
			Node list;
			// A missing users node makes list null, and the next line throws into the catch below,
			// returning false.
			list = goDeepAndGetElementNode("users", 2);

			NodeList tempList = list.getChildNodes();
			Element user;
			IpAccessRule temp;
			Set distinctCheck = new HashSet();
			for ( int i=0; i < tempList.getLength(); i++) {
				list = tempList.item(i);
				if( list.getNodeType() == Node.ELEMENT_NODE ) {
					user = (Element) list;
					if( user.hasAttribute("name") && user.hasAttribute("password") &&
						user.hasAttribute("encrypted") && user.hasAttribute("level") ) {
						temp = new IpAccessRule(this);
						temp.name = user.getAttribute("name");
						temp.value = user.getAttribute("password");
						// A non-numeric level throws NumberFormatException, which aborts the whole
						// load and keeps only users read before it.
						temp.level = Integer.parseInt( user.getAttribute("level") );
						temp.encrypted = user.getAttribute("encrypted").equalsIgnoreCase("true");
						if( user.hasAttribute("allowedIP")) {
							temp.allowedIps = user.getAttribute("allowedIP");
						} else {
							temp.allowedIps = "";
						}

						// The first entry for a name is kept; later ones with the same exact name
						// are logged and skipped.
						if( !distinctCheck.contains(temp.name) ) {
							distinctCheck.add(temp.name);
							this.users.add(temp);
						} else {
							LoggingFW.log(LoggingFW.INFO, this, "Skipping " + temp.name + ". It is a duplicate." );
						}
					} else {
						LoggingFW.log(LoggingFW.WARN, this, "Incomplete parameter node found in XML. Will skip it" );
					}
				}
			}

			// READ ROLES LIST
			if( this.rolesEnabled ) {
				list = goDeepAndGetElementNode("roles", 2);
				if( list != null ) {
					tempList = list.getChildNodes();
					RoleHolder holder;
					for ( int i=0; i < tempList.getLength(); i++) {
						list = tempList.item(i);
						if( list.getNodeType() == Node.ELEMENT_NODE ) {
							user = (Element) list;
							if( user.hasAttribute("roleName") && user.hasAttribute("level") ) {
								holder = new RoleHolder();
								holder.roleName = user.getAttribute("roleName");
								holder.level = Integer.parseInt(user.getAttribute("level"));
								roles.add(holder);
							} else {
								LoggingFW.log(LoggingFW.WARN, this, "Incomplete parameter node found in XML. Will skip it" );
							}
						}
					}
				}

				// READ USER ROLES LIST
				list = goDeepAndGetElementNode("userRoles", 2);
				if( list != null ) {
					tempList = list.getChildNodes();
					UserRoleMapping mapping;
					for ( int i=0; i < tempList.getLength(); i++) {
						list = tempList.item(i);
						if( list.getNodeType() == Node.ELEMENT_NODE ) {
							user = (Element) list;
							if( user.hasAttribute("roleName") && user.hasAttribute("userName") ) {
								mapping = new UserRoleMapping();
								mapping.roleName = user.getAttribute("roleName");
								mapping.userName = user.getAttribute("userName");
								userRoles.add(mapping);
							} else {
								LoggingFW.log(LoggingFW.WARN, this, "Incomplete parameter node found in XML. Will skip it" );
							}
						}
					}
				}
			}
		} catch( Exception e ) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Forces reload of configuration from file
	 */
	public void reloadCache() {
		// A fresh instance replaces the singleton; callers holding the old reference keep the old
		// data.
		UserAuthenticator delegate = this.securityDelegate;
		instance = new SecurityManager();
		instance.securityDelegate = delegate;
	}

	/**
	 * Removes duplicate users
	 * @return						True if one/more users were removed; false if the user list was originally not modified
	 */
	public boolean removeDuplicateUsers() {
		Set distinctCheck = new HashSet();
		List duplicates = new java.util.ArrayList();
		IpAccessRule temp;

		// CREATE A LIST OF DUPLICATES
		for( int i=0; i<this.users.size(); i++ ) {
			temp = (IpAccessRule) this.users.get(i);
			// Each repeat of a name is listed once per extra copy, so with three copies of "a" two
			// names are queued.
			if( distinctCheck.contains(temp.name) ) {
				duplicates.add(temp.name);
			} else {
				distinctCheck.add(temp.name);
			}
		}

		// REMOVE THE DUPLICATES
		for( int i=0; i<duplicates.size(); i++ ) {
			// removeUser deletes the first match and all role mappings for the name, so the kept
			// copy loses its roles too.
			removeUser( (String) duplicates.get(i) );
		}
		if( duplicates.size() > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * Removes a user from the list
	 * @param userName			User to remove
	 * @return					true if the user was removed from the list; false if the user wasn't found
	 */
	public boolean removeUser( String userName ) {
		int index = -1;
		IpAccessRule temp;
		for( int i=0; i<this.users.size(); i++ ) {
			temp = ((IpAccessRule) this.users.get(i));
			if( temp.name.equals( userName ) ) {
				index = i;
				break;
			}
		}

		// REMOVE ASSOCIATED ROLE
		for( int i=this.userRoles.size()-1; i>=0; i-- ) {
			if( ((UserRoleMapping)this.userRoles.get(i)).userName.equals( userName )) {
				this.userRoles.remove(i);
			}
		}

		if( index >= 0 ) {
			this.users.remove(index);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return					true once the list has been written
	 */
	public boolean saveConfig() {
		LoggingFW.log( LoggingFW.DEBUG, this, "About to a save profile. File name is " + configFile);
		// The document is rebuilt from the lists each time, so anything not held in memory, such
		// as mappings while roles are disabled, is dropped from the file.
		document = createNewDocument();

		Element e, temp;
		IpAccessRule user;
		e = document.createElement("userMapping");
		document.appendChild(e);
		// ENABLE AND DISABLE ROLES ...
		addElementWithValue( e, "rolesEnabled", this.rolesEnabled + "", 1);

		// USER LIST
		Node users = document.createElement("users");
		e.appendChild( extraPadding(1));
		e.appendChild( users );
		for( int i=0; i<this.users.size(); i++ ) {
			user = (IpAccessRule) this.users.get(i);
			temp = document.createElement("user");
			// Plain text passwords are marked encrypted and set again, so the stored user object
			// itself changes as a side effect of saving.
			if( !user.encrypted ) {
				String pwd = user.value;
				user.encrypted = true;
				user.setValue(pwd);
			}
			temp.setAttribute("name", user.name);
			temp.setAttribute("password", user.value);
			temp.setAttribute("allowedIP", user.allowedIps == null ? "" : user.allowedIps );
			temp.setAttribute("level", user.level + "" );
			temp.setAttribute("encrypted", user.encrypted + "" );

			users.appendChild( extraPadding(2));
			users.appendChild( temp );
		}
		users.appendChild( extraPadding(1));

		// ROLES
		if( this.rolesEnabled ) {
			Node roles = document.createElement("roles");			// ROLES
			e.appendChild( extraPadding(1));
			e.appendChild( roles );
			RoleHolder holder;
			for( int i=0; i<this.roles.size(); i++ ) {
				holder = (RoleHolder) this.roles.get(i);
				temp = document.createElement("role");
				temp.setAttribute("roleName", holder.roleName);
				temp.setAttribute("level", holder.level + "" );
				roles.appendChild( extraPadding(2));
				roles.appendChild( temp );
			}
			roles.appendChild( extraPadding(1));

			Node userRoles = document.createElement("userRoles");	// USER/ROLE ASSOCIATION
			e.appendChild( extraPadding(1));
			e.appendChild( userRoles );
			UserRoleMapping mapping;
			for( int i=0; i<this.userRoles.size(); i++ ) {
				mapping = (UserRoleMapping) this.userRoles.get(i);
				temp = document.createElement("userRole");
				temp.setAttribute("roleName", mapping.roleName);
				temp.setAttribute("userName", mapping.userName + "" );
				userRoles.appendChild( extraPadding(2));
				userRoles.appendChild( temp );
			}
			userRoles.appendChild( extraPadding(1));
		}
		e.appendChild( extraPadding(0));

		// SAVE
		saveDocument( configFile );
		// Always returns true; whether saveDocument succeeded is not checked.
		return true;
	}

	/**
	 * @param allowedIPs		Allowed IPs. Format is: localhost|intranet|192.168.*|192.168.1.100
	 * @param remoteIP			Remote IP
	 * @return					True if the Remote IP is allowed.
	 */
	public static boolean searchForAllowedIP( String allowedIPs, String remoteIP ) {
		if( remoteIP == null || remoteIP.length() == 0 ) {
			return true;
		}
		// Loopback callers always pass, whatever the restriction list says.
		if( remoteIP.startsWith("127.0.0.") || remoteIP.startsWith("0:0:0:0:0:0:0:1") ) {		// FIRST PART IS IPv4 and second is v6
			return true;
		}
		// An empty restriction allows every address.
		if( allowedIPs == null || allowedIPs.trim().length() == 0 ) {
			return true;
		}
		// "localhost" and "intranet" are found as substrings anywhere in the list, not as whole
		// tokens.
		if( allowedIPs.indexOf("localhost") >= 0 ) {							// localhost search was asked for
			if( RegexUtil.isLocalAddress(remoteIP) ) {				// remote IP is local
				return true;
			}
		}
		if( allowedIPs.indexOf("intranet") >= 0 ) {							// intranet search was asked for
			// Only the 192.168 and 10 prefixes count as intranet; 172.16 to 172.31 do not.
			if( remoteIP.startsWith("192.168.") || remoteIP.startsWith("10.") ) {				// remote IP is intranet
				return true;
			}
		}
		TokenList list = new TokenList( allowedIPs, "|" );
		String temp;
		for( int i=0; i<list.size(); i++ ) {
			temp = list.getToken(i);
			if( temp.endsWith("*") ) {
				if( remoteIP.indexOf( temp.substring(0, temp.length()-1) ) == 0 ) {
					return true;
				}
			} else {
				if( temp.equals( remoteIP )) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param rolesEnabled The rolesEnabled to set.
	 */
	public void setRolesEnabled(boolean rolesEnabled) {
		this.rolesEnabled = rolesEnabled;
	}

	/**
	 * Sets the class that will used to provide a password for any login
	 * that we didn't find in here ...
	 * @param delegate
	 */
	public void setSecurityDelegate( UserAuthenticator delegate ) {
		this.securityDelegate = delegate;
	}
}
