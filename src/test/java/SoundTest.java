/*
 * Tests Engine's shared SoundPool: padding and checking WAV data, tracking channels from player
 * events, and dropping a sound whose player cannot start. wav builds a 44-byte PCM header with the
 * given channel count. The tests send player events by calling playerUpdate directly rather than
 * waiting for real playback.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The Engine's sounds through SoundPool.
 */
public class SoundTest {

	static byte[] wav(int channels, int dataBytes, byte last) {
		byte[] w = new byte[44 + dataBytes];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int t = 0; t < 4; t++) {
			for (int i = 0; i < 4; i++) {
				w[at[t] + i] = (byte) tags[t].charAt(i);
			}
		}
		// These are little-endian 32-bit fields: RIFF size 36 plus data, fmt size 16, 8000 samples
		// per second, a byte rate of 8000 times the channel count, and the data size.
		int[][] fields = { { 4, 36 + dataBytes }, { 16, 16 }, { 24, 8000 }, { 28, 8000 * channels }, { 40, dataBytes } };
		for (int f = 0; f < fields.length; f++) {
			for (int i = 0; i < 4; i++) {
				w[fields[f][0] + i] = (byte) (fields[f][1] >> (8 * i));
			}
		}
		// Format 1 is PCM. The block size is set equal to the channel count, at 8 bits per sample.
		w[20] = 1;
		w[22] = (byte) channels;
		w[32] = (byte) channels;
		w[34] = 8;
		w[w.length - 1] = last;
		return w;
	}

	@Test
	public void normalizeWavPadsAShortSoundWithItsLastByteAndRefusesStereo() throws Exception {
		SoundPool pool = GameHost.engine().sounds;
		byte[] padded = pool.normalizeWav(wav(1, 5000, (byte) 0x42));
		// 5000 mono bytes are padded to 8000, one second at 8000 bytes per second. The RIFF and
		// data sizes are rewritten to match.
		assertEquals(44 + 8000, padded.length);
		assertEquals(36 + 8000, SoundPool.readInt(padded, 4));
		assertEquals(8000, SoundPool.readInt(padded, 40));
		// The check starts at the original last byte, 44 + 4999, so every byte from there on must
		// be 0x42.
		for (int i = 44 + 4999; i < padded.length; i++) {
			assertEquals(0x42, padded[i]);
		}
		try {
			pool.normalizeWav(wav(2, 5000, (byte) 0));
			fail("stereo taken");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aPlayedSoundIsActiveUntilItsPlayerReportsTheEnd() throws Exception {
		Engine e = GameHost.engine();
		SoundPool pool = e.sounds;
		e.playSound(1, Engine.SOUND_HIT, 1);
		Player player = pool.getChannelPlayer(1);
		// The STARTED event puts the sound in channel 1's slot; END_OF_MEDIA then frees the slot
		// to -1.
		pool.playerUpdate(player, PlayerListener.STARTED, null);
		assertEquals(Engine.SOUND_HIT, pool.channelSlots[1]);
		assertTrue(pool.isChannelActive(1));
		pool.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
		assertEquals(-1, pool.channelSlots[1]);
		assertFalse(pool.isActive(Engine.SOUND_HIT));
	}

	@Test
	public void aSoundThatFailsToStartAndToRebuildIsDroppedQuietly() throws Exception {
		SoundPool pool = GameHost.engine().sounds;
		// A player whose start fails, as a device's can; its sound data is gone, so no rebuild.
		Player failing = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					// The proxy throws on start and returns 0 for long and int methods, null for
					// all others.
					if (method.getName().equals("start")) {
						throw new MediaException();
					}
					Class<?> type = method.getReturnType();
					return type == long.class ? (Object) Long.valueOf(0) : type == int.class ? (Object) Integer.valueOf(0) : null;
				});
		Field players = SoundPool.class.getDeclaredField("players");
		players.setAccessible(true);
		((Player[]) players.get(pool))[Engine.SOUND_HIT] = failing;
		byte[] data = pool.soundData[Engine.SOUND_HIT];
		// Removing the sound data leaves nothing to rebuild the player from. The finally block
		// restores it so later tests still have the sound.
		pool.soundData[Engine.SOUND_HIT] = null;
		try {
			pool.play(Engine.SOUND_HIT, 1, 100);
		} finally {
			pool.soundData[Engine.SOUND_HIT] = data;
		}
		// play returned without throwing, and the sound is not left active.
		assertFalse(pool.isActive(Engine.SOUND_HIT));
	}
}
