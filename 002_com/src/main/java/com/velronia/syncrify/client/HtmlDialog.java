/*
 * Shows a modal dialog whose body is an HTML resource in a read-only, scrollable editor pane, with
 * either Yes/No buttons or a single OK button. The buttons record a choice in confirmed and hide
 * the dialog; showAndGetResult waits on the modal display, disposes the dialog and returns that
 * choice, so only Yes yields true.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.velronia.logging.Logger2;

public final class HtmlDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	private boolean confirmed=false;

	public HtmlDialog(JFrame parent, String title, String contentHTMLFile, boolean yesNoButtons)
	{
		super(parent, true);

		final HtmlDialog dialog=this; // since used again inside inner classes (events)

		final boolean question=yesNoButtons;
		final String htmlPath=contentHTMLFile;


		getContentPane().add(contentPanel);

		contentPanel.setPreferredSize(new Dimension(450,350));
		contentPanel.setLayout(new BorderLayout());

		setTitle(title);

		// Packing here sizes the window from the 450x350 preferred size set above, before any
		// content exists, so centring on the parent uses that size.
		pack();
		setLocationRelativeTo(parent);

		javax.swing.JScrollPane scrollpane=new JScrollPane();

		javax.swing.JPanel panel=new javax.swing.JPanel();

		javax.swing.JEditorPane pane;
		java.net.URL url;
		try
		{
			url=this.getClass().getResource(htmlPath);
			pane=new javax.swing.JEditorPane(url);
			pane.setEditable(false);
		}
		catch(java.io.IOException ioe)
		{
			Logger2.log(Logger2.ERROR,this,ioe.getMessage());
			// Returning here leaves the dialog with an empty content panel and no buttons, so
			// showing it still blocks until the window is closed, and the result is false.
			return;
		}

		panel.setLayout(new BorderLayout());

		panel.add(pane,BorderLayout.CENTER);
		scrollpane.getViewport().add(panel);
		contentPanel.add(scrollpane,BorderLayout.CENTER);


		javax.swing.JPanel commandPanel=new javax.swing.JPanel();


		JButton YesButton = new JButton(Messages.getInstance().getString("BTN_YES"));
		JButton NoButton = new JButton(Messages.getInstance().getString("BTN_NO"));

		JButton OKButton = new JButton(Messages.getInstance().getString("BTN_OK"));

		setButtonIcon(OKButton,"images/" + "tick.gif");

		setButtonIcon(YesButton,"images/" + "tick.gif");
		setButtonIcon(NoButton,"images/" + "cross.gif");





		YesButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				dialog.confirmed=true;
				dialog.setVisible(false);
			}
		});

		NoButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				dialog.confirmed=false;
				dialog.setVisible(false);
			}
		});


		OKButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// OK counts as not confirmed, so an informational dialog always reports false.
				dialog.confirmed=false;
				dialog.setVisible(false);
			}
		});

		if (question)
		{
			commandPanel.add(YesButton);
			commandPanel.add(NoButton);
		}
		else
			commandPanel.add(OKButton);





		contentPanel.add(commandPanel,BorderLayout.SOUTH);




	}

	public final boolean showAndGetResult() {
		// Because the dialog is modal, this call blocks until a button hides it or the window is
		// closed; closing it without a button leaves confirmed unchanged.
		setVisible(true);
		dispose();

		return confirmed;
	}


	private void setButtonIcon(javax.swing.AbstractButton item, String filePath)
	{
		try
		{
			item.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(filePath)));
		}
		catch(Exception e)
		{
			Logger2.log(Logger2.WARN,this,"Error loading " + filePath + " file");
		}
	}


}
