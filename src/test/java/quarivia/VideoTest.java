package quarivia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Video and screen sharing between two phones in a call through kamailio, with ffmpeg and ffplay under Xvfb. */
class VideoTest {
  @TempDir Path dir;
  /** the camera: ffmpeg's test picture, as the cmd_video_rec_camera setting gives it (this machine has none) */
  static final String CAMERA = "cmd_video_rec_camera=FFMPEGPATH VGENERAL -f lavfi -i testsrc=size=320x240:rate=10 -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
  /**
   * The x11grab input is the display this test runs under. With DISPLAY unset, the string holds
   * "null".
   */
  static final String SCREEN = "cmd_video_rec_screen=FFMPEGPATH VGENERAL -f x11grab -video_size 320x240 -i " + System.getenv("DISPLAY")
      + " -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";

  PhoneProcess phone(String user, int api, int sip, int rtp, String... more) throws Exception {
    // Video ports lie 20 and 40 above the RTP port, so phones 10 apart never share one:
    // 16900/16920/16940 for one and 16910/16930/16950 for the other.
    List<String> s = new ArrayList<>(List.of("rtpport=" + rtp, "video_port=" + (rtp + 20), "video_player_port=" + (rtp + 40), "has_video=true", CAMERA, SCREEN));
    s.addAll(List.of(more));
    return PhoneProcess.registered(dir, user, api, sip, s.toArray(new String[0]));
  }

  static void connect(PhoneProcess a, PhoneProcess b, String bUser) throws Exception {
    assertTrue(a.api("API_Call", "peer", bUser).contains("succeed"));
    assertTrue(b.waitFor("API_IsInCall", "succeed", 5000), b.log());
    assertTrue(b.api("API_Accept").contains("succeed"));
    assertTrue(a.waitFor("API_IsSpeaking", "succeed", 5000), a.log());
  }

  /** the notifications polled so far, until one holds the text */
  static boolean notified(PhoneProcess p, StringBuilder seen, String text) throws Exception {
    // seen keeps every poll, so a notification polled earlier still counts. Clear it wherever only
    // a new one may match.
    for (long until = System.currentTimeMillis() + 8000; System.currentTimeMillis() < until; Thread.sleep(200))
      if (seen.append(p.api("API_Poll")).indexOf(text) >= 0)
        return true;
    return false;
  }

  static long videoProcesses(PhoneProcess p) {
    // command() is the executable path and matches() takes the whole string, so this counts
    // processes whose path ends in ffmpeg or ffplay.
    return p.process.descendants().filter(h -> h.info().command().orElse("").matches(".*ff(mpeg|play)")).count();
  }

  /**
   * waits up to ms for the ffmpeg and ffplay of both phones to end, and asserts that none is there a second later (a start that
   * waited for the process before it to end may still make one then, and end it)
   */
  static void videoEnds(PhoneProcess a, PhoneProcess b, long ms) throws Exception {
    for (long until = System.currentTimeMillis() + ms; System.currentTimeMillis() < until && videoProcesses(a) + videoProcesses(b) > 0;)
      Thread.sleep(200);
    Thread.sleep(1000);
    assertEquals(0, videoProcesses(a) + videoProcesses(b));
  }

  static boolean waitLog(PhoneProcess p, String text) throws Exception {
    for (long until = System.currentTimeMillis() + 10000; System.currentTimeMillis() < until; Thread.sleep(200))
      if (p.log().contains(text))
        return true;
    return false;
  }

  static String rtspTcp(Socket s, String request) throws Exception {
    s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
    InputStream in = s.getInputStream();
    StringBuilder b = new StringBuilder();
    // && binds before ||. Reads until the header's blank line and, when a Content-Length is
    // present, on until the SDP's a=control; a body without one would block.
    while (b.indexOf("\r\n\r\n") < 0 || b.indexOf("Content-Length: ") >= 0 && !b.toString().contains("a=control"))
      b.append((char) in.read());
    return b.toString();
  }

  /**
   * Sends one datagram and takes one back. The reply must fit in 4096 bytes, and the caller's
   * socket timeout bounds the wait.
   */
  static String rtspUdp(DatagramSocket s, int port, String request) throws Exception {
    byte[] r = request.getBytes(StandardCharsets.UTF_8);
    s.send(new DatagramPacket(r, r.length, InetAddress.getLoopbackAddress(), port));
    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
    s.receive(p);
    return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
  }

  @Test
  void videoAddedToACallStreamsBothWaysServesRtspAndStops() throws Exception {
    // the peer plays its video only through the local RTSP server, to a player of its own (video_separatelocalplayback)
    try (PhoneProcess a = phone("video1", 18900, 5850, 16900);
        PhoneProcess b = phone("video2", 18901, 5852, 16910, "video_needlocalplayback=1", "video_separatelocalplayback=1")) {
      connect(a, b, "video2");
      assertTrue(a.api("API_AddVideo", "line", "-1").contains("succeed"));
      // ffmpeg as the settings say: the camera command, H.264 at the level the peer offered, to the peer's video port
      assertTrue(waitLog(a, "ffmpgeg video cmd: /usr/bin/ffmpeg -loglevel warning"), a.log());
      assertTrue(a.log().contains("-f lavfi -i testsrc=size=320x240:rate=10 -c:v h264 -x264-params keyint=60 -profile:v baseline"
          + " -pix_fmt yuv420p -level:v 3.1 -crf 28 -maxrate 2000k"), a.log());
      // 16930 is the peer's video_port: its RTP port 16910 plus 20.
      assertTrue(a.log().contains("-f rtp -payload_type 96 rtp://127.0.0.1:16930"), a.log());
      // the peer's RTP reached us: ffplay shows pictures (its status line has a video clock)
      assertTrue(waitLog(a, " M-V: "), a.log());
      // Here there are two: the sender and the ffplay showing the peer's video. With
      // video_separatelocalplayback the peer starts no ffplay of its own, leaving one process.
      assertEquals(2, videoProcesses(a));
      assertEquals(1, videoProcesses(b));

      // the peer's local playback over RTSP: TCP, then UDP
      try (Socket s = new Socket("127.0.0.1", 16950)) {
        String r = rtspTcp(s, "OPTIONS rtsp://127.0.0.1:16950/video RTSP/1.0\r\nCSeq: 2\r\n\r\n");
        assertTrue(r.startsWith("RTSP/1.0 200 OK\r\nPublic: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\nCSeq: 2\r\n"), r);
        r = rtspTcp(s, "DESCRIBE rtsp://127.0.0.1:16950/video RTSP/1.0\r\nCSeq: 3\r\n\r\n");
        // The SDP points the player at 16930, where the call's video comes in.
        assertTrue(r.contains("Content-Base: rtsp://127.0.0.1:16950/video/\r\n") && r.contains("m=video 16930 RTP/AVP 96"), r);
      }
      // The test itself is the player. It is bound to 16990, the client_port given in SETUP, where
      // the server forwards RTP.
      try (DatagramSocket u = new DatagramSocket(); DatagramSocket player = new DatagramSocket(16990, InetAddress.getLoopbackAddress())) {
        u.setSoTimeout(3000);
        player.setSoTimeout(3000);
        String r = rtspUdp(u, 16950, "SETUP rtsp://127.0.0.1:16950/video/streamid=0 RTSP/1.0\r\nCSeq: 4\r\nTransport: RTP/AVP/UDP;unicast;client_port=16990-16991\r\n\r\n");
        assertTrue(r.matches("(?s)RTSP/1.0 200 OK\r\n.*client_port=16990-16991;server_port=(\\d+)-\\d+.*CSeq: 4\r\nSession: s\\d+h\\d+\r\n.*"), r);
        // the call's video (A's H.264, RTP payload type 96) goes on to the player's port
        DatagramPacket rtp = new DatagramPacket(new byte[2048], 2048);
        player.receive(rtp);
        // Byte 1 of an RTP header holds the marker bit and the 7-bit payload type. 96 is the type
        // in the ffmpeg command.
        assertEquals(96, rtp.getData()[1] & 0x7f);
        // interleaved over TCP only: refused
        r = rtspUdp(u, 16950, "SETUP rtsp://127.0.0.1:16950/video/streamid=0 RTSP/1.0\r\nCSeq: 5\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n\r\n");
        // Only UDP delivery is served.
        assertTrue(r.startsWith("RTSP/1.0 461 Unsupported Transport\r\nCSeq: 5\r\n"), r);
      }

      // stopping ends the video on both sides: the re-INVITE refuses it, and ffmpeg and ffplay end
      assertTrue(a.api("API_StopVideo", "line", "-1").contains("succeed"));
      videoEnds(a, b, 10000);
      // The call itself stays up after the video stops.
      assertTrue(a.api("API_IsSpeaking").contains("succeed"));
      // stopped as soon as the re-INVITE is answered, while ffmpeg and ffplay start, then hung up: what the starts made ends too
      assertTrue(a.api("API_AddVideo", "line", "-1").contains("succeed"));
      // StopVideo is retried because it only succeeds once the re-INVITE has been answered. After
      // 3 s the assertion fails.
      for (long until = System.currentTimeMillis() + 3000; !a.api("API_StopVideo", "line", "-1").contains("succeed");)
        assertTrue(System.currentTimeMillis() < until);
      assertTrue(a.api("API_Hangup").contains("succeed"));
      videoEnds(a, b, 10000);
    }
  }

  @Test
  void bothAddingVideoAtOnceRunOneFfmpegAndOneFfplayEach() throws Exception {
    // each phone starts its video twice, for the peer's re-INVITE and for the answer to its own, and keeps one ffmpeg and one ffplay
    try (PhoneProcess a = phone("video5", 18904, 5858, 17100); PhoneProcess b = phone("video6", 18905, 5860, 17110)) {
      connect(a, b, "video6");
      // (the phones' re-INVITEs warmed up first, and answered: so their two starts come as close together as in use)
      for (String hold : List.of("true", "false"))
        assertTrue(a.api("API_Hold", "hold", hold).contains("succeed") && b.api("API_Hold", "hold", hold).contains("succeed"));
      Thread.sleep(1000);
      // B's add runs on its own thread so that the two re-INVITEs cross.
      Thread bAdds = new Thread(() -> assertDoesNotThrow(() -> b.api("API_AddVideo", "line", "-1")));
      bAdds.start();
      assertTrue(a.api("API_AddVideo", "line", "-1").contains("succeed"));
      bAdds.join();
      // Gives both starts of each phone time to have run.
      Thread.sleep(3000);
      // Joined into one string so that a failure shows both counts. Two each means one ffmpeg and
      // one ffplay, despite two starts.
      assertEquals("2 2", videoProcesses(a) + " " + videoProcesses(b));
      assertTrue(a.api("API_Hangup").contains("succeed"));
      videoEnds(a, b, 8000);
    }
  }

  @Test
  void screenShareWaitsForThePeersAnswer() throws Exception {
    // Without video_separatelocalplayback, the peer's ffplay reads its own RTSP server on 16954
    // (RTP port 16914 plus 40).
    try (PhoneProcess a = phone("video3", 18902, 5854, 16904); PhoneProcess b = phone("video4", 18903, 5856, 16914, "video_needlocalplayback=1")) {
      connect(a, b, "video4");
      StringBuilder seenA = new StringBuilder(), seenB = new StringBuilder();
      // refused: the call goes on without video
      assertTrue(a.api("API_ScreenShare", "peer", "video4").contains("succeed"));
      assertTrue(notified(b, seenB, "SCREENSHARE,INCOMING,1,video3"), seenB.toString());
      assertTrue(b.api("API_IsIncomingVideo").contains("succeed"));
      assertTrue(b.api("API_ScreenShareReject", "peer", "video3").contains("succeed"));
      assertTrue(notified(a, seenA, "VIDEO,REFUSED,1,video4"), seenA.toString());
      // A refusal starts no ffmpeg or ffplay on either side.
      assertEquals(0, videoProcesses(a) + videoProcesses(b));
      // accepted: our screen (x11grab) goes out, the peer's ffplay plays it through the peer's local RTSP server
      assertTrue(a.api("API_ScreenShare", "peer", "video4").contains("succeed"));
      // Cleared so that the INCOMING of the refused share, still held in seenB, cannot satisfy the
      // next wait.
      seenB.setLength(0);
      assertTrue(notified(b, seenB, "SCREENSHARE,INCOMING,1,video3"), seenB.toString());
      assertTrue(b.api("API_ScreenShareAccept", "peer", "video3").contains("succeed"));
      assertTrue(notified(a, seenA, "VIDEO,START,4,1,"), seenA.toString());
      assertTrue(notified(b, seenB, "VIDEO,START,2,1,"), seenB.toString());
      assertTrue(a.log().contains("-f x11grab -video_size 320x240"), a.log());
      assertTrue(waitLog(b, "-protocol_whitelist rtsp,tcp,rtp,udp -i rtsp://127.0.0.1:16954/video") && waitLog(b, " M-V: "), b.log());
    }
  }
}
