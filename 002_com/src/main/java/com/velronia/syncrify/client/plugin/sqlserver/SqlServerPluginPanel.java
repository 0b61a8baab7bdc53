/*
 * Restore dialog for MS SQL Server that takes all of its behaviour from the base restore dialog
 * and only supplies its title, which is the localized restore label followed by a fixed server
 * name.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.BaseRestoreDialog;

import javax.swing.JFrame;

public final class SqlServerPluginPanel extends BaseRestoreDialog {

	public SqlServerPluginPanel( JFrame parent){
		super( parent);
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.plugin.BaseRestoreDialog#getDialogTitle()
	 */
	@Override
	protected final String getDialogTitle(){
		return Messages.getInstance().getString( "BTN_RESTORE") + " MS SQL Server";		
	}
}
