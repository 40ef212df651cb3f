/**
 * Declares what a playback backend provides: resources loaded into numbered slots, slots played on
 * channels, per-channel stop, resume and volume, plus global looping and enable switches.
 */
public interface EventSink
{
	public boolean isPlaying();
	public void setLooping(boolean looping);
	public void playRange(int channel, int slot, int time, int count);
	public void stopChannel(int channel);
	public void playChannel(int channel, int slot);
	public void resumeChannel(int channel);
	public void setChannelVolume(int channel, int volume);
	public boolean isChannelPlaying(int channel);
	public void setEnabled(boolean enabled);
	public boolean isEnabled();
	public boolean isLoaded(int slot);
	public void load(int slot, int resId, int loops, int priority);
	public void unload(int slot);
}
