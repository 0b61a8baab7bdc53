package com.velronia.sradef.db;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;

/**
 * Extended version of DTO MAPCATEGORY.
 */
public class ExMAPCATEGORY extends DaoMAPCATEGORY {
	

	/**
	 * Constructor to create an instance of the ExMAPCATEGORY object. 
	 * <p>
	 * Since an active database connection will be passed in, database operations will 
	 * be allowed on the object.
	 * 
	 * @param dbc JDBC connection to the database.
	 */
	public ExMAPCATEGORY(Connection dbc) {
		super(dbc);
	}

	/**
	 * Constructor to create an instance of the ExMAPCATEGORY object. 
	 * <p>
	 * Since no database connection is passed in, the object is read only.
	 */
	public ExMAPCATEGORY() {
		super();
	}

	/**
	 * With mimicHtmlFiles on, short name "news" gives "news.htm". Otherwise the controller path is
	 * followed by "?id=news".
	 */
	public final String getUrl() {
		AppConfig cfg = AppConfig.getInstance();
		boolean mimicStaticFile = cfg.getBooleanValue("mimicHtmlFiles");
		if (mimicStaticFile)
			return getShortname() + ".htm";
		else 
			return StaticConfig.getInstance().getControllerPath() + "?id=" + getShortname();
	}

}
