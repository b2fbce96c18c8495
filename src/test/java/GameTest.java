import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, frame loop, suspend and resume, keys and soft-key commands through TBIMidlet running in
 * the emulator, driven as the handset drives it.
 */
public class GameTest
{

	@BeforeClass
	public static void start() throws Exception
	{
		Handset.start("--rms", "memory");
	}

	private static int gameThreads()
	{
		int n = 0;
		for(StackTraceElement trace[] : Thread.getAllStackTraces().values())
			for(StackTraceElement e : trace)
				if(e.getClassName().equals("GameMidlet") && e.getMethodName().equals("run"))
					n++;
		return n;
	}

	@Test
	public void startsOnceAndRunsFrames() throws Exception
	{
		GameCanvas canvas = GameCanvas.instance;
		GameMidlet.instance.startApp();
		GameCanvas.instance.showNotify();
		Handset.frames(3);
		assertSame(canvas, GameCanvas.instance);
		assertSame(canvas, GameMidlet.display.getCurrent());
		assertEquals(1, gameThreads());
		assertTrue(GameMidlet.frameTime >= 75 && GameMidlet.frameTime <= 100);
	}

	@Test
	public void suspendsAndResumesOnTheGameThread() throws Exception
	{
		GameMidlet.instance.pauseApp();
		assertTrue(TBIMidlet.suspended && TBIMidlet.inputLocked);
		GameMidlet.instance.startApp();
		// The resume waits for the game thread.
		assertTrue(TBIMidlet.suspended);
		Handset.waitFor(() -> !TBIMidlet.suspended && !TBIMidlet.inputLocked);
		Handset.frames(1);

		GameCanvas.instance.hideNotify();
		assertTrue(TBIMidlet.suspended);
		GameCanvas.instance.showNotify();
		Handset.waitFor(() -> !TBIMidlet.suspended);

		// Event 5 suspends and resumes on the game thread, and the resume clears held keys.
		Handset.frames(1);
		GameCanvas.instance.keyPressed('2');
		Handset.frames(2);
		assertEquals(8, GameCanvas.keysHeld);
		GameMidlet.onEvent(5);
		Handset.frames(2);
		assertEquals(0, GameCanvas.keysHeld);
		assertFalse(TBIMidlet.suspended);
	}

	@Test
	public void eventRules() throws Exception
	{
		// While running, events 2 and 3 change nothing; hideNotify sends nothing while paused.
		GameMidlet.onEvent(2);
		GameMidlet.onEvent(3);
		GameCanvas.paused = true;
		GameCanvas.instance.hideNotify();
		GameCanvas.paused = false;
		assertFalse(TBIMidlet.suspended);
		// While suspended, event 5 and a second pause change nothing.
		GameMidlet.instance.pauseApp();
		GameMidlet.onEvent(5);
		GameMidlet.onEvent(1);
		Thread.sleep(700);
		assertTrue(TBIMidlet.suspended);
		GameCanvas.instance.showNotify();
		Handset.waitFor(() -> !TBIMidlet.suspended);
	}

	@Test
	public void keysGiveMasksOnTheNextFrame() throws Exception
	{
		Handset.frames(1);
		GameCanvas.instance.keyPressed('6');
		Handset.frames(1);
		assertEquals(128, GameCanvas.keysPressed);
		assertEquals(128, GameCanvas.keysHeld);
		GameCanvas.instance.keyRepeated('6');
		Handset.frames(1);
		assertEquals(0, GameCanvas.keysPressed);
		assertEquals(128, GameCanvas.keysHeld);
		GameCanvas.instance.keyReleased('6');
		Handset.frames(1);
		assertEquals(128, GameCanvas.keysReleased);
		// The held bit goes the frame after its release is latched.
		Handset.frames(1);
		assertEquals(0, GameCanvas.keysHeld);

		// While suspended keys are ignored, a soft key too, but '*' is noted.
		GameMidlet.instance.pauseApp();
		GameCanvas.instance.keyRepeated('6');
		assertFalse(GameCanvas.anyKeyPressed);
		GameCanvas.instance.keyPressed(-22);
		GameCanvas.instance.keyPressed('*');
		assertTrue(GameCanvas.anyKeyPressed);
		GameMidlet.instance.startApp();
		Handset.waitFor(() -> !TBIMidlet.suspended);
		Handset.frames(2);
		assertFalse(GameMidlet.finished);
	}

	@Test
	public void keyMapping() throws Exception
	{
		GameCanvas c = GameCanvas.instance;
		int keys[][] = {
			{ '0', 2 }, { '1', 4 }, { '2', 8 }, { '3', 16 }, { '4', 32 }, { '5', 64 }, { '6', 128 },
			{ '7', 256 }, { '8', 512 }, { '9', 1024 }, { '#', 2048 }, { '*', 4096 }, { -10, 0 },
			{ c.getKeyCode(Canvas.UP), 0x8000 }, { c.getKeyCode(Canvas.LEFT), 8192 },
			{ c.getKeyCode(Canvas.RIGHT), 16384 }, { c.getKeyCode(Canvas.DOWN), 0x10000 },
			{ c.getKeyCode(Canvas.FIRE), 0x20000 }
		};
		for(int key[] : keys)
		{
			Handset.frames(1);
			c.keyPressed(key[0]);
			c.keyReleased(key[0]);
			Handset.frames(1);
			assertEquals("key " + key[0], key[1], GameCanvas.keysPressed);
		}
	}

	private static boolean soundOn() throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("soundOn");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test
	public void leftSoftKeyHandsSoundToUpdateForOneFrame() throws Exception
	{
		assertEquals(0, GameCanvas.getPending(0));
		assertEquals(1, GameCanvas.getPending(1));
		boolean on = soundOn();
		Handset.frames(1);
		GameCanvas.instance.keyPressed(-21);
		GameCanvas.instance.keyReleased(-21);
		Handset.frames(1);
		assertEquals(0, GameCanvas.current);
		assertEquals(!on, soundOn());
		Handset.frames(1);
		assertEquals(-1, GameCanvas.current);
		assertEquals(!on, soundOn());
	}

	@Test
	public void pendingRules() throws Exception
	{
		// Codes 1 and 2 go left, 0 right, others nowhere; a soft key with no entry selects nothing.
		GameCanvas.setScript(new byte[] { 7, 2 });
		GameCanvas.queuePending(0);
		GameCanvas.queuePending(1);
		assertEquals(1, GameCanvas.getPending(0));
		assertEquals(-1, GameCanvas.getPending(1));
		Handset.frames(1);
		GameCanvas.instance.keyPressed(-22);
		GameCanvas.instance.keyReleased(-22);
		Handset.frames(1);
		assertEquals(-1, GameCanvas.current);
		assertFalse(GameMidlet.finished);
		// Code 21 is the left soft key too.
		GameCanvas.setScript(new byte[] { 1, 0 });
		GameCanvas.queuePending(0);
		GameCanvas.queuePending(1);
		GameCanvas.instance.keyPressed(21);
		GameCanvas.instance.keyReleased(21);
		Handset.frames(1);
		assertEquals(0, GameCanvas.current);
	}
}
