/*
 * Runs the game from one worker thread, started on the first startApp. A state field goes from 0
 * (initialize) to 1 (running frames) to 2 (suspended, polled every 500 ms), and to 3 once finished
 * ends the loop. Lifecycle and canvas visibility events come in through onEvent, which either acts
 * at once or sets pending flags the thread handles at the top of a frame. Each running frame
 * latches keys, commits the chosen command, calls update, paints synchronously and calls
 * afterFrame, all supplied by a subclass.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet
	implements Runnable
{

	public static GameMidlet instance;
	private static Thread thread;
	private static int state;
	public static boolean finished;
	private static boolean pendingResume;
	private static boolean pendingSuspend;
	private static long now;
	public static long lastTime;
	public static int frameDelta;
	public static int frameTime;
	public static boolean repaintRequested;
	public static Display display;
	public static boolean started = false;

	public GameMidlet()
	{
		instance = this;
		state = 0;
	}

	public static final void setFinished()
	{
		finished = true;
	}

	public void startApp()
	{
		if(!started)
			started = true;
		onEvent(2);
	}

	public final void destroyApp(boolean flag)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		onEvent(0);
	}

	public static void sleepFor(int i)
	{
		try
		{
			Thread.sleep(i);
		}
		catch(Exception exception) { }
	}

	public final void run()
	{
		for(lastTime = System.currentTimeMillis(); !finished;)
		{
			now = System.currentTimeMillis();
			frameDelta = (int)(now - lastTime);
			lastTime = now;
			if(state == 0)
			{
				initialize();
				// Resetting the clock here keeps initialization time out of the first frame's
				// delta.
				lastTime = System.currentTimeMillis();
				state = 1;
			} else
			if(state == 1)
			{
				// Deferred requests run on this thread with suspend before resume, so event 5
				// produces a suspend followed by a resume.
				if(pendingSuspend)
				{
					instance.onSuspend();
					pendingSuspend = false;
				}
				if(pendingResume)
				{
					instance.onResume();
					pendingResume = false;
				}
				if(TBIMidlet.suspended || !GameCanvas.instance.isShown())
				{
					Thread.yield();
				} else
				{
					// frameTime is the delta clamped to 75 to 100 ms.
					frameTime = frameDelta;
					if(frameTime > 100)
						frameTime = 100;
					else
					if(frameTime < 75)
						frameTime = 75;
					GameCanvas.updateKeys();
					GameCanvas.commitPending();
					update();
					repaintRequested = true;
					GameCanvas.instance.repaint();
					// serviceRepaints blocks until paint has run, so render finishes before
					// afterFrame.
					GameCanvas.instance.serviceRepaints();
					afterFrame();
					try
					{
						Thread.sleep(10L);
					}
					catch(InterruptedException exception) { }
					// Keep each frame at least 75 ms long
					long l;
					// For example, if 30 ms have passed since now, the thread sleeps another 45
					// ms.
					if((l = 75L - (System.currentTimeMillis() - now)) > 0L)
						try
						{
							Thread.sleep(l);
						}
						catch(InterruptedException exception) { }
				}
			} else
			if(state == 2)
			{
				try
				{
					Thread.sleep(500L);
				}
				catch(InterruptedException exception) { }
				if(pendingResume)
				{
					instance.onResume();
					pendingResume = false;
					state = 1;
				}
			}
		}

		// Sound is switched off and the MIDlet destroyed only after the loop exits, on this
		// thread.
		GameCanvas.setSoundEnabled(false);
		state = 3;
		display = null;
		thread = null;
		destroyApp(true);
	}

	public static final void onEvent(int i)
	{
		switch(state)
		{
		default:
			break;

		case 0: // '\0'
			// Only the first start creates the display, the canvas and the thread.
			if(i == 2 && display == null)
			{
				display = Display.getDisplay(instance);
				new GameCanvas();
				display.setCurrent(GameCanvas.instance);
				thread = new Thread(instance);
				thread.start();
			}
			break;

		case 1: // '\001'
			// Events 0 and 1 suspend at once on the caller's thread. The loop then stays in state
			// 2 until event 2 or 3 asks for a resume.
			if(i == 0 || i == 1)
			{
				instance.onSuspend();
				state = 2;
			} else
			if(i == 5)
			{
				pendingSuspend = true;
				pendingResume = true;
			}
			break;

		case 2: // '\002'
			if(i == 2 || i == 3)
				pendingResume = true;
			break;
		}
	}

	public static final void collectGarbage()
	{
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch(InterruptedException exception) { }
	}

	public static final void renderFrame()
	{
		instance.render();
	}

	public abstract void initialize();

	public abstract void onSuspend();

	public abstract void onResume();

	public abstract void update();

	public abstract void render();

	public abstract void afterFrame();
}
