/*
 * Holds one server candidate: its kind, host and probe results, plus connection counters kept in
 * the engine's integer settings. The counters live under two keys, one per host and one per host
 * and account, and a flag on loadStats and persistStats picks which. decayStats reads both and
 * shrinks large values; saveStats writes both back, so changes persist only after a save.
 */
package quarivia;

public class ServerEntry {
      /**
       * Server kinds; typeNameOf maps each one to a name, and isFinished treats the two FIN kinds
       * as finished.
       */
      public static final int TYPE_UNKNOWN = 0;
      public static final int TYPE_MAIN_FIN = 1;
      public static final int TYPE_BACKUP_FIN = 2;
      public static final int TYPE_MAIN = 3;
      public static final int TYPE_ALTIP = 4;
      public static final int TYPE_BACKUP = 5;
      public static final int TYPE_JPROXY_BUILTIN = 6;
      public static final int TYPE_JPROXY_DYNAMIC = 7;
      public static final int TYPE_MAX = 8;

      boolean enabled = false;
      int type = 0;
      int lastError = -3;
      String label = "";
      String host = "";
      byte[] data = null;
      int latency = -1;
      int result = -1;
      int errorCode = -1;
      int bestIndex = -1;
      String altName = "";
      String description = "";
      int tryCount = 0;
      int statCount = 0;
      int connectCount = 0;
      int workingCount = 0;
      int priority = -1;
      int weight = -1;
      Session engine = null;
      /**
       * Shared by all entries; each constructor call takes the next number as instanceId.
       */
      static int instanceCount = 0;
      int instanceId = 0;

      public ServerEntry(Session engine) {
            this.engine = engine;
            ++ServerEntry.instanceCount;
            this.instanceId = ServerEntry.instanceCount;
      }

      /**
       * The account-specific read runs second, so its results are the ones left in the fields. If
       * either counter is beyond 40 in either direction, both are divided by 3 with truncation
       * toward zero, so 45 and -7 become 15 and -2. tryCount is left alone and nothing is written
       * back here.
       */
      void decayStats() {
            this.loadStats(false);
            this.loadStats(true);
            if (((this.connectCount > 40) || (this.connectCount < -40) || (this.workingCount > 40) || (this.workingCount < -40))) {
                  this.connectCount /= 3;
                  this.workingCount /= 3;
            }
      }

      void loadStats(boolean stickiness) {
            // The key prefix is built from host, plus the engine's account key when stickiness is
            // set; persistStats uses the same layout, so reads and writes match.
            String stat = "encv2_srv_" + this.host + "_";
            if (stickiness) {
                  stat = stat + this.engine.getAccountKey() + "_";
            }

            this.tryCount = this.engine.readIntSetting(stat + "stat_trycount", this.tryCount);
            this.connectCount = this.engine.readIntSetting(stat + "stat_connect", this.connectCount);
            this.workingCount = this.engine.readIntSetting(stat + "stat_working", this.workingCount);
      }

      void saveStats() {
            this.persistStats(false);
            this.persistStats(true);
      }

      void persistStats(boolean stickiness) {
            String stat = "encv2_srv_" + this.host + "_";
            if (stickiness) {
                  stat = stat + this.engine.getAccountKey() + "_";
            }

            this.engine.writeIntSetting(stat + "stat_trycount", this.tryCount);
            this.engine.writeIntSetting(stat + "stat_connect", this.connectCount);
            this.engine.writeIntSetting(stat + "stat_working", this.workingCount);
      }

      /**
       * Zeroes the connect and working counters but keeps tryCount, then writes all three under
       * both keys.
       */
      void resetStats() {
            this.connectCount = 0;
            this.workingCount = 0;
            this.saveStats();
      }

      String getTypeName() {
            return this.typeNameOf(-1);
      }

      /**
       * Arguments outside 1..7, including 0 and the -1 from getTypeName, fall back to this entry's
       * own type; an own type outside 0..8 gives SRV_INVALID.
       */
      String typeNameOf(int type) {
            if (((type <= TYPE_UNKNOWN) || (type >= TYPE_MAX))) {
                  type = this.type;
            }
            switch (type) {
                  case 0:
                        return "SRV_UNKNOWN";
                  case 1:
                        return "SRV_MAIN_FIN";
                  case 2:
                        return "SRV_BACKUP_FIN";
                  case 3:
                        return "SRV_MAIN";
                  case 4:
                        return "SRV_ALTIP";
                  case 5:
                        return "SRV_BACKUP";
                  case 6:
                        return "SRV_JPROXY_BUILTIN";
                  case 7:
                        return "SRV_JPROXY_DYNAMIC";
                  case 8:
                        return "SRV_MAX";
                  default:
                  break;
            }
            return "SRV_INVALID";
      }

      boolean isFinished() {
            if ((this.type != TYPE_MAIN_FIN && this.type != TYPE_BACKUP_FIN)) {
                  return false;
            }
            return true;
      }

      /**
       * Static form of isFinished for a bare type value.
       */
      static boolean isFinishedType(int type) {
            if ((type != TYPE_MAIN_FIN && type != TYPE_BACKUP_FIN)) {
                  return false;
            }
            return true;
      }
}
