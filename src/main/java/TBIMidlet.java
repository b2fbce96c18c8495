import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet: the class the handset creates. It registers the soft-key commands, runs the
 * animation from the packed data file and draws it with the status line and the command labels.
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
	private static Sprite sprite;
	private static TileMap animation;
	private static int animationState;
	private static int anchorX = 88;
	private static int anchorY = 110;
	private static boolean mirrored;

	public void initialize()
	{
		GameCanvas.setScript(commands);
		GameCanvas.queuePending(0);
		GameCanvas.queuePending(1);
		try
		{
			// Records of data.bin: 0 palette (a count byte, then packed x, y, width, height), 1
			// frames, 2 transforms, 3 the animation.
			GameCanvas.openStream("data.bin");
			DataInputStream stream = GameCanvas.getRecordStream(0);
			int palette[] = new int[stream.readUnsignedByte()];
			for(int i = 0; i < palette.length; i++)
				palette[i] = stream.readInt();
			sprite = Sprite.create("sprites.png", palette, GameCanvas.getRecordBytes(1), GameCanvas.getRecordBytes(2));
			animation = TileMap.load(3, 1);
			animationState = animation.encode();
		}
		catch(IOException exception)
		{
			System.out.println((new StringBuffer()).append("data : ").append(exception).toString());
		}
		GameCanvas.closeStream();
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
		if(animation != null)
			animationState = animation.advance(animationState, GameMidlet.frameRate);
		// Held direction keys, digits or game actions, move the anchor.
		int keys = GameCanvas.keysRepeated;
		if((keys & (8 | 0x8000)) != 0)
			anchorY -= 4;
		if((keys & (512 | 0x10000)) != 0)
			anchorY += 4;
		if((keys & (32 | 8192)) != 0)
			anchorX -= 4;
		if((keys & (128 | 16384)) != 0)
			anchorX += 4;
		// Fire or 5 switches the mirrored draw.
		if((GameCanvas.keysPressed & (64 | 0x20000)) != 0)
			mirrored = !mirrored;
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
		GameCanvas.setClip(0, 0, 176, 204);
		if(animation != null)
			animation.draw(animationState, sprite, anchorX, anchorY, mirrored ? 4 : 0);
	}

	public void afterFrame()
	{
	}
}
