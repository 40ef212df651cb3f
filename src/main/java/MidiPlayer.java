import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound bank. Each slot holds a Player made from a sound resource (the entry's flag byte 1
 * marks a WAV, anything else a MIDI file), set to play a number of times. A channel plays one
 * slot at a time: a new sound replaces the one playing unless that one has a higher priority.
 * While the bank is switched off nothing plays. A slot the device cannot play stays silent.
 */
public class MidiPlayer implements EventSink {

	private static final int CHANNELS = 4;

	private final Player[] players;

	private final int[] loops, priorities;

	/**
	 * The slot each channel last started, -1 for none.
	 */
	final int[] channelSlots = { -1, -1, -1, -1 };

	private final int[] volumes = { 100, 100, 100, 100 };

	private boolean enabled;

	private boolean looping;

	/**
	 * The game loads its sounds through ImageLoader; slotCount is how many slots there are.
	 */
	public MidiPlayer(Game game, int slotCount) {
		players = new Player[slotCount];
		loops = new int[slotCount];
		priorities = new int[slotCount];
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			for (int channel = 0; channel < CHANNELS; ++channel) {
				stopChannel(channel);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLoaded(int slot) {
		return players[slot] != null;
	}

	public void load(int slot, int resId, int loops, int priority) {
		unload(slot);
		this.loops[slot] = loops;
		priorities[slot] = priority;
		try {
			String type = ImageLoader.getByte(resId) == 1 ? "audio/x-wav" : "audio/midi";
			Player player = Manager.createPlayer(ImageLoader.openStream(resId), type);
			player.realize();
			player.prefetch();
			players[slot] = player;
		} catch (Exception e) {
			// no player for this sound on this device
		}
	}

	/**
	 * -1 unloads every slot.
	 */
	public void unload(int slot) {
		if (slot < 0) {
			for (int i = 0; i < players.length; ++i) {
				unload(i);
			}
			return;
		}

		for (int channel = 0; channel < CHANNELS; ++channel) {
			if (channelSlots[channel] == slot) {
				stopChannel(channel);
				channelSlots[channel] = -1;
			}
		}
		if (players[slot] != null) {
			players[slot].close();
			players[slot] = null;
		}
	}

	public void playChannel(int channel, int slot) {
		playRange(channel, slot, 0, looping ? -1 : loops[slot]);
	}

	/**
	 * Plays the slot on the channel from time milliseconds into the sound, count times (-1 until
	 * stopped).
	 */
	public void playRange(int channel, int slot, int time, int count) {
		if (!enabled || players[slot] == null) {
			return;
		}
		int playing = channelSlots[channel];
		if (playing >= 0 && isChannelPlaying(channel) && priorities[playing] > priorities[slot]) {
			return;
		}

		stopChannel(channel);
		channelSlots[channel] = slot;
		Player player = players[slot];
		try {
			player.setMediaTime(time * 1000L);
			player.setLoopCount(count);
			setVolume(player, volumes[channel]);
			player.start();
		} catch (MediaException e) {
		} catch (RuntimeException e) {
			// a device without audio output
		}
	}

	public void stopChannel(int channel) {
		Player player = playerOf(channel);
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
	}

	public void resumeChannel(int channel) {
		Player player = playerOf(channel);
		if (enabled && player != null) {
			try {
				player.start();
			} catch (MediaException e) {
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Volume in percent for what the channel plays.
	 */
	public void setChannelVolume(int channel, int volume) {
		volumes[channel] = volume;
		Player player = playerOf(channel);
		if (player != null) {
			setVolume(player, volume);
		}
	}

	public boolean isChannelPlaying(int channel) {
		Player player = playerOf(channel);
		return player != null && player.getState() == Player.STARTED;
	}

	public boolean isPlaying() {
		for (int channel = 0; channel < CHANNELS; ++channel) {
			if (isChannelPlaying(channel)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When set, sounds started from then on repeat until stopped.
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	private Player playerOf(int channel) {
		int slot = channelSlots[channel];
		return slot >= 0 ? players[slot] : null;
	}

	private static void setVolume(Player player, int volume) {
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}

}
