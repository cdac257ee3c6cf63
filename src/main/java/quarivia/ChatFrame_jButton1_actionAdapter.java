/*
 * Forwards every action event of the button it is registered on to the ChatFrame given at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the Send button's action on to ChatFrame.jButton1_actionPerformed.
 */
class ChatFrame_jButton1_actionAdapter implements ActionListener
{
	private ChatFrame adaptee;

	ChatFrame_jButton1_actionAdapter(ChatFrame adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.jButton1_actionPerformed(e);
	}
}
