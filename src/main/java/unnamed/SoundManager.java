/*
 * Plays background music and sound effects through the javax.microedition.media API. Music comes
 * either from byte arrays (bgmPrimary first, then bgmFallback) started by updateBgm, or from
 * numbered resources started by playBgm. Effects use ten slots, each able to hold loaded data and
 * a reusable Player. Each play request stops or closes the previous player and builds a new one
 * from a resource path or from raw bytes, trying MIME types chosen from the file header.
 * bgmLockUntil holds off updateBgm for a few seconds after an explicit track or effect, and the
 * volume is kept on a 0 to 5 scale.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements Tables {
	public static int maxVolume;
	public static byte[] bgmFallback;
	public static byte[] bgmPrimary;
	public static long bgmLockUntil;
	private static Object currentBgmData;
	public static Object[] bgmCache;
	public static Object[] sfxCache;
	private static AudioPlayer audioHelper;
	static Player bgmPlayer;
	static Player sfxPlayer;
	static Player[] sfxPlayers;
	static byte[][] sfxData;
	static int[] sfxIds;
	static int volume;

	static {
		SoundManager.maxVolume = 10;
		SoundManager.bgmCache = new Object[18];
		SoundManager.sfxCache = new Object[10];
		// initPlayers must run here so that the slot arrays exist before any slot method is
		// called.
		initPlayers();
	}

	public static final void updateBgm() {
		if (!GameLoop.soundOn) {
			return;
		}
		if (SoundManager.bgmPrimary == null && SoundManager.bgmFallback == null) {
			return;
		}
		// Compares by reference, not contents: the array already playing is not restarted.
		if (SoundManager.bgmPrimary != null && SoundManager.bgmPrimary == SoundManager.currentBgmData) {
			return;
		}
		if (SoundManager.bgmPrimary == null && SoundManager.bgmFallback != null
				&& SoundManager.bgmFallback == SoundManager.currentBgmData) {
			return;
		}
		// While the lock time is in the future the music is not started. For example, playSfx at
		// time T blocks updateBgm until T + 3000 ms.
		if (SoundManager.bgmLockUntil != 0L && SoundManager.bgmLockUntil > System.currentTimeMillis()) {
			return;
		}
		if (SoundManager.bgmPrimary != null) {
			playBgmData(SoundManager.bgmPrimary, true);
			SoundManager.bgmLockUntil = 0L;
		} else if (SoundManager.bgmFallback != null) {
			playBgmData(SoundManager.bgmFallback, true);
			SoundManager.bgmLockUntil = 0L;
		}
	}

	public static final void stopBgm() {
		stopBgmPlayer();
		// Clearing currentBgmData means the next updateBgm finds no match and starts the array
		// music again.
		currentBgmData = null;
	}

	public static final void clearBgmIfCurrent() {
		if (currentBgmData == null) {
			return;
		}
		// Decides only by currentBgmData, which playBgm does not change.
		if (SoundManager.bgmFallback == currentBgmData || SoundManager.bgmPrimary == currentBgmData) {
			stopBgm();
		}
	}

	public static final void clearBgmData() {
		clearBgmIfCurrent();
		bgmFallback = null;
		bgmPrimary = null;
	}

	public static final void playBgm(byte id, boolean loop) {
		playBgmId(id, loop);
		// Blocks updateBgm for 3 seconds after a looping track, and for 13 seconds after a track
		// that plays once.
		SoundManager.bgmLockUntil = System.currentTimeMillis() + 3000L;
		if (!loop) {
			SoundManager.bgmLockUntil += 10000L;
		}
	}

	public static final void playSfx(byte id) {
		// Effects depend on GameLoop.vibrateOn, not soundOn, and each one also blocks updateBgm
		// for 3 seconds.
		if (GameLoop.vibrateOn) {
			playSfxIndex(id);
			SoundManager.bgmLockUntil = System.currentTimeMillis() + 3000L;
		}
	}

	public static final void playBgmData(final byte[] data, final boolean loop) {
		if (data == null) {
			return;
		}
		currentBgmData = data;
		playBgmBytes(data, loop);
	}

	public static final void setVolume(final int level) {
		int clamped = level;
		if (clamped < 0) {
			clamped = 0;
		} else if (clamped > SoundManager.maxVolume) {
			clamped = SoundManager.maxVolume;
		}
		// Maps 0..maxVolume onto 0..5. With maxVolume 10, level 7 gives 35 / 10 = 3.
		applyVolumeLevel(5 * clamped / SoundManager.maxVolume);
	}

	public static final void mapSfx(final int slot, final int sfxId) {
		mapSfxSlot(slot, sfxId);
		// Caches whatever the slot loaded, which is null if loading failed.
		SoundManager.sfxCache[slot] = getSfxData(slot);
	}

	public static final void uncacheSfx(final int slot) {
		if (SoundManager.sfxCache[slot] != null) {
			SoundManager.sfxCache[slot] = null;
		}
	}

	public static final void cacheBgm(final byte id) {
		if (SoundManager.bgmCache[id] != null) {
			return;
		}
		// Loads each id only once. The id indexes an 18-entry array.
		SoundManager.bgmCache[id] = loadBgm(id);
	}

	public static final void uncacheBgm(final byte id) {
		if (SoundManager.bgmCache[id] != null) {
			SoundManager.bgmCache[id] = null;
		}
	}

	public static void loadVolume() {
		try {
			SoundManager.maxVolume = AudioPlayer.getMaxVolume();
		} catch (Exception e) {
			SoundManager.maxVolume = 10;
		}
		// Values above 10, or of 1 and below, fall back to 10. GameLoop.volume starts at the
		// midpoint, so 10 gives 5.
		if (SoundManager.maxVolume > 10 || SoundManager.maxVolume <= 1) {
			SoundManager.maxVolume = 10;
		}
		GameLoop.volume = (byte) ((SoundManager.maxVolume + 1) / 2);
		audioHelper = new AudioPlayer();
	}

	static void initPlayers() {
		SoundManager.volume = 5;
		sfxIds = new int[10];
		sfxPlayers = new Player[10];
		sfxData = new byte[10][];
		for (int i = 0; i < sfxIds.length; ++i) {
			// -1 marks a slot with no mapped id, and playSfxIndex then uses the slot number itself
			// as the id.
			sfxIds[i] = -1;
		}
	}

	static void applyVolumeLevel(final int level) {
		int clamped = level;
		if (clamped < 0) {
			clamped = 0;
		} else if (clamped > 5) {
			clamped = 5;
		}
		SoundManager.volume = clamped;
		applyVolume(bgmPlayer);
		applyVolume(sfxPlayer);
		// Applies to the music player, the current effect player and every slot player;
		// applyVolume skips nulls.
		for (int i = 0; i < sfxPlayers.length; ++i) {
			applyVolume(sfxPlayers[i]);
		}
	}

	static void mapSfxSlot(final int slot, final int sfxId) {
		if (slot < 0 || slot >= sfxIds.length) {
			return;
		}
		sfxIds[slot] = sfxId;
		// The slot's old player is closed before the new data and player replace it.
		closePlayer(sfxPlayers[slot]);
		sfxData[slot] = loadSfx(sfxId);
		sfxPlayers[slot] = createPlayer(sfxData[slot]);
	}

	static byte[] getSfxData(final int slot) {
		if (slot >= 0 && slot < sfxData.length) {
			return sfxData[slot];
		}
		return null;
	}

	static void playBgmId(final int id, final boolean loop) {
		closePlayer(bgmPlayer);
		bgmPlayer = null;
		// A resource path is tried first. Only if that gives no usable player are the bytes loaded
		// and wrapped.
		bgmPlayer = createPlayerFromPath(bgmPath(id));
		if (bgmPlayer == null) {
			bgmPlayer = createPlayer(loadBgm(id));
		}
		// A loop count of -1 repeats forever, and 1 plays once.
		startPlayer(bgmPlayer, loop ? -1 : 1);
	}

	static void playBgmBytes(final byte[] data, final boolean loop) {
		closePlayer(bgmPlayer);
		bgmPlayer = null;
		bgmPlayer = createPlayer(data);
		startPlayer(bgmPlayer, loop ? -1 : 1);
	}

	static void playSfxBytes(final byte[] data) {
		closePlayer(sfxPlayer);
		sfxPlayer = null;
		sfxPlayer = createPlayer(data);
		startPlayer(sfxPlayer, 1);
	}

	static void playSfxIndex(final int slot) {
		Player player = null;
		int sfxId = slot;
		if (slot >= 0 && slot < sfxIds.length && sfxIds[slot] >= 0) {
			sfxId = sfxIds[slot];
		}
		if (slot >= 0 && slot < sfxPlayers.length) {
			player = sfxPlayers[slot];
			// Builds a slot player lazily from the slot's stored data and keeps it for reuse.
			if (player == null && sfxData[slot] != null) {
				player = createPlayer(sfxData[slot]);
				sfxPlayers[slot] = player;
			}
		}
		// Fallbacks in order: a player from the resource path, then a player from the bytes loaded
		// by id.
		if (player == null) {
			player = createPlayerFromPath(sfxPath(sfxId));
		}
		if (player == null) {
			player = createPlayer(loadSfx(sfxId));
		}
		// Only one effect sounds at a time. The previous one is stopped, and closed only when no
		// slot holds it, because slot players are reused.
		if (sfxPlayer != null && sfxPlayer != player) {
			stopPlayer(sfxPlayer);
			int held = 0;
			while (held < sfxPlayers.length && sfxPlayers[held] != sfxPlayer) held++;
			if (held == sfxPlayers.length) closePlayer(sfxPlayer);
		}
		sfxPlayer = player;
		startPlayer(sfxPlayer, 1);
	}

	static void stopBgmPlayer() {
		closePlayer(bgmPlayer);
		bgmPlayer = null;
	}

	static byte[] loadBgm(final int id) {
		byte[] data = loadExt(id, ".mid");
		if (data == null) {
			data = loadExt(id, ".midi");
		}
		return data;
	}

	private static String bgmPath(final int id) {
		final String name = fileName(id);
		// For id 3 the candidates are snd/03.mid, then snd/03.midi.
		final String mid = "snd/" + name + ".mid";
		if (resourceExists(mid)) {
			return mid;
		}
		final String fallback = "snd/" + name + ".midi";
		if (resourceExists(fallback)) {
			return fallback;
		}
		return null;
	}

	private static String sfxPath(final int id) {
		final String name = fileName(id);
		final String wav = "snd/" + name + ".wav";
		if (resourceExists(wav)) {
			return wav;
		}
		final String mid = "snd/" + name + ".mid";
		if (resourceExists(mid)) {
			return mid;
		}
		return null;
	}

	static byte[] loadSfx(final int id) {
		byte[] data = loadExt(id, ".wav");
		if (data == null) {
			data = loadExt(id, ".mid");
		}
		return data;
	}

	private static byte[] loadExt(final int id, final String ext) {
		try {
			return GameAssets.readResource("/snd/" + fileName(id) + ext);
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean resourceExists(final String path) {
		try {
			// Existence is tested by reading the resource, and any error counts as absent.
			return GameAssets.readResource("/" + path) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	// single-digit ids are zero-padded to two characters
	private static String fileName(final int id) {
		if (id >= 0 && id < 10) {
			return "0" + id;
		}
		return String.valueOf(id);
	}

	/**
	 * Tries each candidate type in turn and returns the first player with a nonzero duration. If
	 * none qualifies, it returns the first player created and closes the others.
	 */
	private static Player createPlayer(final byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		Player firstPlayer = null;
		// The header picks which MIME types are tried and in what order.
		final String[] types = mimeTypes(data);
		for (int i = 0; i < types.length; ++i) {
			final Player player = createTypedPlayer(data, types[i]);
			if (player == null) {
				continue;
			}
			if (firstPlayer == null) {
				firstPlayer = player;
			}
			if (isUsable(player)) {
				if (firstPlayer != player) {
					// The first player is kept open as the fallback until a usable one appears,
					// and only then is it closed.
					closePlayer(firstPlayer);
				}
				return player;
			}
			if (firstPlayer != player) {
				closePlayer(player);
			}
		}
		return firstPlayer;
	}

	private static Player createTypedPlayer(final byte[] data, final String type) {
		try {
			final Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			// Realizing and prefetching here means a failing format shows up as an exception,
			// which yields null so the caller can try the next type.
			player.realize();
			player.prefetch();
			return player;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Player createPlayerFromPath(final String path) {
		if (path == null) {
			return null;
		}
		try {
			final Player player = Manager.createPlayer(path);
			player.realize();
			player.prefetch();
			if (isUsable(player)) {
				return player;
			}
			closePlayer(player);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void startPlayer(final Player player, final int loops) {
		if (player == null) {
			return;
		}
		// Stopping before rewinding makes a player that is still running restart from time 0.
		stopPlayer(player);
		try {
			player.setLoopCount(loops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			player.setMediaTime(0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		applyVolume(player);
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void closePlayer(final Player player) {
		if (player == null) {
			return;
		}
		stopPlayer(player);
		try {
			player.close();
		} catch (Exception e) {
		}
	}

	private static void stopPlayer(final Player player) {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	private static void applyVolume(final Player player) {
		if (player == null) {
			return;
		}
		try {
			final VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (control != null) {
				// The 0 to 5 volume maps to 0 to 100 in steps of 20, so 3 gives 60.
				control.setLevel(100 * volume / 5);
			}
		} catch (Exception e) {
		}
	}

	// a player with zero duration is treated as unable to play the data
	private static boolean isUsable(final Player player) {
		try {
			return player.getDuration() != 0L;
		} catch (Exception e) {
			// A player whose duration cannot be read is accepted.
			return true;
		}
	}

	private static String[] mimeTypes(final byte[] data) {
		if (data.length >= 4) {
			// "MThd": standard MIDI file header
			if (data[0] == 77 && data[1] == 84 && data[2] == 104 && data[3] == 100) {
				return new String[] { "audio/midi", "audio/x-midi", "audio/mid", "" };
			}
			// "RIFF": WAV file header
			if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
				return new String[] { "audio/wav", "audio/x-wav", "" };
			}
		}
		// For an unknown header, the empty type is tried first, then MIDI, then WAV.
		return new String[] { "", "audio/midi", "audio/wav" };
	}
}
