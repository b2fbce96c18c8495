import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet: the class the handset creates. It registers the soft-key commands, runs the
 * animation from the packed data file and draws it with the status line and the command labels,
 * plays the title music and a jingle, vibrates, keeps its sound and vibration settings, and shows
 * a message fetched from the game's server.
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
	private static boolean vibrateOn = true;
	private static boolean canVibrate;
	private static int titleMusic;
	private static Sprite sprite;
	private static TileMap animation;
	private static int animationState;
	private static int anchorX = 88;
	private static int anchorY = 110;
	private static boolean mirrored;
	private static HttpFetcher news;

	/**
	 * The settings record: sound, then vibration, 1 on and 0 off.
	 */
	private static void saveSettings()
	{
		GameCanvas.saveRecord("settings", new byte[] { (byte)(soundOn ? 1 : 0), (byte)(vibrateOn ? 1 : 0) });
	}

	public void initialize()
	{
		byte settings[] = GameCanvas.loadRecord("settings");
		soundOn = settings == null || settings[0] != 0;
		vibrateOn = settings == null || settings[1] != 0;
		GameCanvas.setSoundEnabled(soundOn);
		GameCanvas.setVibrateEnabled(vibrateOn);
		GameCanvas.soundPlayer = new SoundPlayer();
		GameCanvas.soundPlayer.loadPlayers(0, SoundPlayer.fileNames.length);
		canVibrate = GameCanvas.canVibrate();
		titleMusic = GameCanvas.findSound("s");
		GameCanvas.playSound(titleMusic);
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
			System.out.println("data : " + exception);
		}
		GameCanvas.closeStream();
		// The message is fetched only when the suite names its server.
		String url = getAppProperty("News-URL");
		if(url != null)
		{
			news = new HttpFetcher();
			news.start();
			news.request(url, 1024);
		}
	}

	public void onSuspend()
	{
		inputLocked = true;
		suspended = true;
		GameCanvas.soundPlayer.stop();
	}

	public void onResume()
	{
		inputLocked = false;
		suspended = false;
		GameCanvas.resetKeys();
		GameCanvas.playSound(titleMusic);
	}

	public void update()
	{
		if(animation != null)
			animationState = animation.advance(animationState, GameMidlet.frameTime);
		// Held direction keys, digits or game actions, move the anchor.
		int keys = GameCanvas.keysHeld;
		if((keys & (8 | 0x8000)) != 0)
			anchorY -= 4;
		if((keys & (512 | 0x10000)) != 0)
			anchorY += 4;
		if((keys & (32 | 8192)) != 0)
			anchorX -= 4;
		if((keys & (128 | 16384)) != 0)
			anchorX += 4;
		// Fire or 5 switches the mirrored draw, plays the jingle and vibrates; '#' switches vibration.
		if((GameCanvas.keysPressed & (64 | 0x20000)) != 0)
		{
			mirrored = !mirrored;
			GameCanvas.playSound(GameCanvas.findSound("wi"));
			GameCanvas.vibrate(100);
		}
		if((GameCanvas.keysPressed & 2048) != 0)
		{
			vibrateOn = !vibrateOn;
			GameCanvas.setVibrateEnabled(vibrateOn);
			saveSettings();
		}
		if(GameCanvas.current == 1)
		{
			saveSettings();
			GameMidlet.setFinished();
		} else
		if(GameCanvas.current == 0)
		{
			soundOn = !soundOn;
			GameCanvas.setSoundEnabled(soundOn);
			GameCanvas.playSound(titleMusic);
			saveSettings();
		}
	}

	public void render()
	{
		Graphics g = GameCanvas.graphics;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0x000000);
		g.drawString("Sound " + (soundOn ? "on" : "off") + ", vibration " + (canVibrate ? vibrateOn ? "on" : "off" : "none"), 2, 2, Graphics.TOP | Graphics.LEFT);
		if(GameCanvas.getPending(0) >= 0)
			g.drawString(labels[GameCanvas.getPending(0)], 2, 202, Graphics.BOTTOM | Graphics.LEFT);
		if(GameCanvas.getPending(1) >= 0)
			g.drawString(labels[GameCanvas.getPending(1)], 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
		if(news != null && news.state == 6)
			g.drawString(news.getText(), 2, 16, Graphics.TOP | Graphics.LEFT);
		else
		if(news != null && news.state == 5)
			g.drawString("Message failed", 2, 16, Graphics.TOP | Graphics.LEFT);
		GameCanvas.setClip(0, 0, 176, 204);
		if(animation != null)
			animation.draw(animationState, sprite, anchorX, anchorY, mirrored ? 4 : 0);
	}

	public void afterFrame()
	{
		// The watchdog runs only while the fetch is connecting or reading.
		if(news != null && (news.state == 2 || news.state == 4))
			news.tick(GameMidlet.frameDelta);
	}
}
