/*
 * Modal Swing dialog that lets the user edit five options of a ClientProfile: backup type, time
 * zone sync, email on error, local cache and delete after backup. The constructor only sizes an
 * empty content panel. showDialog does the rest: it builds absolutely positioned rows, loads the
 * profile's current values into the controls, then blocks on setVisible(true) until the dialog is
 * hidden. After that it writes the controls back into the profile, but only if OK was pressed. The
 * confirmed field carries that choice from the OK listener to the code that runs after the dialog
 * closes.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import com.velronia.syncrify.support2.Branding;
import com.velronia.logging.Logger2;
import app.util.OsUtils;

/**
 * Dialog box to set additional options - such as type of backup
 */
public final class AdditionalOptionsDialog extends JDialog {

   /*********************************************
    * Variables                                 *
    *********************************************/
   private static final int sizeOffset = OsUtils.isMac()?0:40;
   
   private Border frameBorder;
   /**
    * Inner padding placed inside the titled border of the options panel, so the rows do not touch
    * the border line.
    */
   private EmptyBorder contentBorder;
   /**
    * Root panel of the dialog; showDialog puts the option rows in its Center and the button bar in
    * its South.
    */
   private JPanel contentPanel;
   /**
    * Starts disabled and is enabled by the shared change listener once the user alters any option.
    */
   JButton okButton;
   /**
    * Entry order matters: the selected index plus one is stored as the profile's backup type, so
    * index 0, 1 and 2 become types 1, 2 and 3.
    */
   private JComboBox<String> backupTypeBox;
   /**
    * Checked means the stored time zone offset is 0; unchecked means an offset is taken from the
    * profile or the local zone.
    */
   private JCheckBox timezoneCheck;
   private JCheckBox emailErrorCheck;
   private JCheckBox localCacheCheck;
   private JCheckBox deleteAfterBackupCheck;
   
   /**
    * Profile read to fill the controls and written back only when the dialog is confirmed.
    */
   private ClientProfile optionHolder ;
   /**
    * Set true only by the OK listener and read after the modal setVisible call returns, which
    * makes it the dialog's result.
    */
   boolean confirmed;
   
   /*********************************************
    * Constructor                               *
    *********************************************/
   public AdditionalOptionsDialog(JFrame parentIn, ClientProfile optionHolderIn) {

      // Passing true makes the dialog modal, so setVisible(true) in showDialog does not return
      // until a button hides the dialog.
      super(parentIn, true);

      frameBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
      contentBorder = new EmptyBorder(5, 5, 5, 5);
      contentPanel = new JPanel();
      confirmed = false;
      
      this.optionHolder = optionHolderIn;

      getContentPane().add(contentPanel);
      // With sizeOffset 40 (non-Mac) this is 450 + 120 = 570 by 230 pixels; on Mac the offset is 0
      // and the width is 450.
      contentPanel.setPreferredSize(new Dimension(450+sizeOffset*3, 230));
      contentPanel.setLayout(new BorderLayout());
      this.setTitle(Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"));

      // pack uses the preferred size set above, because no option rows exist yet; they are added
      // later in showDialog.
      pack();
      setLocationRelativeTo(parentIn);
   }
   
   /**
    * Method called to set the icon to the button supplied
    * 
    * @param btn The button to set the icon to
    * @param iconfn The path where the icon (image file) is located
    */
   private void setButtonIcon (AbstractButton btn, String iconfn) {
      try {
         // A missing resource makes getResource return null, and the exception this causes is
         // caught below, so the button is simply left without an icon.
         btn.setIcon (new ImageIcon(getClass().getClassLoader().getResource(iconfn) ));
      } catch (final Exception e) {
         Logger2.log(Logger2.WARN, this, "Error loading " + iconfn + " file");
      }
   }
   
   
   /**
    * Builds the controls, shows the dialog and blocks until it closes. Returns true and updates
    * the profile only when OK was pressed; Cancel or closing the window returns false and leaves
    * the profile unchanged.
    */
   public final boolean showDialog() {
      // 1. Panels
      final JPanel itemsPanel = new JPanel();
      final JPanel buttonPanel = new JPanel();

      itemsPanel.setSize(390+sizeOffset*3, 210);
      buttonPanel.setSize(390+sizeOffset*3, 70);

      // Null layout means every child of this panel is placed by its setBounds call, so the titled
      // panel needs the bounds set below.
      itemsPanel.setLayout(null);

      contentPanel.add(itemsPanel, "Center");
      contentPanel.add(buttonPanel, "South");

      // 2. Create panel with title
      final String title = Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS");
      final JPanel itemPanel = new JPanel();
      itemPanel.setLayout(new BoxLayout(itemPanel, BoxLayout.X_AXIS));
      itemPanel.setAlignmentY(Component.TOP_ALIGNMENT);
      itemPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
      itemPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), contentBorder));
      // Non-Mac width is 430 + 3 × 40 = 550, which fits inside the 570-pixel content panel with
      // the 10-pixel left inset.
      itemPanel.setBounds(10, 10, 430+sizeOffset*3, 165);

      // Replaces the BoxLayout set above with absolute positioning, so the labels, controls and
      // links below must each carry explicit bounds.
      itemPanel.setLayout(null);
      itemsPanel.add(itemPanel);

      // 3. Create the labels
      final JLabel typeLabel = new JLabel(Messages.getInstance().getString("LBL_BACKUP_TYPE") + ":");
      final JLabel tzLabel = new JLabel(Messages.getInstance().getString("LBL_SYNC_TIMEZONE") + ":");
      final JLabel emailErrorLabel = new JLabel(Messages.getInstance().getString("LBL_SEND_EMAIL_UPON_ERROR") + ":");
      final JLabel localCacheLabel = new JLabel(Messages.getInstance().getString("LBL_USE_LOCAL_CACHE") + ":");
      final JLabel deleteAfterBackupLabel = new JLabel(Messages.getInstance().getString("LBL_DELETE_AFTER_BACKUP") + ":");

      // Label column sits at x = 10 with width 180 on non-Mac; the rows step down by 25 pixels,
      // from y = 25 to y = 125.
      typeLabel.setBounds(10, 25, 140+sizeOffset, 20);
      tzLabel.setBounds(10, 50, 140+sizeOffset, 20);
      emailErrorLabel.setBounds(10, 75, 140+sizeOffset, 20);
      localCacheLabel.setBounds(10, 100, 140+sizeOffset,20);
      deleteAfterBackupLabel.setBounds(10, 125, 140+sizeOffset,20);
      
      // Underlined blue HTML label that acts as a link; clicking it opens a help page named after
      // the option.
      final JLabel typeInfoLink = new JLabel ("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
      typeInfoLink.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      typeInfoLink.addMouseListener (new MouseAdapter () {
         @Override
         public void mouseClicked (final MouseEvent me) {
            // The page URL is the branded help base URL with a fixed page name appended.
            SyncrifyClient.getInstance().openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyBackupType.htm");
         }
      });
      typeInfoLink.setForeground (Color.blue);
      typeInfoLink.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
      
      final JLabel tzInfoLink = new JLabel ("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
      tzInfoLink.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      tzInfoLink.addMouseListener(new MouseAdapter () {
         @Override
         public void mouseClicked (final MouseEvent me) {
            SyncrifyClient.getInstance().openUrl(Branding.getInstance().getHelpUrl() + "SyncrifySyncTimeZone.htm");
         }
      });
      tzInfoLink.setForeground (Color.blue);
      tzInfoLink.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
      
      final JLabel sendMailInfoLink = new JLabel ("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
      sendMailInfoLink.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      sendMailInfoLink.addMouseListener(new MouseAdapter () {
         @Override
         public void mouseClicked (final MouseEvent me) {
            SyncrifyClient.getInstance().openUrl(Branding.getInstance().getHelpUrl() + "SyncrifySendEmailOption.htm");
         }
      });
      sendMailInfoLink.setForeground (Color.blue);
      sendMailInfoLink.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
      
      final JLabel localCacheInfoLink = new JLabel ("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
      localCacheInfoLink.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      localCacheInfoLink.addMouseListener(new MouseAdapter () {
         @Override
         public void mouseClicked (final MouseEvent me) {
            SyncrifyClient.getInstance().openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyFolderCache.htm");
         }
      });
      localCacheInfoLink.setForeground (Color.blue);
      localCacheInfoLink.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
      
      final JLabel deleteAfterBackupInfoLink = new JLabel ("<html><u><b>" + Messages.getInstance().getString("LBL_WHAT_IS_THIS") + "</b></u></html>");
      deleteAfterBackupInfoLink.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
      deleteAfterBackupInfoLink.addMouseListener(new MouseAdapter () {
         @Override
         public void mouseClicked (final MouseEvent me) {
            SyncrifyClient.getInstance().openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyDAB.htm");
         }
      });
      deleteAfterBackupInfoLink.setForeground (Color.blue);
      deleteAfterBackupInfoLink.setToolTipText(Messages.getInstance().getString("TTP_LBL_CLICK_FOR_MORE_INFO"));
      
      
      // Backup type
      final String backupTypes[] = {Messages.getInstance().getString("LBL_BT_USE_RSYNC"), Messages.getInstance().getString("LBL_BT_NO_RSYNC"), Messages.getInstance().getString("LBL_BT_SMART_BACKUP")};
      backupTypeBox = new JComboBox<String>(backupTypes);

      timezoneCheck = new JCheckBox("");
      emailErrorCheck = new JCheckBox("");
      localCacheCheck = new JCheckBox("");
      deleteAfterBackupCheck = new JCheckBox("");
      
      // Control column starts at x = 150 + 40 = 190 on non-Mac, just past the 180-pixel label
      // column.
      backupTypeBox.setBounds(150+sizeOffset, 25, 125+sizeOffset, 20);
      timezoneCheck.setBounds(150+sizeOffset, 50, 125+sizeOffset, 20);
      emailErrorCheck.setBounds(150+sizeOffset, 75, 125+sizeOffset, 20);
      localCacheCheck.setBounds(150+sizeOffset, 100, 125+sizeOffset, 20);
      deleteAfterBackupCheck.setBounds(150+sizeOffset, 125, 125+sizeOffset, 20);
      
      // Shifting sizeOffset left by one doubles it, so on non-Mac the link column starts at x =
      // 280 + 80 = 360.
      typeInfoLink.setBounds(280+(sizeOffset<<1), 25, 130+sizeOffset, 20);
      tzInfoLink.setBounds(280+(sizeOffset<<1), 50, 130+sizeOffset, 20);
      sendMailInfoLink.setBounds(280+(sizeOffset<<1), 75, 130+sizeOffset, 20);
      localCacheInfoLink.setBounds(280+(sizeOffset<<1), 100, 130+sizeOffset, 20);
      deleteAfterBackupInfoLink.setBounds(280+(sizeOffset<<1), 125, 130+sizeOffset, 20);
     
      itemPanel.add(typeLabel);
      itemPanel.add(tzLabel);
      itemPanel.add(emailErrorLabel);
      itemPanel.add(localCacheLabel);
      itemPanel.add(deleteAfterBackupLabel);
      
      itemPanel.add(backupTypeBox);
      itemPanel.add(timezoneCheck);
      itemPanel.add(emailErrorCheck);
      itemPanel.add(localCacheCheck);
      itemPanel.add(deleteAfterBackupCheck);
      
      itemPanel.add(typeInfoLink);
      itemPanel.add(tzInfoLink);
      itemPanel.add(sendMailInfoLink);
      itemPanel.add(localCacheInfoLink);
      itemPanel.add(deleteAfterBackupInfoLink);

      /* 4. Create buttons */
      buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

      okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
      final JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

      okButton.setPreferredSize(new Dimension(120, 30));
      cancelButton.setPreferredSize(new Dimension(120, 30));
      setButtonIcon (okButton, "images/save.gif");
      setButtonIcon (cancelButton, "images/cross.gif");

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      /* 5. Add Listeners */
      cancelButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent ae) {
            // Hides the dialog without setting confirmed, so showDialog returns false and nothing
            // is written to the profile.
            setVisible(false);
         }
      });
      okButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent ae) {
            // Set before hiding, so the flag is already true when the blocked setVisible call in
            // showDialog returns.
            confirmed = true;
            setVisible(false);
         }
      });
      // Any change to an option enables the OK button
      ActionListener changeListener = new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent ae) {
            okButton.setEnabled(true);
         }
      };
      // The listeners are attached before the stored values are loaded. Setting the combo box
      // selection in code can fire its action event, which is why the OK button is disabled only
      // after loading finishes.
      emailErrorCheck.addActionListener(changeListener);
      timezoneCheck.addActionListener(changeListener);
      localCacheCheck.addActionListener(changeListener);
      backupTypeBox.addActionListener(changeListener);
      deleteAfterBackupCheck.addActionListener(changeListener);
      
      // 6. Initialize the value
      if (this.optionHolder.getBackupType() == 3)
         this.backupTypeBox.setSelectedIndex(2);
      else if (this.optionHolder.getBackupType() == 2) 
         this.backupTypeBox.setSelectedIndex(1);
      else
         this.backupTypeBox.setSelectedIndex(0);
      
      // Checked exactly when the stored offset is 0.
      this.timezoneCheck.setSelected(this.optionHolder.getTimeZoneOffset() == 0);
      // Checked only when the email flag equals E_ON_BACKUP_ERROR exactly; any other value shows
      // unchecked.
      this.emailErrorCheck.setSelected(this.optionHolder.getEmailFlag() == ClientConfig.E_ON_BACKUP_ERROR);
      this.localCacheCheck.setSelected(this.optionHolder.isUseClientCache());
      this.deleteAfterBackupCheck.setSelected(this.optionHolder.isDeleteFilesAfterBackup());
      
      // Done after all values are loaded, so events from that loading cannot leave OK enabled
      // before the user changes anything.
      this.okButton.setEnabled(false);
      // The whole time zone row is hidden and the checkbox is then forced on, so the user cannot
      // change this option.
      this.timezoneCheck.setVisible(false);
      tzLabel.setVisible(false);
      tzInfoLink.setVisible(false);;
      // The timezone option is hidden, so it always stays selected
      this.timezoneCheck.setSelected(true);
      
      // If DAB is not allowed, disallow it here
      if (ClientProfile.isDeleteAfterBackupEnabled() == false) {
         // When the profile type does not allow delete after backup, the box is forced off and
         // disabled, so a confirmed dialog stores false.
         deleteAfterBackupCheck.setEnabled(false);
         deleteAfterBackupCheck.setSelected(false);
         deleteAfterBackupLabel.setEnabled(false);
      }
      
      // Show me
      setVisible(true);
      

      
      // Post processing
      if (this.confirmed) {
         
         // Backup type
         this.optionHolder.setBackupType(this.backupTypeBox.getSelectedIndex() + 1);  

         // Timezone
         if (this.timezoneCheck.isSelected() == true) {
            // The time zone box is hidden and forced on, so confirming through this dialog stores
            // an offset of 0.
            this.optionHolder.setTimeZoneOffset(0);
         } else {
            // -1 means no offset was recorded when the profile was created. In that case the local
            // zone's current offset in milliseconds is used, daylight saving included; for
            // example, UTC+2 gives 7200000.
            if (this.optionHolder.getTimeZoneOffsetAtCreate() == -1)
               this.optionHolder.setTimeZoneOffset(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
            else
               this.optionHolder.setTimeZoneOffset(this.optionHolder.getTimeZoneOffsetAtCreate());
         }
         
         // Email on error
         if (this.emailErrorCheck.isSelected() == true) {
            this.optionHolder.setEmailFlag(ClientConfig.E_ON_BACKUP_ERROR);
         } else {
            // Unchecking clears the flag to 0 rather than removing only the error bit.
            this.optionHolder.setEmailFlag(0);
         }
         
         this.optionHolder.setUseClientCache(this.localCacheCheck.isSelected());
         // Both boolean options are copied straight from their boxes; for delete after backup that
         // includes the forced false from above.
         this.optionHolder.setDeleteFilesAfterBackup(this.deleteAfterBackupCheck.isSelected());
      }  
      
      // Mirrors the OK choice, so callers can tell whether the profile was modified.
      return this.confirmed;
   }
}
