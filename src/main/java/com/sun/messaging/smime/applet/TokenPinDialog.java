/*
 * Modal AWT dialog that asks for a PIN in a masked field. The constructor builds three rows, shows
 * the dialog and blocks until OK or Cancel hides and disposes it. OK stores the typed text for
 * getPassword, while Cancel leaves it null, so callers read getPassword after construction and
 * treat null as cancelled.
 */
package com.sun.messaging.smime.applet;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class implements a dialog that accepts pin.
 */
public class TokenPinDialog extends Dialog
{
	TextField	passwordField		= null;
	/**
	 * Stays null unless OK is pressed; OK on an empty field gives an empty string.
	 */
	String		password			= null;

	public String getPassword()
	{
		return password;
	}

	public TokenPinDialog(Frame parent, String sCard, String sPrompt)
	{

		super(parent, sCard, true);
		setLayout(new GridLayout(3, 1));
		Panel panelFirst = new Panel();
		panelFirst.setLayout(new FlowLayout(FlowLayout.CENTER));
		Label lbl = new Label(sPrompt);
		panelFirst.add(lbl);

		Panel panelSecond = new Panel();
		panelSecond.setLayout(new FlowLayout(FlowLayout.LEFT));
		passwordField = new TextField(15);
		passwordField.setEchoChar('*');
		passwordField.requestFocus();
		panelSecond.add(new Label("Password :"));
		panelSecond.add(passwordField);

		Button btnOK = new Button("OK");
		Button btnCancel = new Button("Cancel");

		Panel panelThird = new Panel();

		panelThird.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panelThird.add(btnOK);
		panelThird.add(btnCancel);

		add(panelFirst);
		add(panelSecond);
		add(panelThird);

		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				password = passwordField.getText();
				setVisible(false);
				dispose();
			}
		});

		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setVisible(false);
				dispose();
			}
			});
		Dimension ssize = getToolkit().getScreenSize();
		// Puts the top-left corner a quarter across and a third down the screen, e.g. 1920x1080
		// gives (480, 360).
		setLocation(ssize.width / 4, ssize.height / 3);
		pack();
		setVisible(true);
		passwordField.requestFocus();

	}

}
