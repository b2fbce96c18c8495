package handset;

import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for the handset's vibrator: the emulator's own device always refuses to vibrate, so
 * this one prints each duration and answers true.
 */
public class HandsetDevice extends J2SEDevice
{

	public boolean vibrate(int duration)
	{
		System.out.println("vibrate " + duration);
		return true;
	}
}
