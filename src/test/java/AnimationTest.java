import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game data, sprite and animation through TBIMidlet running in the emulator, then
 * the rules of TileMap and Sprite, drawn while the game is paused.
 */
public class AnimationTest
{

	@BeforeClass
	public static void start() throws Exception
	{
		Handset.start("--rms", "memory");
	}

	@Test
	public void recordsComeBackAsWritten() throws Exception
	{
		GameCanvas.openStream("data.bin");
		DataInputStream palette = GameCanvas.getRecordStream(0);
		assertEquals(3, palette.readUnsignedByte());
		assertEquals(0x00001010, palette.readInt());
		assertEquals(0x10000810, palette.readInt());
		assertArrayEquals(new byte[] { 0, 1, 2, 1, 0, 1, 2, 1 }, GameCanvas.getRecordBytes(1));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 4, 4, 4, 4 }, GameCanvas.getRecordBytes(2));
		// Only the low 12 bits name the entry; an entry past the count gives null.
		assertArrayEquals(GameCanvas.getRecordBytes(1), GameCanvas.getRecordBytes(0x1001));
		assertNull(GameCanvas.getRecordBytes(4));
		assertNull(GameCanvas.getRecordStream(4));
		GameCanvas.closeStream();
	}

	/** Mean x of the sprite's pixels on the screen, and their count: both change with its frames. */
	private static double[] sprite()
	{
		int screen[] = Handset.screen();
		int sum = 0;
		int n = 0;
		for(int i = 0; i < 176 * 204; i++)
			if((screen[i] & 0xffffff) == 0x3060c0)
			{
				sum += i % 176;
				n++;
			}
		return new double[] { sum / (double)n, n };
	}

	private static double meanX()
	{
		return sprite()[0];
	}

	@Test
	public void animationMovesAndKeysMoveAndMirrorIt() throws Exception
	{
		double first[] = sprite();
		boolean moved = false;
		for(int i = 0; i < 20 && !moved; i++)
		{
			Handset.frames(1);
			moved = !java.util.Arrays.equals(sprite(), first);
		}
		assertTrue(moved);

		// Held right, the anchor moves 4 pixels a frame; the frames' own offsets differ by less.
		double x = meanX();
		GameCanvas.instance.keyPressed('6');
		Handset.frames(10);
		GameCanvas.instance.keyReleased('6');
		Handset.frames(2);
		assertTrue(meanX() - x > 25);

		// Fire draws the second half mirrored about the anchor: the sprite moves to its left side.
		x = meanX();
		Handset.press(GameCanvas.instance.getKeyCode(GameCanvas.FIRE));
		assertTrue(x - meanX() > 10);
	}

	/** Stops the frames, so that the game paints nothing while a test draws. */
	private static void pause() throws Exception
	{
		GameMidlet.instance.pauseApp();
		Thread.sleep(100);
	}

	/** Draws into an image of its own, and gives its pixels. */
	private interface Drawing
	{
		void draw() throws Exception;
	}

	private static int[] drawn(int w, int h, Drawing drawing) throws Exception
	{
		Image image = Image.createImage(w, h);
		GameCanvas.graphics = image.getGraphics();
		drawing.draw();
		GameCanvas.graphics = null;
		int pixels[] = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	@Test
	public void tileMapRules() throws Exception
	{
		// Three groups of lengths 5, 3 and 7 hold 1, 2 and 1 entries, so flag 0x10 keeps their ends.
		TileMap wrap = new TileMap(3, 4, 1);
		wrap.addEntry(0, 0, 0, 5, 0, 0);
		wrap.addEntry(1, 1, 0, 3, 0, 0);
		wrap.addEntry(1, 2, 1, 3, -4, 0);
		wrap.addEntry(2, 3, 1, 7, -8, 0);
		assertEquals(15, wrap.total);
		assertEquals(15 << 16 | 2 << 2 | 2, wrap.encode());
		// Forward the group follows the position; wrapping starts over at group 0.
		assertEquals(6 << 16 | 1 << 2 | 1, wrap.advance(1, 6));
		assertEquals(9 << 16 | 2 << 2 | 1, wrap.advance(6 << 16 | 1 << 2 | 1, 3));
		assertEquals(1 << 16 | 0 << 2 | 1, wrap.advance(13 << 16 | 2 << 2 | 1, 3));
		// Backward likewise, wrapping to the last group.
		assertEquals(4 << 16 | 0 << 2 | 2, wrap.advance(6 << 16 | 1 << 2 | 2, 2));
		assertEquals(13 << 16 | 2 << 2 | 2, wrap.advance(1 << 16 | 0 << 2 | 2, 3));

		TileMap pingPong = new TileMap(1, 1, 2);
		pingPong.addEntry(0, 0, 0, 10, 0, 0);
		assertEquals(12 << 16 | 2, pingPong.advance(8 << 16 | 1, 4));
		assertEquals(-2 << 16 | 1, pingPong.advance(2 << 16 | 2, 4));
		TileMap halt = new TileMap(2, 2, 0);
		halt.addEntry(0, 0, 0, 5, 0, 0);
		halt.addEntry(1, 1, 0, 5, 0, 0);
		assertEquals(11 << 16 | 0 << 2 | 0, halt.advance(8 << 16 | 0 << 2 | 1, 3));

		// Group 1 draws entries 1 and 2 only; mode 4 draws the second half, mirrored about x.
		Sprite sprite = Sprite.create("sprites.png", new int[] { 0x00000404, 0x00000802 }, new byte[] { 0, 1, 0, 1 }, new byte[4]);
		pause();
		int plain[] = drawn(24, 4, () -> wrap.draw(1 << 2, sprite, 8, 0, 0));
		int mirror[] = drawn(24, 4, () -> wrap.draw(1 << 2, sprite, 16, 0, 4));
		// Frame numbers run to 255, in both modes.
		TileMap far = new TileMap(1, 1, 1);
		far.addEntry(0, 0, 200, 1, 0, 0);
		Sprite many = Sprite.create("sprites.png", new int[] { 0x00000404 }, new byte[512], new byte[512]);
		int farPlain[] = drawn(4, 4, () -> far.draw(0, many, 0, 0, 0));
		int farMirror[] = drawn(4, 4, () -> far.draw(0, many, 4, 0, 4));
		GameMidlet.instance.startApp();
		for(int x = 0; x < 24; x++)
		{
			assertEquals("x " + x, x >= 8 && x < 20, (plain[x] & 0xffffff) == 0x3060c0);
			assertEquals("x " + x, x >= 4 && x < 16, (mirror[x] & 0xffffff) == 0x3060c0);
		}
		assertEquals(0x3060c0, farPlain[0] & 0xffffff);
		assertEquals(0x3060c0, farMirror[0] & 0xffffff);
	}

	@Test
	public void spriteRules() throws Exception
	{
		// Codes 1 to 7 give these transform constants, others none; constants 4 to 7 turn the
		// region, so width and height swap.
		byte codes[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		int constants[] = { 0, 6, 3, 5, 2, 4, 1, 7, 0 };
		Sprite square = Sprite.create("quad.png", new int[] { 0x00000202 }, new byte[9], codes);
		Sprite bar = Sprite.create("quad.png", new int[] { 0, 0x00000201 }, new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, codes);
		Image quad = Image.createImage("/quad.png");
		pause();
		for(int i = 0; i < 9; i++)
		{
			int n = i;
			assertArrayEquals("code " + i, drawn(2, 2, () -> GameCanvas.graphics.drawRegion(quad, 0, 0, 2, 2, constants[n], 0, 0, 20)), drawn(2, 2, () -> square.draw(n, 0, 0)));
			assertEquals(constants[i] >= 4 ? 1 : 2, bar.getWidth(i));
			assertEquals(constants[i] >= 4 ? 2 : 1, bar.getHeight(i));
		}
		GameMidlet.instance.startApp();
	}
}
