/*
 * Wraps the MIDP canvas as a static service layer for the game loop. paint hands its Graphics to
 * GameMidlet.renderFrame through the graphics field. Key callbacks gather bit masks, and
 * updateKeys latches them once per frame. Soft-key presses pick one of two pending script
 * commands, which commitPending makes current. It also gates sound and vibration behind on/off
 * flags, saves and loads single-record RMS stores, and reads indexed entries from a packed
 * resource opened with openStream. Every field is static, so the constructor must run before
 * anything that uses instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas
{

	public static GameCanvas instance;
	public static Graphics graphics;
	public static boolean paused = false;
	private static boolean soundOn = true;
	public static SoundPlayer soundPlayer = null;
	private static boolean vibrateOn = true;
	private static byte script[];
	/**
	 * Script positions of the latest queued command for each soft key, or -1 when none.
	 * selectedCommand keeps the one a key press picked until commitPending moves it into current.
	 */
	private static int leftCommand = -1;
	private static int rightCommand = -1;
	public static int current = -1;
	private static int selectedCommand = -1;
	/**
	 * Per-frame snapshots published by updateKeys. The private pressedKeys, releasedKeys and
	 * heldKeys below are the accumulators that key callbacks write between frames.
	 */
	public static int keysPressed;
	public static int keysReleased;
	public static int keysHeld;
	public static boolean repeatFlag;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int heldKeys;
	public static boolean anyKeyPressed;
	private static int dataOffset;
	private static int dataLength;
	private static DataInputStream dataStream;

	public GameCanvas()
	{
		setFullScreenMode(true);
		instance = this;
	}

	public final void paint(Graphics g)
	{
		// Once the game loop has ended, every paint blanks a fixed 176 by 204 area and draws
		// nothing else.
		if(GameMidlet.finished)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 204);
			GameMidlet.repaintRequested = false;
			return;
		}
		// Repaints that the system asks for on its own are skipped, so only the game loop, by
		// setting repaintRequested, triggers rendering.
		if(!GameMidlet.repaintRequested)
		{
			return;
		} else
		{
			// graphics is set only for the length of this call. Outside a paint pass, setClip does
			// nothing and Sprite.draw has no target.
			graphics = g;
			GameMidlet.renderFrame();
			graphics = null;
			GameMidlet.repaintRequested = false;
			return;
		}
	}

	public final void showNotify()
	{
		GameMidlet.onEvent(3);
	}

	public final void hideNotify()
	{
		// While paused is set, hiding the canvas does not send event 1 to GameMidlet.
		if(!paused)
			GameMidlet.onEvent(1);
	}

	private static void stopSound()
	{
		if(soundPlayer != null)
			soundPlayer.stop();
	}

	public static void setSoundEnabled(boolean flag)
	{
		soundOn = flag;
		if(!soundOn)
			stopSound();
	}

	public static int findSound(String s)
	{
		// Linear search by name. Null slots never match, and a miss returns -1, which playSound
		// ignores.
		for(int i = 0; i < SoundPlayer.fileNames.length; i++)
			if(SoundPlayer.fileNames[i] != null && SoundPlayer.fileNames[i].equals(s))
				return i;

		return -1;
	}

	public static void playSound(int i)
	{
		// Indices out of range, including -1 from findSound, and a cleared sound flag make this a
		// no-op.
		if(i < 0 || i >= SoundPlayer.fileNames.length || !soundOn)
			return;
		if(soundPlayer != null)
			soundPlayer.play(i);
	}

	public static boolean canVibrate()
	{
		boolean flag = false;
		try
		{
			// A zero duration switches vibration off. The return value tells whether the
			// application can control the vibrator, and any exception leaves the answer false.
			flag = GameMidlet.display.vibrate(0);
		}
		catch(Exception exception) { }
		return flag;
	}

	public static void setVibrateEnabled(boolean flag)
	{
		try
		{
			vibrateOn = flag;
			// Turning vibration off also stops any vibration already running.
			if(!vibrateOn)
				GameMidlet.display.vibrate(0);
		}
		catch(Exception exception) { }
	}

	public static void vibrate(int i)
	{
		try
		{
			if(vibrateOn)
				GameMidlet.display.vibrate(i);
		}
		catch(Exception exception) { }
	}

	public static void setScript(byte data[])
	{
		// A new script makes all stored positions meaningless, so pending and current commands are
		// cleared before it is installed.
		resetPending();
		script = data;
	}

	public static void queuePending(int i)
	{
		// Script codes 1 and 2 both set leftCommand, 0 sets rightCommand, and other codes are
		// ignored.
		switch(script[i])
		{
		default:
			break;

		case 1: // '\001'
			leftCommand = i;
			break;

		case 2: // '\002'
			leftCommand = i;
			break;

		case 0: // '\0'
			rightCommand = i;
			break;
		}
	}

	public static void resetPending()
	{
		leftCommand = -1;
		rightCommand = -1;
		current = -1;
		selectedCommand = -1;
	}

	public static void commitPending()
	{
		// The game loop calls this once per frame. A soft-key choice made since the last frame is
		// current for exactly one frame, because selectedCommand is cleared here and the next call
		// overwrites current.
		current = selectedCommand;
		selectedCommand = -1;
	}

	public static int getPending(int i)
	{
		if(i == 0)
			return leftCommand;
		else
			return rightCommand;
	}

	private static void selectPending(int i)
	{
		// A soft key only selects when its slot holds a queued command; otherwise the earlier
		// selection stays.
		if(i == 0 && leftCommand >= 0)
			selectedCommand = leftCommand;
		else
		if(i == 1 && rightCommand >= 0)
			selectedCommand = rightCommand;
	}

	public static void resetKeys()
	{
		keysPressed = 0;
		keysReleased = 0;
		keysHeld = 0;
		repeatFlag = false;
		pressedKeys = 0;
		releasedKeys = 0;
		heldKeys = 0;
		anyKeyPressed = false;
	}

	public final void keyPressed(int i)
	{
		// The star key sets anyKeyPressed even while TBIMidlet.inputLocked is set, because this
		// check comes before the lock test.
		if(i == KEY_STAR)
			anyKeyPressed = true;
		if(TBIMidlet.inputLocked)
			return;
		int j = keyToMask(i);
		// Soft keys choose their pending command at press time, not at the next frame.
		if((j & 0x40000) != 0)
			selectPending(0);
		else
		if((j & 0x80000) != 0)
			selectPending(1);
		pressedKeys |= j;
		heldKeys |= j;
	}

	public final void keyReleased(int i)
	{
		// Releases ignore the input lock, so a key pressed before locking still loses its held
		// bit.
		releasedKeys |= keyToMask(i);
	}

	public final void keyRepeated(int i)
	{
		if(TBIMidlet.inputLocked)
			return;
		if(i != 0)
			anyKeyPressed = true;
		int j = keyToMask(i);
		heldKeys |= j;
		// If a repeat arrives before updateKeys latches the frame, it cancels that key's press bit
		// and leaves only its held bit.
		pressedKeys &= ~j;
	}

	public static void updateKeys()
	{
		// Publishes everything gathered since the last call, then clears the press and release
		// accumulators so each event shows up in one frame only.
		keysPressed = pressedKeys;
		keysReleased = releasedKeys;
		keysHeld = heldKeys;
		repeatFlag = anyKeyPressed;
		pressedKeys = 0;
		releasedKeys = 0;
		// Held bits persist across frames until a release for that key is latched.
		heldKeys &= ~keysReleased;
		anyKeyPressed = false;
	}

	/**
	 * Maps a key code to one bit. Digit n gives 2 << n (KEY_NUM3 gives 16), pound gives 2048 and
	 * star 4096. Codes 21/-21 give the left soft-key bit 0x40000, and 22/-22/-8 give the right bit
	 * 0x80000. Codes 0 and -10 give no bit.
	 */
	private static int keyToMask(int i)
	{
		int j = 0;
		switch(i)
		{
		case 0: // '\0'
			return 0;

		case KEY_NUM0:
			j = 2;
			break;

		case KEY_NUM2:
			j = 8;
			break;

		case KEY_NUM4:
			j = 32;
			break;

		case KEY_NUM6:
			j = 128;
			break;

		case KEY_NUM8:
			j = 512;
			break;

		case KEY_STAR:
			j = 4096;
			break;

		case KEY_POUND:
			j = 2048;
			break;

		case 22: // '\026'
		case -22: 
		case -8: 
			j = 0x80000;
			break;

		case 21: // '\025'
		case -21: 
			j = 0x40000;
			break;

		case -10: 
			return 0;

		case KEY_NUM1:
			j = 4;
			break;

		case KEY_NUM3:
			j = 16;
			break;

		case KEY_NUM5:
			j = 64;
			break;

		case KEY_NUM7:
			j = 256;
			break;

		case KEY_NUM9:
			j = 1024;
			break;
		}
		// Keys without a fixed mapping fall back to the canvas game action
		if(j == 0)
		{
			int k;
			try
			{
				k = instance.getGameAction(i);
			}
			catch(IllegalArgumentException exception)
			{
				k = 0;
			}
			switch(k)
			{
			case UP:
				j = 0x8000;
				break;

			case LEFT:
				j = 8192;
				break;

			case RIGHT:
				j = 16384;
				break;

			case DOWN:
				j = 0x10000;
				break;

			case FIRE:
				j = 0x20000;
				break;
			}
		}
		return j;
	}

	/**
	 * Undoes the current translation so the origin lands on the absolute point (i, j), then clips
	 * a k by l box there. From a translation of (5, 5), setClip(10, 20, ...) translates by (5,
	 * 15).
	 */
	public static void setClip(int i, int j, int k, int l)
	{
		if(graphics != null)
		{
			graphics.translate(-graphics.getTranslateX() + i, -graphics.getTranslateY() + j);
			graphics.setClip(0, 0, k, l);
		}
	}

	public static void saveRecord(String s, byte data[])
	{
		try
		{
			// Deleting first leaves the store with a single record. A missing store is fine, but
			// any other failure aborts without writing.
			RecordStore.deleteRecordStore(s);
		}
		catch(RecordStoreNotFoundException notFound) { }
		catch(Exception exception)
		{
			return;
		}
		// A null array just removes the saved data.
		if(data == null)
			return;
		try
		{
			RecordStore store = RecordStore.openRecordStore(s, true);
			try
			{
				// In a freshly created store this record gets ID 1, the ID loadRecord reads.
				store.addRecord(data, 0, data.length);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(Exception exception) { }
	}

	public static byte[] loadRecord(String s)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(s, false);
			try
			{
				return store.getRecord(1);
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch(Exception exception)
		{
			// A missing store or any read failure yields null.
			return null;
		}
	}

	public static void openStream(String s)
		throws IOException
	{
		if(s.indexOf('/') != 0)
			s = "/" + s;
		DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(s));
		// The leading int is the byte count of the data that follows.
		int i = stream.readInt();
		if(stream.markSupported())
		{
			// Marking just after the count means every reset in seekRecord and its callers returns
			// here.
			stream.mark(32767);
		} else
		{
			// Streams that cannot mark are read fully into memory. A ByteArrayInputStream resets
			// to its start, which is the same point just after the count.
			byte bytes[] = new byte[i];
			stream.readFully(bytes);
			stream.close();
			stream = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		dataStream = stream;
	}

	public static void closeStream()
	{
		if(dataStream != null)
		{
			try
			{
				dataStream.close();
				dataStream = null;
				return;
			}
			catch(Exception exception) { }
		}
	}

	public static DataInputStream openResource(String s)
		throws IOException
	{
		if(s.indexOf('/') != 0)
			s = "/" + s;
		return new DataInputStream(instance.getClass().getResourceAsStream(s));
	}

	public static DataInputStream getRecordStream(int i)
		throws IOException
	{
		DataInputStream stream = null;
		// Hands out the shared dataStream itself, positioned at the entry, so reading it moves
		// that shared stream. Returns null when the entry is out of range. openStream must have
		// run first.
		seekRecord(i);
		if(dataOffset >= 0)
		{
			dataStream.reset();
			dataStream.skipBytes(dataOffset);
			stream = dataStream;
		}
		return stream;
	}

	public static byte[] getRecordBytes(int i)
		throws IOException
	{
		byte bytes[] = null;
		seekRecord(i);
		if(dataOffset >= 0)
		{
			// Copies exactly the entry's length in bytes; an out-of-range entry gives null.
			bytes = new byte[dataLength];
			dataStream.reset();
			dataStream.skipBytes(dataOffset);
			dataStream.readFully(bytes);
		}
		return bytes;
	}

	public static Image loadImage(String s)
		throws IOException
	{
		return Image.createImage(toResourcePath(s));
	}

	private static String toResourcePath(String s)
	{
		if(s.indexOf('/') != 0)
			s = "/" + s;
		return s;
	}

	// Looks up entry i in the index table and stores its length and absolute offset
	private static void seekRecord(int i)
		throws IOException
	{
		dataOffset = -1;
		dataLength = 0;
		// Only the low 12 bits pick the entry, so 4097 reads entry 1.
		int j = i & 0xfff;
		dataStream.reset();
		// After reset the data starts with two ints: k is added to every entry offset, and l is
		// the number of index entries.
		int k = dataStream.readInt();
		int l = dataStream.readInt();
		if(j < l)
		{
			// Each entry is 8 bytes, a length int then an offset int. The offset is shifted by k
			// plus the 8 header bytes, so with k 80 and a stored offset of 100 the entry begins
			// 188 bytes after the mark.
			dataStream.skipBytes(j * 8);
			dataLength = dataStream.readInt();
			dataOffset = k + dataStream.readInt() + 8;
		}
	}
}
