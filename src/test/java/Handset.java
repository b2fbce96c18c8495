import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts TBIMidlet in the emulator, in this JVM, with the handset stand-in, and waits on its frames.
 */
final class Handset
{

	static void start(String... options) throws Exception
	{
		String args[] = new String[options.length + 5];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(new String[] { "--appclassloader", "system", "--device", "handset/device.xml", "TBIMidlet" }, 0, args, options.length, 5);
		Headless.main(args);
		frames(3);
	}

	/** Presses and releases a key, and waits for the frame that takes it to be done. */
	static void press(int key) throws Exception
	{
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		// Players start slowly: that frame is done once the next one starts.
		frames(2);
	}

	/**
	 * Waits until n more frames have started, then for their keys and update to be done: a frame
	 * lasts 75 ms at least, its update comes right after its start.
	 */
	static void frames(int n) throws Exception
	{
		for(int i = 0; i < n; i++)
		{
			long last = GameMidlet.lastTime;
			waitFor(() -> GameMidlet.lastTime != last);
		}
		Thread.sleep(20);
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		for(long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5))
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	/** The screen as the game last painted it, 176 pixels a row. */
	static int[] screen()
	{
		int pixels[] = new int[176 * 204];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 176, 0, 0, 176, 204);
		return pixels;
	}
}
