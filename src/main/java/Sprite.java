/*
 * Draws frames cut from one image. Each frame index maps through data to a palette entry holding
 * the source rectangle, and transforms gives each frame a MIDP rotation or mirror. draw needs
 * GameCanvas.graphics, so it works only during a paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	private Image image;
	private int frameFlags[];
	private byte data[];
	private int palette[];
	public int length;

	public static Sprite create(String s, int palette[], byte data[], byte transforms[])
		throws IOException
	{
		Image img = GameCanvas.loadImage(s);
		int flags[] = new int[transforms.length];
		for(int i = 0; i < transforms.length; i++)
		{
			int j = 0;
			// Codes 1 to 7 pick a rotation or mirror; 0 and any other code leave the frame
			// untransformed.
			switch(transforms[i])
			{
			case 1: // '\001'
				j = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
				break;

			case 2: // '\002'
				j = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
				break;

			case 3: // '\003'
				j = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
				break;

			case 4: // '\004'
				j = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
				break;

			case 5: // '\005'
				j = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
				break;

			case 6: // '\006'
				j = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
				break;

			case 7: // '\007'
				j = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
				break;
			}
			flags[i] = j;
		}

		Sprite sprite = new Sprite();
		sprite.image = img;
		sprite.data = data;
		sprite.length = data.length;
		sprite.palette = palette;
		sprite.frameFlags = flags;
		return sprite;
	}

	public final int getWidth(int i)
	{
		int j = palette[data[i] & 0xff];
		// Bit 4 is set in exactly the four MIDP transforms that turn by 90 or 270 degrees, and
		// those swap width and height on screen.
		if((frameFlags[i] & 4) != 0)
			return j & 0xff;
		return j >>> 8 & 0xff;
	}

	/**
	 * Drawn height, with the same swap as getWidth for the turned transforms.
	 */
	public final int getHeight(int i)
	{
		int j = palette[data[i] & 0xff];
		if((frameFlags[i] & 4) != 0)
			return j >>> 8 & 0xff;
		return j & 0xff;
	}

	public final void draw(int frame, int x, int y)
	{
		// Palette entry packs source x, source y, width and height, one byte each
		int packed = palette[data[frame] & 0xff];
		// For example, 0x10203008 gives source (16, 32) and a 48 by 8 region.
		int height = packed & 0xff;
		packed >>>= 8;
		int width = packed & 0xff;
		packed >>>= 8;
		int srcY = packed & 0xff;
		packed >>>= 8;
		int srcX = packed & 0xff;
		// With a top-left anchor, (x, y) is the top-left corner of the region after its transform.
		GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, frameFlags[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
