/*
 * Builds the phone in-process the way main() does: it writes a wpcfg.ini into a per-test home,
 * sets the static command line, and runs construction, init and start on the Swing event thread.
 * The tests then read form fields, engine statics and settings to check how the config file and
 * the command line combine. They also check that saved settings survive a stop and start, how the
 * codec list works, and how the window buttons behave.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the phone as main() does, with a fresh user directory each time; needs a display (Xvfb). */
class StartTest {
  /**
   * A fresh directory per test; several starts within one test share it, which is how saved
   * settings are read back.
   */
  @TempDir Path home;

  /** Writes wpcfg.ini into the user directory (null: no config file) and runs init with the given command line. */
  QuariVia start(String ini, String... args) throws Exception {
    Path dir = Files.createDirectories(home.resolve(".quarivia"));
    // Removed first, so a later start in the same test with ini null really has no config file.
    Files.deleteIfExists(dir.resolve("wpcfg.ini"));
    if (ini != null) Files.writeString(dir.resolve("wpcfg.ini"), ini);
    // Both the home and the temp directory point at the test directory, so settings and temporary
    // files stay inside it.
    System.setProperty("user.home", home.toString());
    System.setProperty("java.io.tmpdir", home.toString());
    // Each argument sits between CRLFs, so ("a=1","b=2") becomes "\r\na=1\r\nb=2\r\n"; with no
    // arguments the command line is empty.
    QuariVia.commandline = args.length == 0 ? "" : "\r\n" + String.join("\r\n", args) + "\r\n";
    // A one-element array lets the event-thread lambda hand the instance back.
    QuariVia[] phone = new QuariVia[1];
    // as main() does, on the event thread
    SwingUtilities.invokeAndWait(() -> {
      phone[0] = new QuariVia();
      phone[0].init();
      phone[0].start();
    });
    return phone[0];
  }

  @Test
  void iniAndCommandLineReachEngineAndForm() throws Exception {
    QuariVia phone = start("serveraddress=ini.test\nusername=iniuser\n# comment\n", "username=cmduser",
        "canopenlogview=true", "showlogwindow=true");
    assertEquals(2, phone.modulestatus);
    assertTrue(phone.logframe.isVisible());
    assertEquals("ini.test", phone.GetFieldServer());
    assertEquals("ini.test", Session.serverAddress);
    // The command line wins over the ini for username, while the server still comes from the ini.
    assertEquals("cmduser", phone.GetFieldUsername());
    assertEquals("cmduser", phone.common.getSetting("username", ""));
  }

  @Test
  void commandLineNullClearsUndefinedSkipsAndUnknownDefSkips() throws Exception {
    QuariVia phone = start("serveraddress=ini.test\nusername=iniuser\ndisplayname=Ini\ncallto=100\n",
        "username=undefined", "callto=NULL", "displayname=DEF");
    // "undefined" and "DEF" leave the ini value in place, but NULL clears the field to empty.
    assertEquals("iniuser", phone.GetFieldUsername());
    assertEquals("", phone.GetFieldCallto());
    assertEquals("Ini", phone.GetFieldDisplayname());
  }

  @Test
  void savedSettingsAreReadBackAndResetWhenTheServerChanges() throws Exception {
    QuariVia phone = start("serveraddress=one.test\n");
    phone.jSlider1.setValue(30);
    // Stopping stores the slider position, which the next start with the same server reads back.
    phone.DoStop(0);
    assertEquals(30, start("serveraddress=one.test\n").jSlider1.getValue());
    // another server in the config file: kept while a command line is given, reset without one
    assertEquals(30, start("serveraddress=two.test\n", "loglevel=5").jSlider1.getValue());
    // A new server and no command line reset the slider to its default of 50.
    assertEquals(50, start("serveraddress=three.test\n").jSlider1.getValue());
  }

  @Test
  void codecListTurnsOffTheCodecsLeftOut() throws Exception {
    QuariVia phone = start("serveraddress=ini.test\n", "use_opus=2", "use_pcmu=2", "codec=pcmu", "prefcodec=pcmu");
    // use_opus is not given, yet opus ends at 0 because the codec list names only pcmu.
    assertEquals(0, phone.common.useOpus);
    assertEquals(2, phone.common.usePcmu);
    assertEquals("pcmu", Session.prefCodec);
  }

  @Test
  void windowButtonsDialAStarOpenTheLogAndShowTheVolumeControls() throws Exception {
    QuariVia phone = start("serveraddress=ini.test\n", "canopenlogview=true", "displayvolumecontrols=true");
    SwingUtilities.invokeAndWait(() -> {
      phone.jButton1.doClick();
      phone.jButton10.doClick();
      phone.jButton12.doClick();
      phone.jButton16.doClick();
      phone.jSlider3.setValue(20);
    });
    // An empty task queued behind the clicks lets the events they raised finish before the checks
    // run.
    SwingUtilities.invokeAndWait(() -> { });
    // The first three buttons dial 1, * and #; jButton16 opens the log window.
    assertEquals("1*#", phone.GetFieldCallto());
    assertTrue(phone.logframe.isVisible());
    assertTrue(phone.jButton23.isVisible() && phone.jButton18.isVisible() && phone.jSlider3.isVisible());
    assertEquals(20, phone.API_GetVolume(1));
    QuariVia hidden = start("serveraddress=ini.test\n", "displayvolumecontrols=false");
    assertTrue(!hidden.jSlider1.isVisible() && !hidden.jSlider3.isVisible());
  }

  @Test
  void startsWithoutAConfigFile() throws Exception {
    QuariVia phone = start(null);
    assertEquals(2, phone.modulestatus);
    assertEquals("", phone.GetFieldServer());
    // With no config file the server stays empty, and that empty address is flagged as wrong.
    assertTrue(phone.wrongserveraddress);
  }
}
