/**
 * Sound playback calls, mostly addressed by an integer channel.
 */
public interface EventSink
{
	public boolean isPlaying();
	public void setLooping(boolean i);
	public void playRange(int a, int b, int c, int d);
	public void stopChannel(int a);
	public void playChannel(int a, int b);
	public void resumeChannel(int a);
	public void setChannelVolume(int a, int b);
	public boolean isChannelPlaying(int a);
	public void setEnabled(boolean enabled);
	public boolean isEnabled();
	public boolean isLoaded(int slot);
	public void load(int slot, int resId, int loops, int priority);
	public void unload(int slot);
}
