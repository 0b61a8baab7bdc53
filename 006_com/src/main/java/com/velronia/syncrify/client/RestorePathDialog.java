/*
 * Modal dialog that asks whether a restore should replace the original files or go to another
 * folder. The constructor only sizes and titles the dialog; showDialog builds the controls,
 * attaches listeners and blocks in setVisible until the dialog is hidden, then returns confirmed.
 * The two radio buttons share a ButtonGroup, and updateControls enables the path field and browse
 * button only while the other-folder option is selected. restoreButton, pathField, confirmed and
 * selectedFile are package-visible, so the listener classes that receive this dialog can reach
 * them.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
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

import com.velronia.common.util.logging.LogWriter;

public final class RestorePathDialog extends JDialog {

	private JPanel		mainPanel		= new JPanel();
	private Border		compoundBorder	= new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED),
			new EmptyBorder(5, 5, 5, 5));
	private EmptyBorder	emptyBorder		= new EmptyBorder(5, 5, 5, 5);

	private JRadioButton replaceButton = new JRadioButton(Messages.getInstance().getString("CHK_REPLACE_ORIGINAL"));
	JRadioButton restoreButton = new JRadioButton(Messages.getInstance().getString("CHK_RESTORE_TO_ANOTHER_FOLDER"));
	JTextField pathField = new JTextField();
	private JButton browseButton = new JButton(Messages.getInstance().getString("BTN_BROWSE"));

	/**
	 * Returned by showDialog, and stays false unless it is set before the dialog is hidden.
	 */
	boolean confirmed = false;

	JFrame owner;
	
	/**
	 * Returned by getSelectedFile; nothing in this class assigns it, so it is null until set from
	 * outside.
	 */
	File selectedFile = null;
	
	private String restorePath = null;
	
	public RestorePathDialog(JFrame owner) {
		// Passing true makes the dialog modal, which is what lets showDialog block until the
		// dialog closes.
		super(owner, true);
		this.owner = owner;
		this.mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);

		// The preferred size lets pack size the content to 400 by 225 even though showDialog adds
		// the controls later.
		this.mainPanel.setPreferredSize(new Dimension(400, 225));
		this.mainPanel.setLayout(new BorderLayout());
		
		setTitle(Messages.getInstance().getString("TTL_RESTORE_PATH"));
		
		pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Loads the icon from the system class path. Any exception, such as one from a null resource
	 * URL, is only logged as a warning, and the button keeps no icon.
	 */
	private void loadIcon(AbstractButton button, String path) {
		try {
			button.setIcon(new ImageIcon(ClassLoader.getSystemResource(path)));
		} catch (Exception ex) {
			LogWriter.log(LogWriter.WARN, this, "Error loading " + path + " file");
		}
	}

	public boolean showDialog() {

		RestorePathDialog zpd = this;
		JPanel entryPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		entryPanel.setSize(390, 205);
		buttonPanel.setSize(390, 70);

		// With a null layout, every child below is placed only by the absolute bounds given to it.
		entryPanel.setLayout(null);
		mainPanel.add(entryPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		String title = Messages.getInstance().getString("TTL_RESTORE_PATH");
		int width = 2;

		JPanel p = null;
		p = zpd.makeGroupPanel(title, width);
		// Its null layout replaces the BoxLayout set by makeGroupPanel, so the label, radio
		// buttons, field and browse button are placed by the bounds set on them.
		p.setBounds(10, 10, 380, 160);
		p.setLayout(null);
		entryPanel.add(p);

		// The html wrapper lets the warning wrap inside the 360 by 30 label.
		JLabel label = new JLabel("<html>" + Messages.getInstance().getString("LBL_RESTORE_WARNING") + "</html>");
		label.setBounds(10, 25, 360, 30);

		replaceButton.setBounds(10, 75, 360, 20);
		restoreButton.setBounds(10, 100, 360, 20);
		// Offset to 28 rather than 10 so the field and browse button sit under the other-folder
		// option.
		pathField.setBounds(28, 125, 255, 20);
		browseButton.setBounds(295, 125, 75, 22);

		// Replace is the default choice, so the path field and browse button start out disabled.
		replaceButton.setSelected(true);		
		
		p.add(label);
		p.add(replaceButton);
		p.add(restoreButton);
		p.add(pathField);
		p.add(browseButton);

		
		// The group keeps the two options mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		bg.add(replaceButton);
		bg.add(restoreButton);

		
		// A ChangeListener fires on every model change of its button, including the deselection
		// the group causes when the other option is picked.
		restoreButton.addChangeListener(new ConfigChangeListener(this));
		replaceButton.addChangeListener(new ValueChangeListener(this));
		browseButton.addActionListener(new PathBrowseListener(this));
				
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		JButton okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		okButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));

		loadIcon(okButton, "images/backup.gif");
		loadIcon(cancelButton, "images/cross.gif");

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		cancelButton.addActionListener(new CancelActionListener(this));
		okButton.addActionListener(new RestoreFolderOkListener(this));
		

		// replaceButton was selected before any listener was attached, so no change event fired
		// for it, and the enabled state is set here directly.
		updateControls();
		// Because the dialog is modal, this call blocks until the dialog is hidden, so the value
		// returned next reflects what happened while it was open.
		setVisible(true);
		return confirmed;
	}
	
	public File getSelectedFile() {
		return selectedFile;
	}

	private JPanel makeGroupPanel(String title, int count) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(JPanel.TOP_ALIGNMENT);
		p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		p.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP),
				emptyBorder));
		return p;
	}

	/**
	 * Both controls follow restoreButton, so selecting replace disables them and selecting the
	 * other option enables them.
	 */
	final void updateControls() {
		pathField.setEnabled(restoreButton.isSelected());
		browseButton.setEnabled(restoreButton.isSelected());
	}
	
}
