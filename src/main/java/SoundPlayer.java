/*
 * Plays MIDI sounds by index, with one Player per name in fileNames and only one playing at a
 * time; loops marks which indices repeat. play stops the current player before starting another.
 * The listener releases a non-looping sound when it reaches its end.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{

	public static final String[] fileNames;
	public static final boolean[] loops;
	public Player[] players;
	public Player current;
	public boolean looping;

	public final void loadPlayers(int i, int j)
	{
		// Creates players for indices from i up to but not including j. Null names are skipped,
		// and a failed load is only logged, leaving that slot null.
		if(players == null)
			players = new Player[fileNames.length];
		for(int k = i; k < j; k++)
			if(fileNames[k] != null)
				try
				{
					players[k] = Manager.createPlayer(getClass().getResourceAsStream("/" + fileNames[k] + ".mid"), "audio/midi");
					players[k].addPlayerListener(this);
					// A loop count of -1 repeats without end.
					if(loops[k])
						players[k].setLoopCount(-1);
				}
				catch(Exception exception)
				{
					System.out.println("create player " + k + " : " + exception);
				}

	}

	public final synchronized void play(int i)
	{
		if(i < 0 || i >= fileNames.length)
			return;
		stop();
		try
		{
			// For an index whose player was never created, the calls below throw, and the
			// exception is only logged.
			current = players[i];
			looping = loops[i];
			current.prefetch();
			current.start();
		}
		catch(Exception exception)
		{
			System.out.println("playSound " + i + " :" + exception);
		}
	}

	public final void stop()
	{
		try
		{
			if(current != null)
			{
				current.stop();
				current.deallocate();
				current = null;
			}
			looping = false;
		}
		catch(Exception exception) { }
	}

	public final void playerUpdate(Player player, String s, Object obj)
	{
		if(!s.equals(STOPPED) && !s.equals(CLOSED))
			if(s.equals(END_OF_MEDIA) && !looping && current != null)
			{
				try
				{
					current.stop();
					current.deallocate();
				}
				catch(Exception exception) { }
			}
	}

	static 
	{
		fileNames = new String[] {
			"b", null, "l1", "l2", "l3", "l4", "l5", "lo", "s", "wi"
		};
		loops = new boolean[] {
			true, true, true, true, true, true, true, false, true, false
		};
		// Unused table, one entry per sound
		long[] durations = { 110000L, 121000L, 88000L, 128000L, 112000L, 103000L, 128000L, 0L, 47000L, 0L };
	}
}
