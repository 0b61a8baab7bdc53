package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;

public final class FormattedEditorSetting extends AdminPrefList {
	
	public FormattedEditorSetting (Connection connection) {
		super (connection);

	}
	
	
	public final boolean isFormattedEditor () {
		
		// If there are no records, consider this as a feature that is enabled.
		if (this.size() == 0) {
			return true;
		}
		
		this.position = 0;
		do {
			if (this.current().getPname().equals("FormattedEditor")) {
				return this.current().getPvalue().equalsIgnoreCase("y");
			}
		} while (this.next ());
		
		return true;
		
	}
	
	/**
	 * Update or insert the setting to the DB
	 */
	public final void setFormattedEditor (boolean isFormatted, Connection connection, Integer saId) {
		if (this.size () == 0) {
			// There are no records, insert 
			ExADMINPREF adminPref = new ExADMINPREF (connection);
			adminPref.setPname ("FormattedEditor");
			adminPref.setPvalue (isFormatted? "Y" : "N");
			adminPref.setSaid (saId);
			try {
				adminPref.insert ();
				this.items.add(adminPref);
				adminPref.detach();
			} catch (SQLException sqlex) {
				LoggingFW.log (LoggingFW.ERROR, this, sqlex.getMessage());
			}
		} else {
			// Look for the value that we need to update
			this.position = 0;
			do {
				if (this.current().getPname().equals("FormattedEditor")) {
					// Found it. Update if changed and stop
					String value = isFormatted? "Y" : "N"; 
					if (!this.current().getPvalue().equalsIgnoreCase(value)) {
						this.current ().attach(connection);
						this.current().setPvalue (value);
						try {
							this.current().update();
						} catch (SQLException sqlex) {
							LoggingFW.log (LoggingFW.ERROR, this, sqlex.getMessage(), sqlex);
						}
						this.current().detach();
					}
					return;
				}	
			} while (this.next ());
			
			// Still here? Then target record not found. Insert.
			ExADMINPREF adminPref = new ExADMINPREF (connection);
			adminPref.setPname ("FormattedEditor");
			adminPref.setPvalue (isFormatted? "Y" : "N");
			adminPref.setSaid (saId);
			try {
				adminPref.insert ();
				this.items.add(adminPref);
				adminPref.detach();
			} catch (SQLException sqlex) {
				LoggingFW.log (LoggingFW.ERROR, this, sqlex.getMessage());
			}
			
		}
	}
}
