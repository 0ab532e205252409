package app.oblaro;

/**
 * Playback controls for one audio source; volume is an int.
 */
public interface AudioPlayer {

	public void play();

	public void setVolume(int volume);

	public void setLooping(boolean looping);

	public void pause();

	public boolean isPlaying();

	public void release();

	/** Stops whatever is playing and keeps the player usable. */
	public void reset();

}
