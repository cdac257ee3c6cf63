/*
 * Builds a fixed-size, non-resizable chat window containing a read-only transcript, an editable
 * recipient box, an input pane and a Send button, all placed at absolute coordinates. The
 * constructor builds the components first and then applies the applet's colour settings, each one
 * only when its string is non-empty. Sending picks a SIP stack, taking the active call's engine
 * first and otherwise the applet's main thread, sends the typed text and echoes it into the
 * transcript under the local username. appendIncoming adds received lines to the same transcript.
 * PhoneCall is public and set from outside, and when it is null messages go through the main
 * thread.
 */
package quarivia;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * An in-call text chat window.
 */
public class ChatFrame extends JFrame
{
	XYLayout xYLayout = new XYLayout();
	JLabel jLabel1 = new JLabel();
	JEditorPane jEditorPane1 = new JEditorPane();
	JEditorPane AppendEditorPane = new JEditorPane();
	JButton jButton1 = new JButton();
	JComboBox jComboBoxTo = new JComboBox();
	public QuariVia quariVia = null;
	public ActiveCall PhoneCall = null;
	JScrollPane chatjs = new JScrollPane();
	JScrollPane sendjs = new JScrollPane();
	Session n = null;

	public ChatFrame(Session phone, QuariVia applet)
	{
		try
		{
			// n is assigned before jbInit because jbInit reads n.osType, and the catch below
			// reports through n.
			n = phone;
			quariVia = applet;
			jbInit();
			n.styleComponent(jLabel1);
			n.styleComponent(jButton1);

			// parseColor receives the current colour as its fallback, so a string it cannot parse
			// leaves the colour unchanged.
			if (quariVia.color_background.length() > 0)
			{

				setBackground(n.parseColor(quariVia.color_background, this.getBackground()));
				this.getContentPane().setBackground(n.parseColor(quariVia.color_background, this.getBackground()));
			}

			if (quariVia.color_label_background.length() > 0)
			{
				jLabel1.setBackground( n.parseColor(quariVia.color_label_background, jLabel1.getBackground()));
			}
			if (quariVia.color_label_foreground.length() > 0)
			{
				jLabel1.setForeground( n.parseColor(quariVia.color_label_foreground, jLabel1.getForeground()));
			}

			if (quariVia.color_edit_background.length() > 0)
			{
				jComboBoxTo.setBackground( n.parseColor(quariVia.color_edit_background, jComboBoxTo.getBackground()));
				jEditorPane1.setBackground( n.parseColor(quariVia.color_edit_background, jEditorPane1.getBackground()));
				AppendEditorPane.setBackground( n.parseColor(quariVia.color_edit_background, AppendEditorPane.getBackground()));
			}
			if (quariVia.color_edit_foreground.length() > 0)
			{
				jComboBoxTo.setForeground( n.parseColor(quariVia.color_edit_foreground, jComboBoxTo.getForeground()));
				jEditorPane1.setForeground( n.parseColor(quariVia.color_edit_foreground, jEditorPane1.getForeground()));
				AppendEditorPane.setForeground( n.parseColor(quariVia.color_edit_foreground, AppendEditorPane.getForeground()));
			}

			if (quariVia.color_buton_background.length() > 0)
			{
				jButton1.setBackground( n.parseColor(quariVia.color_buton_background, jButton1.getBackground()));
			}
			if (quariVia.color_buton_foreground.length() > 0)
			{
				jButton1.setForeground( n.parseColor(quariVia.color_buton_foreground, jButton1.getForeground()));
			}


		}
		catch (Throwable gt)
		{
			n.reportException(1, "chatjbinit", gt);
		}
	}


	private void jbInit() throws Throwable
	{
		this.getContentPane().setLayout(xYLayout);

		jLabel1.setForeground(Color.darkGray);
		jLabel1.setText("Send to: ");

		jButton1.setToolTipText("Send message");
		jButton1.setSelectedIcon(null);
		jButton1.setText("Send");
		// Clicks reach jButton1_actionPerformed through the adapter object.
		jButton1.addActionListener(new ChatFrame_jButton1_actionAdapter(this));

		// The layout size and the absolute constraints below fit together only because the frame
		// is made non-resizable.
		xYLayout.setWidth(369);
		xYLayout.setHeight(227);

		jEditorPane1.setBackground(new Color(249, 249, 255));
		jEditorPane1.setEditable(false);

		// The bold Tahoma font is skipped when osType is 9, and the pane keeps its default font.
		if (n.osType != 9)
		{
			AppendEditorPane.setFont(new Font("Tahoma", Font.BOLD, 11));
		}

		AppendEditorPane.setToolTipText("");
		this.setResizable(false);
		jComboBoxTo.setEditable(true);

		sendjs.getViewport().add(AppendEditorPane);
		chatjs.getViewport().add(jEditorPane1);

		// Each XYConstraints gives the x, y, width and height in pixels within the 369 by 227
		// area.
		this.getContentPane().add(jLabel1, new XYConstraints(5, 153, 71, -1));
		this.getContentPane().add(jComboBoxTo, new XYConstraints(76, 150, 169, -1));
		this.getContentPane().add(chatjs, new XYConstraints(6, 7, 357, 139));
		this.getContentPane().add(jButton1, new XYConstraints(293, 174, 70, 46));
		this.getContentPane().add(sendjs, new XYConstraints(2, 175, 291, 46));

	}


	public void jButton1_actionPerformed(ActionEvent e)
	{
		try
		{
			// Input that is empty or only whitespace is ignored, and nothing is sent.
			if (AppendEditorPane.getText().trim().length() < 1)
				return;

			String target = "";

			if (jComboBoxTo.getSelectedItem() != null)
			{
				// The combo box is editable, so the selected item can be typed text; it is cast to
				// String and trimmed.
				target = (String) jComboBoxTo.getSelectedItem();
			}

			target = target.trim();

			if (target.length() < 1)
			{
				n.log(1, "ERROR,No target found");
				return;
			}

			SipStack sender = null;

			// The call's engine is preferred so the message goes in the context of the call, with
			// the applet's main thread as the fallback.
			if (PhoneCall != null && PhoneCall.engine != null)
			{
				sender = PhoneCall.engine;
			}
			else if (quariVia != null && quariVia.mainthread != null)
			{
				sender = quariVia.mainthread;
			}

			if (sender == null)
			{
				n.log(1, "ERROR,No phone instance found");
				return;
			}

			sender.sendChatMessage(1, PhoneCall, -1, target, AppendEditorPane.getText());
			// The untrimmed input is both sent and echoed, prefixed with the local username and
			// ended with CRLF.
			jEditorPane1.setText(jEditorPane1.getText() + quariVia.usr_username + ": " + AppendEditorPane.getText() + "\r\n");
			AppendEditorPane.setText("");
			// Clearing the input and refocusing it leaves the window ready for the next message.
			AppendEditorPane.requestFocus();

		}
		catch (Throwable gh)
		{
			n.reportException(1, "SendChat", gh);
		}
	}

	/**
	 * Appends a message to the gui
	 * @param user sender shown before the text
	 * @param Text text to append
	 */
	public void appendIncoming(String user, String Text)
	{
		try
		{
			String buf = jEditorPane1.getText();
			// Both the transcript and the new text are made to end with a newline, so "a: hi" plus
			// user "bob" and text "yo" gives "a: hi\r\nbob: yo\r\n".
			if (buf.length() > 0 && buf.charAt(buf.length() - 1) != '\n')
				buf = buf + "\r\n";
			if (Text.length() > 0 && Text.charAt(Text.length() - 1) != '\n')
				Text = Text + "\r\n";
			jEditorPane1.setText(buf + user + ": " + Text);
		}
		catch (Throwable gj)
		{
			n.reportException(1, "SetIncomingMessageText", gj);
		}
	}


}
