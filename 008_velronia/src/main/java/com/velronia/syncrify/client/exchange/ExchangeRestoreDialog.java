package com.velronia.syncrify.client.exchange;

import components.CheckBoxList;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.FileStatus;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ServerRequestClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.VersionChoice;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * This dialog shows the list of recoverable files with check boxes.
* so that they can be restored back.
*/
	public final class  ExchangeRestoreDialog extends JDialog {
		private JPanel contentPanel;
		private Vector checkBoxes;
		private JList checkBoxList;
		private JButton restoreButton;
		protected boolean confirmed;
		private ClientProfile controllerInfo;
		private ExchangePlugin owner;

		
		/**
		 * Constructor
		 */
		public ExchangeRestoreDialog( JFrame frame) {

			super(frame, true);
			// These borders are created and discarded; they have no effect.
			new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
			new EmptyBorder(5, 5, 5, 5);
			contentPanel = new JPanel();
			checkBoxes = new Vector();
			checkBoxList = new CheckBoxList( checkBoxes);
			confirmed = false;
			getContentPane().add(contentPanel);
			contentPanel.setPreferredSize(new Dimension(350, 300));
			contentPanel.setLayout(new BorderLayout());
			setTitle( "MS Exchange - " + Messages.getInstance().getString("BTN_RESTORE"));
			pack();
			setLocationRelativeTo(frame);
		}

		/**
		 * Add the CheckBoxes into a Vector that can be used with a JList for displaying the check boxes;
		 */
		private void addCheckBox( String msg, boolean isCheckedInitially) {
			// The isCheckedInitially flag is ignored; every box starts checked.
			JCheckBox c = new JCheckBox( msg);
			c.setSelected(true);
			checkBoxes.add( c);
		}
		
		private void setButtonIcon(AbstractButton button, String path){

			try {
				button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));
			} catch ( Throwable e ) {
				ActivityLog.log( 30000, this, "Error loading " + path + " file");
			}
		}
		
		/**
		 * Each check box has a name. Map that name into the file. Construct a file filter to use for
		 * restore.
		 */
		private void restoreSelected() {

			// Get the files to restore
			Set files2Restore = new HashSet();
			// Names are collected from the box text, so a file appearing both locally and on the
			// server yields one entry.
			for ( int i = 0; i < checkBoxes.size(); i++){
				if (((JCheckBox)checkBoxes.get(i)).isSelected()) {
					files2Restore.add(((JCheckBox)checkBoxes.get(i)).getText());
				}
			}

			// Install these on a custom file name filter
			PstFileFilter pff = new PstFileFilter( new File( owner.getSettings().getSharedFolderPath()), files2Restore);
			owner.setFileFilter( pff);
		}
		
		/**
		 * Show the restore dialog. This is where the user gets to pick what files/folder to restore
		 */
		public final VersionChoice showRestore(ClientProfile pem, RestorePlugin se) {
			controllerInfo = pem;
			owner = (ExchangePlugin)se;

			ExchangeRestoreDialog d1 = this;
			JPanel panel = new JPanel();
			JPanel okCancelPanel = new JPanel();

			
			okCancelPanel.setSize( 25, 70);
			okCancelPanel.setBorder( new BevelBorder(BevelBorder.RAISED));
			d1.restoreButton = new JButton(Messages.getInstance().getString("BTN_RESTORE"));
			JButton cancelButton = new JButton( Messages.getInstance().getString("BTN_CANCEL"));
			d1.restoreButton.setPreferredSize(new Dimension(120, 30));
			cancelButton.setPreferredSize(new Dimension(120, 30));
			d1.setButtonIcon(d1.restoreButton, "images/restore.gif");
			d1.setButtonIcon(cancelButton, "images/cross.gif");
			okCancelPanel.add(d1.restoreButton);
			okCancelPanel.add(cancelButton);

			// Establish button actions
			cancelButton.addActionListener( new RestoreCancelListener( d1));
			d1.restoreButton.addActionListener( new RestoreConfirmListener( d1));


			panel.setSize(350, 300);
			panel.setLayout(new BorderLayout());
			JScrollPane jsp = new JScrollPane( checkBoxList);
			panel.add( jsp, "Center");
			d1.contentPanel.add(panel, "Center");
			d1.contentPanel.add(okCancelPanel, "South");

			// Add a pop-up menu with check/uncheck options
			JPopupMenu pm = new JPopupMenu();
			JMenuItem m;
			m = new JMenuItem( Messages.getInstance().getString("MENU_TOGGLE_SELECTION"));
			m.addActionListener( new ToggleSelectionListener( d1));
			pm.add( m);
			checkBoxList.setComponentPopupMenu(pm);


			populateList();
			// Modal; control returns after Restore or Cancel hides the dialog.
			setVisible( true);

			VersionChoice vc = new VersionChoice();
			if ( confirmed) {
				vc.setConfirmed( true);

				// Collect the selected files and install them as a filter on the plugin
				restoreSelected();
				
			} else {
				vc.setConfirmed( false);
			}
			return vc; 
		}		

		/**
		 * Populate the list. This is obtained as follows:
		 * Files that are to be backed up: Get this list first
		 * Files backed up already: Get from the server
		 * If the name exists in both, skip it
		 */
		private void populateList() {
			
			// Create a filter to get a list of .pst files
			File folder = new File( owner.getSettings().getSharedFolderPath());
			FileNameFilter pstFilter = new FileNameFilter();
			pstFilter.addInclude(".pst");
			// listFiles returns null if the folder is missing or unreadable; that case adds no
			// local entries.
			File[] pstFiles = folder.listFiles(pstFilter);
			Set fileNames = new HashSet();

			// Add files that are marked for backup
			if ( pstFiles != null) {
				for ( File f : pstFiles) {
					fileNames.add( f.getName());
					addCheckBox( f.getName(), true);
				}
			}
			
			// Get a list of files from the server
			ServerRequestClient src = new ServerRequestClient();
			try {
				// If the fetch fails, only the local files are shown and the error is logged.
				List<FileStatus> list = null;
				list = src.parseLines( 
						src.fetchFileList( 
								controllerInfo.getServerUrlForHost( -1), 
								controllerInfo.getProfileName(),
								controllerInfo.getUserEmail(), 
								controllerInfo.getWorkingPassword(), 
								controllerInfo.getEncryptionKey(),
								owner.getSubPath(), 
								false,
								false));
				
				for( FileStatus fs : list) {
					if ( !( fileNames.contains( fs.getFileName()))) {
						addCheckBox( fs.getFileName(), true);
					}
				}
			} catch ( IOException e) {
				ActivityLog.log( 40000, this, "Unable to fetch file lists from the server. " + e.getMessage());
			}
			
			// Sorting happens after both sources are added so the list is alphabetical regardless
			// of its source.
			Collections.sort( checkBoxes, new CheckBoxNameComparator( this));
		}

		/**
		 * Toggle the selection of the checkboxes
		 */
		protected final void toggleSelection() {
			for( int i = 0; i < checkBoxes.size(); i++) {
				((JCheckBox)checkBoxes.get( i)).setSelected( !((JCheckBox) checkBoxes.get(i)).isSelected());
			}
			// updateUI forces the list to repaint, since the checkboxes change state without the
			// list model being notified.
			checkBoxList.updateUI();
		}
		
	}
