package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import quarivia.NetUtil;
import quarivia.Session;

/** Opus as the program runs it: Init starts a thread that loads the shim (target/native) and creates the codec. */
class OpusTest {
  @Test
  void toneFrameSurvivesEncodeAndDecode() throws Exception {
    Session common = new NetUtil();
    // no opus_cfg_* setting: the default (16 kHz wideband) preset applies
    Opus enc = new Opus(), dec = new Opus();
    enc.Init(common, true, 0);
    dec.Init(common, false, 0);
    byte[] pcm = new byte[640], packet = new byte[Opus.MAX_PACKET], out = new byte[640];
    int n = 0, len = 0;
    for (int i = 0; i < 100 && n < 1; i++, Thread.sleep(50)) n = enc.encode(pcm, pcm.length, packet);
    for (int f = 0; f < 5; f++) {
      // 20 ms of a 500 Hz tone at 16 kHz, 16-bit little-endian
      for (int i = 0; i < 320; i++) {
        int s = (int) (8000 * Math.sin(2 * Math.PI * 500 * (f * 320 + i) / 16000.0));
        pcm[2 * i] = (byte) s;
        pcm[2 * i + 1] = (byte) (s >> 8);
      }
      n = enc.encode(pcm, pcm.length, packet);
      assertTrue(n > 0, "encoded " + n);
      for (int i = 0; i < 100 && (len = dec.decode(packet, n, out, 0)) < 1; i++) Thread.sleep(50);
    }
    assertEquals(640, len);
    long energy = 0;
    for (int i = 0; i < 320; i++) energy += Math.abs((short) ((out[2 * i] & 0xFF) | (out[2 * i + 1] << 8)));
    assertTrue(energy / 320 > 1000, "mean level " + energy / 320);
    enc.Destroy();
    dec.Destroy();
  }

  @Test
  void presetBandwidthHoldsWithAnotherSampleRate() throws Exception {
    Session common = new NetUtil();
    common.sampleRateOverride = 48000; // opus_cfg_samplerate=48000 over the default (wideband) preset
    Opus enc = new Opus();
    enc.Init(common, true, 0);
    byte[] pcm = new byte[1920], packet = new byte[Opus.MAX_PACKET];
    int n = 0;
    for (int i = 0; i < 100 && n < 1; i++, Thread.sleep(50)) n = enc.encode(pcm, pcm.length, packet);
    java.util.Random r = new java.util.Random(1);
    for (int f = 0; f < 10; f++) {
      // 20 ms of noise at 48 kHz
      for (int i = 0; i < 960; i++) {
        int s = (int) (3000 * r.nextGaussian());
        pcm[2 * i] = (byte) s;
        pcm[2 * i + 1] = (byte) (s >> 8);
      }
      n = enc.encode(pcm, pcm.length, packet);
    }
    assertEquals(Opus.BANDWIDTH_WIDEBAND, Opus.packet_get_bandwidth(packet, n));
    enc.Destroy();
  }
}
