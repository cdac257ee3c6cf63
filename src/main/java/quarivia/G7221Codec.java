/*
 * Wraps the static native G.722.1 calls of G7221 for one encoder or decoder stream. init creates
 * the session-wide G7221 instance under phone.codecLock if none exists yet, requires G7221.ginitok
 * to be 1, takes a handle from a class-wide counter and initialises the native stream. state is 2
 * while init runs or after it fails, 1 once the codec is ready and 0 after destroy. encode and
 * decode check state, direction and lengths both before and after the native call, returning 0 on
 * any failure and the byte count otherwise.
 */
package quarivia;

/**
 * Per-stream wrapper around the shared native G.722.1 codec instance.
 */
public class G7221Codec
{
	int mode = -1;
	Session phone = null;
	static int codecIndex = 0;
	int handle = 0;
	int state = 0;

	public G7221Codec(Session phone)
	{
		this.phone = phone;
	}


	public synchronized boolean init(int engmode, int bitrate, int samplerate)
	{
		try
		{
   		// state stays 2 if any later step fails, so encode and decode reject the codec.
   		state=2;
			synchronized (phone.codecLock)
			{
				// codecLock keeps two codecs from each creating the shared instance.
				if (phone.g7221 == null)
				{
					if (phone.logLevel >= 5)
						phone.log(5, "EVENT,G7221Codec create global instance");

					phone.g7221 = new G7221(phone);

					if (phone.g7221.init())
					{
						if (phone.logLevel >= 5)
							phone.log(5, "EVENT,G7221Codec global instance initialized " + phone.intToString(G7221.ginitok));
					}
					else
					{
						if (phone.logLevel >= 5)
							phone.log(5, "EVENT,G7221Codec global instance initialization failed " + phone.intToString(G7221.ginitok));
					}
				}
			}
			// The global result is checked even when the instance already existed, so a failed
			// global init blocks every later codec.
			if (G7221.ginitok != 1)
			{
				if (phone.logLevel >= 5)
					phone.log(5, "EVENT,G7221Codec global instance init failed " + phone.intToString(G7221.ginitok));
				return false;
			}
			// The shared counter is stepped under a class-wide lock, so two codecs that init at once
			// take different handles.
			synchronized (G7221Codec.class)
			{
				G7221Codec.codecIndex++;

				// The counter wraps from 10 back to 1, so handles run 1 to 9 and handle 0 is never
				// given out; after 9 the next handle is 1 again.
				if (G7221Codec.codecIndex >= 10)
					G7221Codec.codecIndex = 1;
				handle = G7221Codec.codecIndex;
			}
			if (phone.logLevel >= 5)
				phone.log(5, "EVENT,G7221Codec init: isencoder: "+phone.intToString(engmode)+", bitrate: "+phone.intToString(bitrate)+", samplerate: "+phone.intToString(samplerate));
			// A positive native result means success, and only then are mode and state 1 set.
			if (G7221.G7221Init(handle, engmode, bitrate, samplerate) > 0)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "EVENT,G7221Codec initialized ok. isencoder: "+phone.intToString(engmode)+", bitrate: "+phone.intToString(bitrate)+", samplerate: "+phone.intToString(samplerate));
   			mode = engmode;
        state = 1;
				return true;
			}
			phone.log(2, "ERROR,G7221Codec init failed");
		} catch (Throwable tw)
		{
			phone.reportException(3, "G7221Codec", tw);
		}
		return false;
	}


	public synchronized boolean destroy()
	{
		try
		{
			// state goes to 0 before the native call, so a second destroy returns false even if
			// the first one's native release failed.
			if (state != 1)
				return false;
			state = 0;
			if (G7221.ginitok != 1)
				return false;
			if (G7221.G7221Destroy(handle) <= 0)
				return false;
			return true;
		} catch (Throwable tw)
		{
      return false;
		}
	}


	public int encode(byte[] pcm, int pcmlen, byte[] cdata)
	{
		try
		{
			if (state != 1)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,G7221 using unitialized codec on encode");
				return 0;
			}
			// Encoding requires mode 1 or higher, while decode rejects only mode exactly 1.
			if (mode < 1)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,G7221 using encoder on decoder codec");
				return 0;
			}
			// PCM input must be 320 to 9000 bytes, and the encoded result must be 32 to 9000
			// bytes.
			if (pcmlen < 320|| pcmlen > 9000)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,invalid pcm to G7221 packet length "+phone.intToString(pcmlen));
				return 0;
			}

			int ev = G7221.G7221Encode(handle, pcm, pcmlen, cdata);
			if (ev < 32 || ev > 9000)
			{
				if (cdata != null)
				{
					if (phone.logLevel >= 3)
						phone.log(3, "ERROR,invalid pcm to G7221 packet length2 " + phone.intToString(ev) + " "+phone.intToString(cdata.length));
				}
				else
				{
					if (phone.logLevel >= 3)
						phone.log(3, "ERROR,invalid pcm to G7221 packet length2 " + phone.intToString(ev));
				}
				return 0;
			}
			return ev;
		} catch (Throwable tw)
		{
			phone.reportException(3, "g7221encode", tw);
			return 0;
		}
	}

	public int decode(byte[] cdata, int cdatalen, byte[] pcm)
	{
		try
		{
			if (state != 1)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,G7221 using unitialized codec on decode");
				return 0;
			}
			if (mode == 1)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,G7221 using decoder on encoder codec");
				return 0;
			}

			// Compressed input must be 32 to 3000 bytes, and the decoded PCM must be 320 to 9000
			// bytes.
			if (cdatalen < 32 || cdatalen > 3000)
			{
				if (phone.logLevel >= 3)
					phone.log(3, "ERROR,invalid G7221 to pcm packet length "+phone.intToString(cdatalen));
				return 0;
			}

      int ev = G7221.G7221Decode(handle, cdata, cdatalen, pcm);
      // An out-of-range result is logged, with the buffer length when a buffer is given, and
      // returned as 0, the same value as every other failure.
      if (ev < 320 || ev > 9000)
			{
				if (pcm != null)
				{
					if (phone.logLevel >= 3)
						phone.log(3, "ERROR,invalid G7221 to pcm packet length 2 " + phone.intToString(ev) + " " + phone.intToString(pcm.length));
				}
				else
				{
					if (phone.logLevel >= 3)
						phone.log(3, "ERROR,invalid G7221 to pcm packet length 2 " + phone.intToString(ev));
				}
				return 0;
			}
			return ev;
		} catch (Throwable tw)
		{
			phone.reportException(3, "g7221decode", tw);
			return 0;
		}
	}


}
