/*
 * Buffers audio packets between pipeline stages and runs one stage on its own thread. Producers
 * call addPacket; run loops on takePacket and passes each packet to processPacket, which hands it
 * to the player or recorder step chosen by type. The synchronized list in packets is also the
 * monitor used for waiting and waking, and multi-step changes lock it. addPacket trims the list
 * when it outgrows engine.maxQueueSize, while clearAll and requestDrop only set flags that run
 * acts on. Timing and size samples gathered in processPacket feed packetSize, and flushStats
 * publishes them into engine.queueTimes.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioQueue extends Thread {
      /**
       * Stage selectors for type; their values also index engine.queueTimes, which flushStats
       * sizes to TYPE_COUNT entries.
       */
      public static final int TYPE_PLAY_DECODE = 0;
      public static final int TYPE_PLAY_IO = 1;
      public static final int TYPE_REC_PREPROCESS = 2;
      public static final int TYPE_REC_ENCODE = 3;
      public static final int TYPE_REC_SEND = 4;
      public static final int TYPE_COUNT = 5;
      /**
       * Pending packets, oldest first; created in the constructors and used as the lock and
       * wait/notify monitor by addPacket, takePacket and run.
       */
      public List packets = null;
      boolean stopped = false;
      Session engine = null;
      boolean running = false;
      AudioPlayer player = null;
      AudioRecorder recorder = null;
      static int instanceCount = 0;
      int instanceId = 0;
      int type = 0;
      /**
       * addPacket raises it to 3 and run raises it to 4 once the matching report has been sent, so
       * each report goes out once until run resets it to 0 on start.
       */
      public int warningLevel = 0;
      int droppedCount = 0;
      int sequence = 0;
      Thread worker = null;
      /**
       * Set by clearAll and requestDrop from other threads and acted on by the run loop;
       * packetCount also reads them to report the count expected after they are handled.
       */
      boolean clearRequested = false;
      boolean dropRequested = false;
      /**
       * Time of the last clear or drop request or action, read by isRecentlyActive.
       */
      long lastActivity = 0L;
      /**
       * Samples taken by processPacket for packets of 10 bytes or more, only at engine log level 5
       * and above; flushStats averages them and zeroes them.
       */
      long sampleCount = 0L;
      long sizeSum = 0L;
      long timeSum = 0L;
      long processStart = 0L;
      long processTime = 0L;
      /**
       * 0 before the first packet is processed, 1 once its start is logged, 2 once its timing is
       * logged; this lets the first packet be traced without logging every one.
       */
      int processStage = 0;
      /**
       * Moving average of added packet lengths, seeded by the first positive length (see
       * addPacket); 64 until then.
       */
      int avgPacketSize = 64;
      boolean avgInitialized = false;
      /**
       * Last time takePacket found the list empty; 0 means never, which the overflow rules treat
       * as long ago.
       */
      long emptySince = 0L;
      /**
       * Counts recent overflow trims; it grows with repeated overflows, is lowered when the list
       * emptied within the last minute, and a higher value picks a harsher trim.
       */
      int overflowCount = 0;
      /**
       * Grows while the list holds more than a third of engine.maxQueueSize and decays below that;
       * above 200 it makes addPacket drop one old packet.
       */
      int overflowPressure = 0;
      /**
       * Lets addPacket log its first packet at level 5 even when per-packet logging (level 11) is
       * off.
       */
      boolean firstAdd = true;

      /**
       * Pass a player for the play types or a recorder for the record types; the player wins if both
       * are given. With neither, engine stays null, the warning check throws, and the constructor
       * ends in the fatal catch with packets still null.
       */
      public AudioQueue(AudioPlayer player, AudioRecorder recorder, int type) {
            try {
                  this.type = type;
                  if (player != null) {
                        this.player = player;
                        this.engine = this.player.engine;
                  } else if (recorder != null) {
                        this.recorder = recorder;
                        this.engine = this.recorder.engine;
                  } else if (this.engine.logLevel >= 5) {
                        this.log(5, "WARNING, invalid AudioQueue ctor call");
                  }

                  // The synchronized wrapper makes single calls atomic; check-then-remove
                  // sequences elsewhere still lock the list explicitly.
                  this.packets = Collections.synchronizedList(new LinkedList());
                  ++AudioQueue.instanceCount;
                  // The static counter gives each queue a number for log messages, and queues from
                  // both constructors share it.
                  this.instanceId = AudioQueue.instanceCount;
                  if (this.engine.logLevel >= 5) {
                        this.log(5, "EVENT, create new audio queue " + Session.intToStr(this.instanceId));
                  }
            } catch (Throwable throwable) {
                  Session.logFatal("FATALCATCH: gh45ftttwff");
            }
      }

      /**
       * Engine-only queue: player and recorder stay null, so processPacket returns false for every
       * type.
       */
      public AudioQueue(Session engine, int type) {
            try {
                  this.type = type;
                  this.engine = engine;
                  this.packets = Collections.synchronizedList(new LinkedList());
                  ++AudioQueue.instanceCount;
                  this.instanceId = AudioQueue.instanceCount;
                  if (this.engine.logLevel >= 5) {
                        this.log(5, "EVENT, create new audio queue " + Session.intToStr(this.instanceId));
                  }
            } catch (Throwable throwable) {
                  Session.logFatal("FATALCATCH: gh45ftttwff");
            }
      }

      /**
       * Levels 0 and 1 pass at any engine log level; higher levels pass only up to
       * engine.logLevel. The queue size suffix is added unless a level 0 or 1 message is logged at
       * engine level 5 or below. From engine level 5 up, the message goes through the owning
       * player or recorder.
       */
      void log(int level, String msg) {
            if ((this.engine == null || (level > 1 && level > this.engine.logLevel))) {
                  return;
            }
            // The suffix calls packetCount and packetSize, so it shows the count as adjusted for
            // any pending clear or drop.
            if ((level >= 2 || this.engine.logLevel > 5)) {
                  if (this.engine.logLevel >= 5) {
                        if (this.player != null) {
                              this.player.log(level, msg +
                                                " [audioqueue " + this.currentTypeName() + " packetcount: " + Session.intToStr(this.packetCount()) +
                                                " packetsize: " + Session.intToStr(this.packetSize()) + "]");
                        } else if (this.recorder != null) {
                              this.recorder.log(level, msg + " [audioqueue " + this.currentTypeName() + " packetcount: " +
                                                Session.intToStr(this.packetCount()) + " packetsize: " +
                                                Session.intToStr(this.packetSize()) + "]");
                        } else {
                              // With no owning player or recorder, the suffixed message goes
                              // straight to the engine.
                              this.engine.writeLog(level, msg + " [audioqueue " + this.currentTypeName() + " packetcount: " +
                                                Session.intToStr(this.packetCount()) + " packetsize: " + Session.intToStr(this.packetSize()) + "]");
                        }
                  } else {
                        this.engine.writeLog(level, msg + " [audioqueue " + this.currentTypeName() + " packetcount: " + Session.intToStr(this.packetCount()) + " packetsize: " + Session.intToStr(this.packetSize()) + "]");
                  }

            } else {
                  this.engine.writeLog(level, msg);
            }
      }

      /**
       * Maps a type to the name used in thread names and log lines; any value outside 0..4 gives
       * Unknown.
       */
      public static String typeName(int type) {
            switch (type) {
                  case TYPE_PLAY_DECODE:
                        return "PlayDecode";
                  case TYPE_PLAY_IO:
                        return "PlayIO";
                  case TYPE_REC_PREPROCESS:
                        return "RecPreprocess";
                  case TYPE_REC_ENCODE:
                        return "RecEncode";
                  case TYPE_REC_SEND:
                        return "RecSend";
                  default:
                        break;
            }

            return "Unknown";
      }

      String currentTypeName() {
            return typeName(this.type);
      }

      /**
       * Publishes this type's average processing time into the engine's shared per-type table,
       * logs the averages, then starts sampling again. Example: timeSum 120 over sampleCount 40
       * stores 3 ms. It does nothing below log level 5 or with no samples, and it swallows any
       * error.
       */
      public void flushStats() {
            try {
                  if ((this.engine.logLevel >= 5 && this.sampleCount > 0L)) {
                        if (this.engine.queueTimes == null) {
                              // Whichever queue flushes first creates the table; -1 marks types
                              // that have no average yet.
                              this.engine.queueTimes = new int[TYPE_COUNT];

                              for (int i = 0; i < TYPE_COUNT; ++i) {
                                    this.engine.queueTimes[i] = -1;
                              }
                        }

                        this.engine.queueTimes[this.type] = (int) (this.timeSum / this.sampleCount);
                        if (this.engine.logLevel >= 5) {
                              this.log(5, "EVENT, audio queue stats avglength: " + Session.longToStr(this.sizeSum / this.sampleCount) + " avgtime: " + Session.longToStr(this.timeSum / this.sampleCount) + " allpackets: " + Session.longToStr(this.sampleCount));
                        }

                        // Zeroing starts a new averaging window, so packetSize falls back to
                        // avgPacketSize alone until new samples arrive.
                        this.sampleCount = 0L;
                        this.sizeSum = 0L;
                        this.timeSum = 0L;
                  }
            } catch (Throwable ignored) {
            }
      }

      /**
       * Marks the queue stopped and wakes a waiting takePacket so that run leaves its loop; stats
       * are flushed only on the first call.
       */
      public void shutdown() {
            try {
                  if (!this.stopped) {
                        this.flushStats();
                  }

                  this.stopped = true;
                  this.wakeUp();
            } catch (Throwable ignored) {
            }
      }

      /**
       * Asks run to empty the list; the clearing happens on the consumer thread, not here, and
       * from is used only in the log.
       */
      public void clearAll(int from) {
            try {
                  if (this.engine.logLevel >= 9) {
                        this.log(9, "EVENT, audio queue clear all a from: " + Session.intToStr(from));
                  }

                  this.clearRequested = true;
                  this.lastActivity = Session.currentTimeMs();
                  // notifyAll throws IllegalMonitorStateException when the caller does not hold
                  // the list's monitor. The flag is already set by then, so run still acts on it
                  // once its current takePacket returns.
                  this.packets.notifyAll();
            } catch (Throwable ignored) {
            }

      }

      /**
       * Asks run to discard the next packet it takes, plus the head and, with more than 3
       * remaining, a middle packet; packetCount gives the resulting count. It does not try to wake
       * the consumer.
       */
      public void requestDrop(int from) {
            if (this.engine.logLevel >= 9) {
                  this.log(9, "EVENT, audio queue dropp a from: " + Session.intToStr(from));
            }

            this.dropRequested = true;
            this.lastActivity = Session.currentTimeMs();
      }

      /**
       * Removes the oldest packets right away until keep remain; if keep is at or above the size,
       * nothing is removed. Example: with 10 queued and keep 3, it removes 7 from the head.
       */
      public void dropKeeping(int keep) {
            try {
                  if (this.engine.logLevel >= 9) {
                        this.log(9, "EVENT, audio queue dropp keep: " + Session.intToStr(keep));
                  }

                  this.lastActivity = Session.currentTimeMs();
                  synchronized(this.packets) {
                        int count = this.packets.size() - keep;
                        if (count < 1) {
                              // Returning here skips the second timestamp update; the first one
                              // above has already recorded the call.
                              return;
                        }

                        for (int i = 0; i < count; ++i) {
                              this.packets.remove(0);
                        }
                  }

                  this.lastActivity = Session.currentTimeMs();
            } catch (Throwable ignored) {
            }

      }

      /**
       * True within 100 ms of the last clear or drop activity. A negative difference, such as when
       * the clock moves back, counts as inactive, and 0 means never active.
       */
      public boolean isRecentlyActive() {
            if (this.lastActivity == 0L) {
                  return false;
            } else {
                  return (Session.currentTimeMs() - this.lastActivity < 100L && Session.currentTimeMs() - this.lastActivity >= 0L);
            }
      }

      /**
       * Reports the count as it will be once pending requests are handled: 0 during a clear, and
       * during a drop the amount run will remove is subtracted. Example: with 6 queued and a drop
       * pending, run discards the taken packet (5 left), the head (4) and, since 4 > 3, a middle
       * one (3); here 6 becomes 5, 4, then 3 as well.
       */
      public int packetCount() {
            try {
                  if (this.clearRequested) {
                        return 0;
                  } else {
                        int count = this.packets.size();
                        if (this.dropRequested && count > 0) {
                              --count;
                              if (count > 0) {
                                    --count;
                              }

                              if (count > 3) {
                                    --count;
                              }
                        }

                        return count;
                  }
            } catch (Throwable ignored) {
                  // A failure reports 1 instead of 0, so an error is not read as an empty queue.
                  return 1;
            }
      }

      /**
       * Estimated bytes pending: the adjusted packet count times the estimated packet size, so 3
       * packets of 240 give 720.
       */
      public int bufferedSize() {
            return this.packetCount() * this.packetSize();
      }

      /**
       * Blends the average length of processed packets with the moving average of added ones.
       * Example: sizeSum 3200 over 10 samples is 320, and with avgPacketSize 160 the result is
       * (320+160)/2 = 240. With no samples, or a blend below 1, it uses avgPacketSize, then 64.
       */
      public int packetSize() {
            try {
                  int size = 0;
                  if (this.sampleCount > 0L) {
                        size = (int) (this.sizeSum / this.sampleCount + this.avgPacketSize) / 2;
                  }

                  if (size < 1) {
                        size = this.avgPacketSize;
                        if (size < 1) {
                              size = 64;
                        }
                  }

                  return size;
            } catch (Throwable ignored) {
                  return this.avgPacketSize;
            }
      }

      public void wakeUp() {
            try {
                  if (this.packets == null) {
                        return;
                  }

                  // notifyAll needs the list's monitor; without it the call throws
                  // IllegalMonitorStateException, and the catch queues a marker packet instead,
                  // because addPacket notifies waiters while holding the lock. takePacket discards
                  // a packet that has that port value and null data.
                  this.packets.notifyAll();
            } catch (Throwable e) {
                  try {
                        // empty marker packet, only used to wake up the consumer
                        AudioPacket pkt = new AudioPacket();
                        pkt.port = 98222;
                        this.addPacket(pkt);
                  } catch (Throwable ignored) {
                  }

            }
      }

      /**
       * Runs one packet through the stage for this type. Play types need a player and record
       * types need a recorder; without one, or once stopped, it returns false. Only the decode stage
       * sets the result; the others return true.
       */
      boolean processPacket(AudioPacket packet) {
            try {
                  if (this.stopped) {
                        return false;
                  } else {
                        // Start time for the duration measured below, which is used only at log
                        // level 5 and up.
                        this.processStart = Session.currentTimeMs();
                        boolean dropp = true;
                        // Logs only the first packet unless level 11 is on.
                        if ((this.engine.logLevel >= 5 && (this.processStage < 1 || this.engine.logLevel >= 11))) {
                              this.log(5, "EVENT, AudioQueue process " + packet.describe());
                        }

                        if (this.processStage < 1) {
                              this.processStage = 1;
                        }

                        switch (this.type) {
                              case TYPE_PLAY_DECODE:
                                    if (this.player == null) {
                                          return false;
                                    }

                                    dropp = this.player.decodePacket(packet.data, packet.length, packet.marker,
                                            packet.rtp, packet.address, packet.port, packet.ignored);
                                    break;
                              case TYPE_PLAY_IO:
                                    if (this.player == null) {
                                          return false;
                                    }

                                    this.player.playPacket(packet.data, packet.length, packet.port);
                                    break;
                              case TYPE_REC_PREPROCESS:
                                    if (this.recorder == null) {
                                          return false;
                                    }

                                    this.recorder.preprocess(packet.data, packet.length);
                                    break;
                              case TYPE_REC_ENCODE:
                                    if (this.recorder == null) {
                                          return false;
                                    }

                                    this.recorder.encode(packet.data, packet.length);
                                    break;
                              case TYPE_REC_SEND:
                                    if (this.recorder == null) {
                                          return false;
                                    }

                                    this.recorder.send(packet.data, packet.length);
                                    break;
                              default:
                                    this.log(3, "WARNING, invalid audioqueue type " + Session.intToStr(this.type));
                        }

                        // Timing and statistics are gathered only at log level 5 and above. At
                        // lower levels packetSize relies on avgPacketSize alone and flushStats has
                        // nothing to publish.
                        if (this.engine.logLevel >= 5) {
                              this.processTime = Session.currentTimeMs() - this.processStart;
                              // Calls that take over 800 ms always warn. Otherwise the duration is
                              // logged for the first packet, or at level 11 for calls over 10 ms.
                              if ((this.engine.logLevel >= 3 && this.processTime > 800L)) {
                                    this.log(3, "WARNING, AudioQueue process took " + Session.longToStr(this.processTime) + " msec for " + packet.describe());
                              } else if ((this.engine.logLevel >= 5 && (this.processStage < 2 || (this.processTime > 10L && this.engine.logLevel >= 11)))) {
                                    this.log(3, "EVENT, AudioQueue process took " + Session.longToStr(this.processTime) + " msec for " + packet.describe());
                              }

                              if (this.processStage < 2) {
                                    this.processStage = 2;
                              }

                              // Packets under 10 bytes are left out of the averages that
                              // packetSize and flushStats use.
                              if (packet.length >= 10) {
                                    this.sizeSum += packet.length;
                                    ++this.sampleCount;
                                    this.timeSum += this.processTime;
                              }
                        }

                        return dropp;
                  }
            } catch (Throwable e) {
                  this.engine.logException(3, "AudioQueueProcess", e);
                  return false;
            }
      }

      /**
       * Appends a packet at the tail and wakes the consumer, first trimming the list if it has
       * grown too long. Returns true once the packet is in the list; a null packet, a null list or
       * a failure before the append return false.
       */
      public boolean addPacket(AudioPacket packet) {
            boolean added = false;

            try {
                  if (this.packets != null && packet != null) {
                        if ((this.engine.logLevel >= 5 && (this.firstAdd || this.engine.logLevel >= 11))) {
                              this.log(5, "EVENT, AudioQueue add " + packet.describe());
                        }

                        this.firstAdd = false;
                        // Each new length counts for a fifth of the average: with an average of
                        // 100, a 200-byte packet gives (400+200)/5 = 120.
                        if (packet.length > 0) {
                              if (!this.avgInitialized) {
                                    this.avgPacketSize = packet.length;
                                    this.avgInitialized = true;
                              } else {
                                    this.avgPacketSize = (this.avgPacketSize * 4 + packet.length) / 5;
                              }
                        }

                        // The size check, the trimming and the append run under one lock, so
                        // takePacket cannot remove packets between them.
                        synchronized(this.packets) {
                              int count = this.packets.size();
                              // Pressure builds once the list holds more than a third of
                              // engine.maxQueueSize and builds faster past half; a trim happens
                              // past the full size. None of this applies once the queue is stopped
                              // or while the engine shuts down. Example with maxQueueSize 30: 11
                              // queued adds 1, 16 adds 3, and 31 triggers a trim.
                              if ((count * 3 > this.engine.maxQueueSize && !this.stopped && !this.engine.shuttingDown)) {
                                    ++this.overflowPressure;
                                    if ((count * 2) > this.engine.maxQueueSize) {
                                          this.overflowPressure += 2;
                                          if (count > this.engine.maxQueueSize) {
                                                try {
                                                      int remove;
                                                      // When the list was empty recently, overflowCount
                                                      // restarts if that was within 10 s; between 10 and
                                                      // 30 s it is capped at 3 and lowered, and between 30
                                                      // and 60 s it is lowered. After 60 s it keeps
                                                      // growing.
                                                      if ((this.overflowCount > 0 && this.emptySince != 0L)) {
                                                            if (Session.currentTimeMs() - this.emptySince < 10000L) {
                                                                  this.overflowCount = 0;
                                                            } else if (Session.currentTimeMs() - this.emptySince < 30000L) {
                                                                  if (this.overflowCount > 3) {
                                                                        this.overflowCount = 3;
                                                                  }

                                                                  --this.overflowCount;
                                                            } else if (Session.currentTimeMs() - this.emptySince < 60000L) {
                                                                  --this.overflowCount;
                                                            }
                                                      }

                                                      ++this.overflowCount;
                                                      // A trim sets pressure to 150, so the single-packet
                                                      // drop below resumes only after further growth.
                                                      this.overflowPressure = 150;
                                                      // Only the newest 4 are kept while the player's or
                                                      // recorder's line state is below 12, or for a
                                                      // recorder stage whose codec is real-time. Otherwise
                                                      // the share removed grows with repeated overflows,
                                                      // from a third to half to two thirds. Example: a
                                                      // first overflow at 31 packets removes 31/3 = 10.
                                                      if ((this.recorder != null && this.recorder.line != null && this.recorder.line.state < 12 || (this.player != null && this.player.line != null && this.player.line.state < 12))) {
                                                            remove = count - 4;
                                                      } else if ((this.type == TYPE_REC_PREPROCESS || this.type == TYPE_REC_ENCODE || this.type == TYPE_REC_SEND) && this.recorder != null && this.recorder.line != null && this.recorder.line.codecInfo != null && this.recorder.line.codecInfo.realtime) {
                                                            remove = count - 4;
                                                      } else if (this.overflowCount > 2 && (this.emptySince == 0L || Session.currentTimeMs() - this.emptySince > 40000L)) {
                                                            remove = count * 2 / 3;
                                                      } else if (this.overflowCount > 1 && (this.emptySince == 0L || Session.currentTimeMs() - this.emptySince > 20000L)) {
                                                            remove = count / 2;
                                                      } else {
                                                            remove = count / 3;
                                                      }

                                                      if (this.engine.logLevel >= 3) {
                                                            this.log(3, "WARNING," + this.currentTypeName() + " queue size overflow " + Session.intToStr(this.packets.size()) + " (" + Session.intToStr(this.packetSize()) + "). dropp " + Session.intToStr(remove) + " packets");
                                                      }

                                                      // desired is fixed before removing; if the list is
                                                      // still longer afterwards, the whole list is cleared
                                                      // instead.
                                                      int desired = this.packets.size() - remove;

                                                      for (int i = 0; i < remove; ++i) {
                                                            this.packets.remove(0);
                                                      }

                                                      if (this.packets.size() > desired) {
                                                            if (this.engine.logLevel >= 3) {
                                                                  this.log(3, "WARNING," + this.currentTypeName() + " queue remove failed (" + Session.intToStr(this.packets.size()) + "/" + Session.intToStr(desired) + ")");
                                                            }

                                                            this.packets.clear();
                                                      }
                                                } catch (Throwable e) {
                                                      this.engine.logException(3, "AudioQueueAddDataOverflow", e);

                                                      try {
                                                            this.packets.clear();
                                                      } catch (Throwable ignored) {
                                                      }
                                                }
                                          }
                                    }

                                    // Under sustained pressure this drops the oldest packet every
                                    // so often. Starting from 150, each add above half the limit
                                    // raises pressure by 3, so about every 17th such add drops one
                                    // (150 + 17 times 3 = 201). It is skipped when the list was
                                    // empty within the last 20 s.
                                    if ((this.overflowPressure > 200 && (this.emptySince == 0L || Session.currentTimeMs() - this.emptySince > 20000L))) {
                                          if (this.engine.logLevel >= 5) {
                                                this.log(5, "EVENT," + this.currentTypeName() + " queue size is " + Session.intToStr(this.packets.size()) + " (" + Session.intToStr(this.packetSize()) + "). dropp one packet on subshigh " + Session.intToStr(this.overflowPressure));
                                          }

                                          this.overflowPressure = 150;

                                          try {
                                                this.packets.remove(0);
                                          } catch (Throwable ignored) {
                                          }
                                    }
                              } else if (this.overflowPressure > 0) {
                                    if (count < 1) {
                                          this.overflowPressure = 0;
                                    } else if (count < 4) {
                                          if (this.overflowPressure > 100) {
                                                this.overflowPressure = 100;
                                          }

                                          this.overflowPressure /= 2;
                                    } else if (count < this.engine.maxQueueSize / 5) {
                                          if (this.overflowPressure > 160) {
                                                this.overflowPressure = 160;
                                          }

                                          --this.overflowPressure;
                                    }
                              }

                              // The packet is appended even after a trim, and notifyAll wakes a
                              // takePacket that waits on the same monitor.
                              this.packets.add(packet);
                              added = true;
                              this.packets.notifyAll();
                        }

                        // Reports once to the engine when the line state is in 11..14;
                        // warningLevel 3 then blocks repeats.
                        if ((this.warningLevel < 3 && !this.stopped && !this.engine.shuttingDown)) {
                              if ((this.player != null && this.player.line != null && this.player.line.state >= 11 && this.player.line.state < 15)) {
                                    this.warningLevel = 3;
                                    this.engine.reportQueue(this, "audioqueue02 " + this.currentTypeName());
                              } else if ((this.recorder != null && this.recorder.line != null && this.recorder.line.state >= 11 && this.recorder.line.state < 15)) {
                                    this.warningLevel = 3;
                                    this.engine.reportQueue(this, "audioqueue03 " + this.currentTypeName());
                              }
                        }
                  }
            } catch (Throwable e) {
                  this.engine.logException(3, "AudioQueueAddData", e);
            }

            return added;
      }

      /**
       * Blocks until a packet is available or the queue stops. Returns the oldest packet, or null
       * when stopped with nothing left, for the wake-up marker, or on error.
       */
      public AudioPacket takePacket() {
            try {
                  if (this.packets == null) {
                        return null;
                  } else {
                        AudioPacket packet = null;
                        synchronized(this.packets) {
                              // Timed waits re-check stopped even if no notify arrives: every 100
                              // ms, or every 10 ms while the engine shuts down. While the list is
                              // empty, emptySince tracks the current time and overflow pressure
                              // stays at 0.
                              while((this.packets != null && this.packets.isEmpty() && !this.stopped)) {
                                    this.emptySince = Session.currentTimeMs();
                                    this.overflowPressure = 0;
                                    if (this.engine.shuttingDown){
                                          this.packets.wait(10L);
                                    }else {
                                          this.packets.wait(100L);
                                    }
                              }

                              if ((this.packets != null && !this.packets.isEmpty())) {
                                    packet = (AudioPacket)this.packets.remove(0);
                                    // skip the wake-up marker packet
                                    if ((packet != null && packet.port == 98222 && packet.data == null)) {
                                          packet = null;
                                    }
                              }
                        }

                        return packet;
                  }
            } catch (Throwable e) {
                  if (!this.engine.shuttingDown) {
                        this.engine.logException(3, "AudioQueueGetData", e);
                  }

                  return null;
            }
      }

      /**
       * Consumer loop: each pass handles a pending clear, takes one packet, applies a pending
       * drop, then processes the packet, until stopped. An exception in a pass is logged with the
       * stage reached, and the loop continues after 20 ms.
       */
      @Override
      public void run() {
            try {
                  this.engine.registerThread("AudioQueue_" + this.currentTypeName());
                  if (this.engine.logLevel >= 5) {
                        this.log(5, "EVENT, start audio queue");
                  }

                  this.warningLevel = 0;
                  // stage records how far a pass got and only feeds the exception log.
                  int stage = 1;
                  this.running = true;

                  while(!this.stopped) {
                        stage = 2;

                        AudioPacket packet;
                        try {
                              stage = 17;
                              if (this.clearRequested) {
                                    this.clearRequested = false;
                                    if (this.engine.logLevel >= 9) {
                                          this.log(9, "EVENT, audio queue clear all b");
                                    }

                                    stage = 101;
                                    // With nothing to clear, the request becomes a drop, so the
                                    // next packet to arrive is discarded instead.
                                    if (!this.packets.isEmpty()) {
                                          stage = 102;
                                          synchronized(this.packets) {
                                                this.packets.clear();
                                          }
                                    } else {
                                          this.dropRequested = true;
                                    }

                                    this.lastActivity = Session.currentTimeMs();
                                    if (this.stopped) {
                                          break;
                                    }
                              }

                              packet = this.takePacket();
                              stage = 18;
                              int count;
                              // clearRequested is checked again because clearAll may run while
                              // takePacket waits. The taken packet is then discarded along with
                              // the head and, when more than 3 remain, a middle packet; the clear
                              // flag itself stays set for the next pass.
                              if ((this.dropRequested || this.clearRequested)) {
                                    this.lastActivity = Session.currentTimeMs();
                                    // count includes the discarded taken packet and is used only
                                    // in the log.
                                    count = 1;
                                    packet = null;
                                    if (!this.packets.isEmpty()) {
                                          stage = 102;
                                          synchronized(this.packets) {
                                                if (this.packets.size() > 0) {
                                                      this.packets.remove(0);
                                                      ++count;
                                                      if (this.packets.size() > 3) {
                                                            this.packets.remove(this.packets.size() / 2);
                                                            ++count;
                                                      }
                                                }
                                          }
                                    }

                                    this.dropRequested = false;
                                    this.lastActivity = Session.currentTimeMs();
                                    if (this.engine.logLevel >= 9) {
                                          this.log(9, "EVENT, audio queue dropp b " + Session.intToStr(count));
                                    }
                              }

                              if (packet != null) {
                                    if (this.stopped) {
                                          break;
                                    }

                                    // A second report, sent through reportEvent, when a packet is
                                    // actually handed on while the line state is 11..14.
                                    if (this.warningLevel < 4) {
                                          if ((this.player != null && this.player.line != null && this.player.line.state >= 11 && this.player.line.state < 15)) {
                                                this.warningLevel = 4;
                                                stage = 104;
                                                this.engine.reportEvent("audioqueue2 " + this.currentTypeName());
                                          } else if ((this.recorder != null && this.recorder.line != null && this.recorder.line.state >= 11 && this.recorder.line.state < 15)) {
                                                this.warningLevel = 4;
                                                stage = 104;
                                                this.engine.reportEvent("audioqueue3 " + this.currentTypeName());
                                          }
                                    }

                                    stage = 19;
                                    this.processPacket(packet);
                              }

                              stage = 20;
                        } catch (Throwable e) {
                              this.engine.logException(3, "AudioQueuethread " + Session.intToStr(stage), e);
                              // The pause keeps a repeating failure from spinning the loop.
                              if (!this.stopped) {
                                    Session.sleepMs(20L);
                              }
                        }
                  }

                  if (!this.engine.shuttingDown && this.engine.logLevel >= 5) {
                        this.log(5, "EVENT, stop audio queue " + Session.intToStr(this.instanceId));
                  }

                  this.shutdown();
            } catch (Throwable e) {
                  Session.logFatal("FATALCATCH: gh45fff");
            }

            // Set outside the outer catch, so running is false once the thread ends, even after a
            // fatal error.
            this.running = false;
      }
}
