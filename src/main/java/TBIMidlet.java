import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet: the class the handset creates. It registers the soft-key commands and draws
 * the status line and their labels.
 */
public final class TBIMidlet extends GameMidlet
{

	public static boolean inputLocked;
	public static boolean suspended;
	/**
	 * Script codes of the soft-key commands: index 0 (code 1) goes to the left soft key, index 1
	 * (code 0) to the right one. The index is what getPending and current give.
	 */
	private static final byte commands[] = { 1, 0 };
	private static final String labels[] = { "Sound", "Exit" };
	private static boolean soundOn = true;

	public void initialize()
	{
		GameCanvas.setScript(commands);
		GameCanvas.queuePending(0);
		GameCanvas.queuePending(1);
	}

	public void onSuspend()
	{
		inputLocked = true;
		suspended = true;
	}

	public void onResume()
	{
		inputLocked = false;
		suspended = false;
		GameCanvas.resetKeys();
	}

	public void update()
	{
		if(GameCanvas.current == 1)
		{
			GameMidlet.setFinished();
		} else
		if(GameCanvas.current == 0)
		{
			soundOn = !soundOn;
			GameCanvas.setSoundEnabled(soundOn);
		}
	}

	public void render()
	{
		Graphics g = GameCanvas.graphics;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0x000000);
		g.drawString((new StringBuffer()).append("Sound ").append(soundOn ? "on" : "off").toString(), 2, 2, 20);
		// Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT.
		if(GameCanvas.getPending(0) >= 0)
			g.drawString(labels[GameCanvas.getPending(0)], 2, 202, 36);
		if(GameCanvas.getPending(1) >= 0)
			g.drawString(labels[GameCanvas.getPending(1)], 174, 202, 40);
	}

	public void afterFrame()
	{
	}
}
