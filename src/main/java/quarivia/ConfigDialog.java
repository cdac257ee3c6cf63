/*
 * Builds a non-modal two-column dialog of label and control pairs, filled from the phone's current
 * devices and volumes, and writes each change straight back through the phone's API calls. Device
 * lists report through onAction, sliders through onStateChanged and Close through
 * buttonActionPerformed.
 */
package quarivia;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

/**
 * The audio device dialog, opened by the Settings button (jButton23) and
 * API_AudioDevice: the microphone, speaker and ring devices ("" the system's default) and the
 * speaker and microphone volumes.
 */
class ConfigDialog extends JDialog implements ActionHandler {
  final QuariVia phone;
  final JComboBox<String> microphone = new JComboBox<>(), speaker = new JComboBox<>(), ring = new JComboBox<>();
  final JSlider speakerVolume = new JSlider(), microphoneVolume = new JSlider();
  final JButton close = new JButton("Close");

  ConfigDialog(QuariVia phone) {
    super(QuariVia.mainframe, "Audio devices", false);
    this.phone = phone;
    getContentPane().setLayout(new GridLayout(0, 2, 5, 5));
    JComboBox<?>[] boxes = { microphone, speaker, ring };
    String[] labels = { "Microphone:", "Speaker:", "Ring:" };
    // The row index dev is the device number the API calls take (0 microphone, 1 speaker, 2 ring),
    // in the same order onAction maps back.
    for (int dev = 0; dev < boxes.length; dev++) {
      @SuppressWarnings("unchecked")
      JComboBox<String> box = (JComboBox<String>) boxes[dev];
      box.addItem("");
      // The flag is true only for the microphone row.
      for (String name : phone.common.listMixers(dev == 0))
        box.addItem(name);
      // The current device is selected before the listener is added, so filling the dialog
      // triggers no API_SetAudioDevice call.
      box.setSelectedItem(phone.API_GetAudioDevice(dev));
      box.addActionListener(new EventActionListener(this));
      getContentPane().add(new JLabel(labels[dev]));
      getContentPane().add(box);
    }
    // Index 1 is the speaker and 0 the microphone, as onStateChanged writes them back; the
    // listeners come afterwards, so these first values are not sent back.
    speakerVolume.setValue(phone.API_GetVolume(1, -2));
    microphoneVolume.setValue(phone.API_GetVolume(0, -2));
    speakerVolume.addChangeListener(new EventChangeListener(this));
    microphoneVolume.addChangeListener(new EventChangeListener(this));
    close.addActionListener(new ConfigDialogListener(this));
    getContentPane().add(new JLabel("Speaker volume:"));
    getContentPane().add(speakerVolume);
    getContentPane().add(new JLabel("Microphone volume:"));
    getContentPane().add(microphoneVolume);
    getContentPane().add(new JLabel(""));
    getContentPane().add(close);
    pack();
    setLocationRelativeTo(QuariVia.mainframe);
  }

  /** A device chosen in a list: used from the next sound or call on. */
  public void onAction(ActionEvent e) {
    JComboBox<?> box = (JComboBox<?>) e.getSource();
    // A box that is neither microphone nor speaker is device 2, the ring; String.valueOf turns a
    // null selection into the text "null".
    phone.API_SetAudioDevice(box == microphone ? 0 : box == speaker ? 1 : 2, String.valueOf(box.getSelectedItem()), 0);
  }

  /** A volume slider let go. */
  public void onStateChanged(ChangeEvent e) {
    JSlider s = (JSlider) e.getSource();
    // No volume is set while the slider is being dragged; the single call comes when it is
    // released.
    if (!s.getValueIsAdjusting())
      phone.API_SetVolume(s == speakerVolume ? 1 : 0, s.getValue(), -2);
  }

  /** Close */
  public void buttonActionPerformed(ActionEvent e) {
    dispose();
  }
}
