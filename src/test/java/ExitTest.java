/*
 * Pressing the right soft key, bound to TBIMidlet's Exit command, should end the MIDlet: the
 * display goes, finished is set, the emulator moves on.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{

	@Test
	public void rightSoftKeyEndsTheMidlet() throws Exception
	{
		Handset.start("--rms", "memory");
		// Right soft key; an update seeing current 1 saves settings and finishes.
		GameCanvas.instance.keyPressed(-22);
		Handset.waitFor(() -> GameMidlet.display == null);
		assertTrue(GameMidlet.finished);
		// notifyDestroyed hands the emulator back to its launcher.
		Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
	}
}
