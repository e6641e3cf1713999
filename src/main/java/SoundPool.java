import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPool implements PlayerListener {
	/**
	 * Every per-sound array has 35 slots, indexed by sound id; capacity must match their length.
	 */
	byte[] formats = new byte[35];
	byte[][] soundData = new byte[35][];
	private long[] startTimes = new long[35];
	long[] durations = new long[35];
	private byte[] states = new byte[35];
	private byte[] loopCounts = new byte[35];
	private Player[] players = new Player[35];
	private int capacity = 35;
	int[] channelSlots;
	int channelCount;

	/*
	 * Constructor - the arguments are ignored; creates a pool of 35 sounds
	 * and 2 channels
	 */
	public SoundPool(int capacity, int channels) {
		// Both constructor arguments are ignored; the pool always has 35 sounds and 2 channels.
		initChannels(2);
	}

	/*
	 * releases all players & their data
	 */
	public final void release() {
		// Players are stopped before closing; all arrays are then nulled, so the pool cannot be
		// used after release.
		for (int i = 0; i < capacity; i++) {
			stopPlayer(i);
			if (players[i] != null)
				players[i].close();
		}

		for (int i = 0; i < capacity; i++) {
			soundData[i] = null;
			players[i] = null;
		}

		formats = null;
		soundData = null;
		startTimes = null;
		durations = null;
		states = null;
		loopCounts = null;
		players = null;
		channelSlots = null;
	}

	/*
	 * Normalize wav files - only 16 byte fmt chunk, PCM, mono, 8000 Hz data
	 * is accepted; data shorter than 8000 bytes is padded
	 */
	byte[] normalizeWav(byte[] data) {

		// Sample Format

		int fileSize = readInt(data, 4);
		// Offsets assume a canonical little-endian RIFF header with the fmt chunk at byte 12 and
		// its size at 16.
		int fmtChunkSize = readInt(data, 16);
		int audioFormat = readShort(data, 20);
		int channels = readShort(data, 22);
		int sampleRate = readInt(data, 24);

		// Only 16-byte PCM fmt chunks with 1 channel at 8000 Hz pass; anything else throws.
		if (fmtChunkSize != 16 || audioFormat != 1 || channels != 1
				|| sampleRate != 8000) {
			throw new RuntimeException(); // cannot extract Data information ....
		}

		// The data chunk header follows the fmt chunk: 20 + 16 = 36, and its size is read at byte
		// 40.
		int dataChunk = 20 + fmtChunkSize;
		int dataChunkSize = readInt(data, dataChunk + 4);

		// At 8000 Hz mono, 8000 bytes is one second only for 8-bit samples; a 5000-byte chunk gets
		// a delta of 3000.
		if (dataChunkSize < 8000) { // not at least one second long ... pad
										// with the last byte
			int delta = 8000 - dataChunkSize;

			// normalize sound data
			byte[] n = new byte[data.length + delta];
			System.arraycopy(data, 0, n, 0, data.length);

			// Padding repeats the last byte of the file, not silence, and both size fields grow by
			// delta.
			byte last = data[data.length - 1];
			for (int i = data.length; i < n.length; i++) {
				n[i] = last;
			}

			// normalize Chunk Size
			writeInt(n, 4, fileSize + delta);

			// normalize sub Chunk Size
			writeInt(n, dataChunk + 4, dataChunkSize + delta);

			return n;
		} else {
			return data;
		}
	}

	/*
	 * Helper to get 32bit integer from a byte array
	 */
	static int readInt(byte[] data, int i) {
		// Each byte is masked with 0xFF before shifting so sign extension does not set the high
		// bits; bytes are little-endian.
		int a = data[i] & 0xFF;
		int b = (data[i + 1] & 0xFF) << 8;
		int c = (data[i + 2] & 0xFF) << 16;
		int d = (data[i + 3] & 0xFF) << 24;
		return a | b | c | d;
	}

	/*
	 * Helper to get a 16 bit integer from a byte array
	 */
	static int readShort(byte[] data, int i) {
		return (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
	}

	/*
	 * Helper method to write a 32 bit integer into a byte array
	 */
	private static void writeInt(byte[] data, int i, int val) {
		data[i] = (byte) val;
		data[i + 1] = (byte) (val >> 8);
		data[i + 2] = (byte) (val >> 16);
		data[i + 3] = (byte) (val >> 24);
	}

	/*
	 * loads player sound data in a given index
	 */
	private void loadPlayer(int index, boolean prefetch) {
		try {
			if (players[index] != null) {
				players[index].close();

				// After close, a prefetching load waits for state 0 before dropping the old
				// player.
				if (prefetch)
					waitForState(index, 0);

				players[index] = null;
			}
			if (soundData[index] != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						soundData[index]);
				// Format 0 is MIDI and format 1 is WAV; any other value leaves the player null.
				switch (formats[index]) {
				case 0:
					players[index] = Manager.createPlayer(bais, "audio/midi");
					break;
				case 1:
					players[index] = Manager.createPlayer(bais, "audio/x-wav");
					break;
				}
				if (players[index] != null) {
					players[index].realize();
					players[index].prefetch();

					if (prefetch)
						waitForState(index, Player.PREFETCHED);

					players[index].addPlayerListener(this);
				}
				bais.close();
			}
		} catch (Throwable e) {
		}
	}

	/*
	 * Plays a sound with a given loop count and volume
	 */
	public final void play(int index, int loopCount, int volume) {
		if (players[index] == null) {
			loadPlayer(index, true);
		}
		if (players[index] != null) {
			try {
				stopPlayer(index);
				startPlayer(index, loopCount, volume);
			} catch (Exception e) {
				// On a start failure the player is rebuilt once and started again; if that also
				// fails it is closed, unless the rebuild left no player.
				try {
					loadPlayer(index, true);
					startPlayer(index, loopCount, volume);
				} catch (Exception ee) {
					if (players[index] != null)
						players[index].close();
				}
			}
		}
	}

	/*
	 * stops sound in a given slot
	 */
	private void stopPlayer(int index) {
		if (players[index] != null && players[index].getState() == Player.STARTED) {
			try {
				players[index].stop();
			} catch (Exception e) {
				players[index].close();
			}
		}
	}

	/*
	 * Checks if a player is trying to be active
	 */
	public final boolean isActive(int index) {

		if (players[index] != null) {
			// safety check for short single-play samples whose end was never
			// reported
			if (states[index] == 2 && loopCounts[index] == 1
					&& durations[index] > 0 && durations[index] < 1000) {

				// The first check while STARTED stamps the start time; a later check past start
				// plus duration frees the slot.
				if (startTimes[index] == 0 && players[index].getState() == Player.STARTED) {
					startTimes[index] = System.currentTimeMillis();
				} else if (startTimes[index] + durations[index] < System
						.currentTimeMillis()) { // should be terminated ...
					unmapChannel(index);
					startTimes[index] = 0;
				}
			}

			// State 0 means idle, 1 means start requested, and 2 means the start was reported.
			if (states[index] != 0) {
				return true;
			}
		}

		return false;
	}

	/*
	 * notifies if a player gets in a new state, Player Listener override
	 */
	public final void playerUpdate(Player player, String state, Object data) {
		try {
			for (int i = 0; i < capacity; i++) {
				if (players[i] == player) {
					// Strings are compared by reference; the listener receives the PlayerListener
					// constants themselves.
					if (state == PlayerListener.STARTED
							&& states[i] == 1) {
						states[i] = 2;
					} else if (state == PlayerListener.END_OF_MEDIA
							&& states[i] == 2) {
						// A loop count of 0 means endless play, so the count is decremented only
						// when it is above 0.
						if (loopCounts[i] > 0) {
							if (--loopCounts[i] == 0) {
								unmapChannel(i);
								player.setMediaTime(0);
							}
						}
					} else if (state == PlayerListener.STOPPED) {
						// For STOPPED events, data holds the media time as a Long.
						long timestamp = ((Long) data).longValue();
						if (timestamp == 0) {
							// time stamp of zero means a player is no longer
							// playable
							player.close();
						} else {
							unmapChannel(i);
							player.setMediaTime(0);
						}
					} else if (state == PlayerListener.CLOSED) {
						unmapChannel(i);
					}
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Cancels the player and sets it free
	 */
	private void unmapChannel(int index) {
		states[index] = 0;
		// Every channel that points at this sound is cleared, not only the first.
		for (int i = 0; i < channelCount; i++) {
			if (channelSlots[i] == index) {
				channelSlots[i] = -1;
			}
		}
	}

	/*
	 * starts a player with a given loop count and volume
	 */
	private void startPlayer(int index, int loopCount, int volume) throws MediaException {
		// The state is set to 1 before start so the STARTED event can move it to 2.
		states[index] = 1;
		loopCounts[index] = (byte) loopCount;
		VolumeControl volumeControl = (VolumeControl) players[index]
				.getControl("VolumeControl");
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
		// A loop count of 0 or less becomes -1, which plays endlessly.
		players[index].setLoopCount((loopCount > 0) ? loopCount : -1);
		players[index].setMediaTime(0);
		players[index].start();
	}

	/*
	 * Waits until the player gets in a given state
	 */
	private void waitForState(int id, int destState) {
		try {
			// Polls at most 100 times, 5 ms apart, so a wait gives up after about half a second.
			for (int i = 0; i < 100; i++) {
				if (players[id].getState() == destState)
					break;
				Thread.sleep(5);
			}
		} catch (Throwable e) {

		}
	}

	/*
	 * Initializes the channels array
	 */
	private void initChannels(int channelCount) {
		this.channelCount = channelCount;
		channelSlots = new int[this.channelCount];
		for (int i = 0; i < this.channelCount; i++) {
			// -1 marks a channel with no sound mapped.
			channelSlots[i] = -1;
		}
	}

	/*
	 * returns true if the sound mapped to a channel is active
	 */
	public final boolean isChannelActive(int channelIndex) {
		if (channelSlots[channelIndex] != -1
				&& isActive(channelSlots[channelIndex])) {
			return true;
		}
		return false;
	}

	/*
	 * gets the channel player, null if none is found
	 */
	public final Player getChannelPlayer(int channelIndex) {
		if (channelSlots[channelIndex] != -1) {
			return players[channelSlots[channelIndex]];
		}
		return null;
	}

	/*
	 * stops a given channel
	 */
	public final void stopChannel(int channelIndex) {
		if (isChannelActive(channelIndex)) {
			stopPlayer(channelSlots[channelIndex]);
		}
	}
}
