/*
 * Asks the user whether a restore should overwrite the original files or go to another folder, and
 * returns that choice. The constructor only sizes and positions an empty modal dialog; showDialog
 * builds the widgets, shows the dialog and blocks until OK or Cancel hides it. OK validates the
 * folder option and stores a File in selectedFolder before marking the dialog confirmed, and
 * callers read it through getSelectedFolder afterwards.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

public final class RestoreDialog extends JDialog {

	private JPanel contentPanel = new JPanel();
	private Border contentBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED),new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder paddingBorder = new EmptyBorder(5,5,5,5);
	
	private JRadioButton replaceOriginalButton = new JRadioButton(Messages.getInstance().getString("CHK_REPLACE_ORIGINAL"));				
	JRadioButton restoreToFolderButton = new JRadioButton(Messages.getInstance().getString("CHK_RESTORE_TO_ANOTHER_FOLDER"));
	JTextField restoreFolderField = new JTextField();
	private JButton browseButton = new JButton(Messages.getInstance().getString("BTN_BROWSE"));
	boolean confirmed = false;
	
	JFrame parentFrame;
	/**
	 * Stays null unless OK was pressed with the other-folder option and an existing path, so a
	 * null after a confirmed result means overwrite the originals.
	 */
	File selectedFolder = null;
	
	private String selectedPath = null;
	
	
	public RestoreDialog(JFrame parent) {
		super(parent, true);
		this.parentFrame = parent;
		
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel);

		// Set before pack so the packed window holds 400x225 of content plus the dialog's
		// decorations.
		contentPanel.setPreferredSize(new Dimension(400,225));
		contentPanel.setLayout(new BorderLayout());
		
		setTitle(Messages.getInstance().getString("TTL_RESTORE_PATH"));

		pack();
		setLocationRelativeTo(parent);
	}

	private void setButtonIcon(AbstractButton item, String filePath){
		try {
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(filePath)));
		} catch (Exception e) {
			Logger2.log(Logger2.WARN, this, "Error loading " + filePath + " file");
		}
	}
	
	public final boolean showDialog() {
		final RestoreDialog dialog=this;
		
		final int selection=2;
		

		JPanel Panel=new JPanel();
		JPanel Panel2=new JPanel();
		Panel.setSize(390,205);
		Panel2.setSize(390,70);

		// Null layouts here and in the section panel mean every child is placed only by the
		// setBounds calls that follow.
		Panel.setLayout(null);

		contentPanel.add(Panel,BorderLayout.CENTER);
		contentPanel.add(Panel2,BorderLayout.SOUTH);

		String title = Messages.getInstance().getString("TTL_RESTORE_PATH");
		
		// Create the titled section panel holding the restore path options
		JPanel sectionPanel = dialog.createSectionPanel(title, dialog.paddingBorder, new JPanel());
		sectionPanel.setBounds(10,10,380,160);
		// This overrides the BoxLayout that createSectionPanel installs, so only its titled border
		// remains in effect.
		sectionPanel.setLayout(null);
				
		// Wrapping the message in html lets it break across lines within the 360-pixel-wide label.
		JLabel label=new JLabel("<html>" + Messages.getInstance().getString("LBL_RESTORE_WARNING") + "</html>"); 
		label.setBounds(10,25,360,30);
				
		// buttons
		replaceOriginalButton.setBounds(10,75,360,20);
		restoreToFolderButton.setBounds(10,100,360,20);
		restoreFolderField.setBounds(28,125,255,20);
		browseButton.setBounds(295,125,75,22);
		
		// Overwriting the originals is the default, so the folder field starts disabled once
		// updateFieldStates runs.
		replaceOriginalButton.setSelected(true);
		
		sectionPanel.add(label);
		sectionPanel.add(replaceOriginalButton);
		sectionPanel.add(restoreToFolderButton);		
		sectionPanel.add(restoreFolderField);
		sectionPanel.add(browseButton);				
		


		Panel.add(sectionPanel);		

				
		// create a button group and add both buttons in it so that only one of them is selected at a time
		ButtonGroup buttonGroup=new ButtonGroup();
		buttonGroup.add(replaceOriginalButton);
		buttonGroup.add(restoreToFolderButton);
		
		             
		// add change listeners to both the radio buttons. When one of the radio buttons is
		// selected/deselected update the state of related entities
		replaceOriginalButton.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				// Both buttons share this handler because a selection change fires events on each
				// radio button; either way the field and Browse are enabled only while the
				// other-folder option is selected.
				dialog.updateFieldStates();
			}
		});

		restoreToFolderButton.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) {
				dialog.updateFieldStates();
			}
		});
		 

		browseButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				File dirToZip;
				// A null from the chooser returns early and leaves the field's text as it was.
				if ((dirToZip = FileUtils.chooseFile(dialog.parentFrame, null, "", true, JFileChooser.DIRECTORIES_ONLY)) == null)
					return;
				
				dialog.restoreFolderField.setText(dirToZip.getAbsolutePath());
			}			
		});
		
		
		Panel2.setBorder(new BevelBorder(BevelBorder.RAISED));
		JButton OKButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton CancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		OKButton.setPreferredSize(new Dimension(120,30));
		CancelButton.setPreferredSize(new Dimension(120,30));

		setButtonIcon(OKButton, "images/" + "backup.gif");
		setButtonIcon(CancelButton, "images/" + "cross.gif");
		
		Panel2.add(OKButton);
		Panel2.add(CancelButton);		
		
		CancelButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// Hiding without setting confirmed makes showDialog return false.
				dialog.setVisible(false);
			}});			
		
		OKButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				
				if (dialog.restoreToFolderButton.isSelected()) {
					// Validation failures show an error and return without hiding, so the user can
					// correct the path; an entry of only spaces counts as empty.
					if (dialog.restoreFolderField.getText().trim().length() == 0) {
						FileUtils.showError(dialog.parentFrame, Messages.getInstance().getString("ERROR_FOLDER_MISSING_4_RESTORE"));
						return;
					}
					
					// The File is built from the untrimmed text, so surrounding spaces become part
					// of the path checked for existence.
					File selectedFolder = new File(dialog.restoreFolderField.getText());
					if (!selectedFolder.exists()) {
						FileUtils.showError(dialog.parentFrame, Messages.getInstance().getFormatted("ERROR_NOT_VALID_PATH", dialog.restoreFolderField.getText()));
						return;
					}
					
					dialog.selectedFolder = selectedFolder;
				}				
				
				dialog.confirmed = true;								
				dialog.setVisible(false);
			}
		});
		
		// Called once by hand because the change listeners react only to later selection changes.
		dialog.updateFieldStates();

		// Blocks here since the dialog is modal; confirmed is read only after a button hides it.
		setVisible(true);
		
		return dialog.confirmed;
	}
	
	public final File getSelectedFolder() {
		return selectedFolder;
	}
	
	
	
	final void updateFieldStates() {
		restoreFolderField.setEnabled(restoreToFolderButton.isSelected());
		browseButton.setEnabled(restoreToFolderButton.isSelected());
	}
	
	/**
	 * Prepares a titled panel which will serve as a section in the Dialog
	 * 
	 * @param labelText title of the section
	 * @param border inner border of the section panel
	 * @param sectionPanel a new instance of panel which will form the section
	 * @return the section panel
	 */
	private JPanel createSectionPanel(String labelText, Border border, JPanel sectionPanel) {
		// The titled border is outermost and the given border adds inner padding between the title
		// frame and the contents.
		CompoundBorder cBorder = new CompoundBorder(new TitledBorder(null, labelText, TitledBorder.LEFT, TitledBorder.TOP), border);
		sectionPanel.setLayout(new BoxLayout(sectionPanel,BoxLayout.X_AXIS));
		sectionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		sectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		sectionPanel.setBorder(cBorder);
		return sectionPanel;	
	}
}
