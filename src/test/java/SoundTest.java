import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound and vibration through TBIMidlet running in the emulator with the speaker's
 * and the handset's stand-ins, then the rules of sound and record stores they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{

	/** What the handset stand-in prints: "vibrate" and the duration. */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception
	{
		System.setOut(new PrintStream(printed, true));
		Handset.start("--rms", "memory");
	}

	@Test
	public void musicJingleAndSoundCommand() throws Exception
	{
		SoundPlayer sound = GameCanvas.soundPlayer;
		Player title = sound.players[GameCanvas.findSound("s")];
		assertSame(title, sound.current);
		assertEquals(Player.STARTED, title.getState());

		// The Sound command stops sound, and plays the title music again when switched back on.
		Handset.press(-21);
		assertNull(sound.current);
		Handset.press(-21);
		assertSame(title, sound.current);
		assertEquals(Player.STARTED, title.getState());

		// Suspend stops it; resume plays it again.
		GameMidlet.instance.pauseApp();
		assertNull(sound.current);
		GameMidlet.instance.startApp();
		Handset.waitFor(() -> sound.current == title);

		// Fire plays the jingle once, to its end of media.
		Player jingle = sound.players[GameCanvas.findSound("wi")];
		List<String> events = new Vector<String>();
		jingle.addPlayerListener((player, event, data) -> events.add(event));
		Handset.press(GameCanvas.instance.getKeyCode(GameCanvas.FIRE));
		assertSame(jingle, sound.current);
		Handset.waitFor(() -> events.contains("endOfMedia"));
	}

	@Test
	public void vibrationFollowsFireAndHash() throws Exception
	{
		printed.reset();
		Handset.press('5');
		Handset.waitFor(() -> printed.toString().contains("vibrate 100"));
		Handset.press('#');
		Handset.waitFor(() -> printed.toString().contains("vibrate 0"));
		printed.reset();
		Handset.press('5');
		assertFalse(printed.toString().contains("vibrate"));
		Handset.press('#');
	}

	@Test
	public void soundAndRecordRules() throws Exception
	{
		// A save replaces the store's one record; null only deletes; a missing store gives null.
		GameCanvas.saveRecord("rules", new byte[] { 1 });
		GameCanvas.saveRecord("rules", new byte[] { 2 });
		assertArrayEquals(new byte[] { 2 }, GameCanvas.loadRecord("rules"));
		GameCanvas.saveRecord("rules", null);
		assertNull(GameCanvas.loadRecord("rules"));

		// Names skip the empty slot; an unknown name is -1.
		assertEquals(2, GameCanvas.findSound("l1"));
		assertEquals(-1, GameCanvas.findSound("x"));

		// Out of range, or with sound off, nothing plays.
		SoundPlayer sound = GameCanvas.soundPlayer;
		GameCanvas.playSound(GameCanvas.findSound("s"));
		Player playing = sound.current;
		GameCanvas.playSound(-1);
		GameCanvas.playSound(10);
		assertSame(playing, sound.current);
		assertEquals(Player.STARTED, playing.getState());
		GameCanvas.setSoundEnabled(false);
		GameCanvas.playSound(GameCanvas.findSound("wi"));
		assertNull(sound.current);
		GameCanvas.setSoundEnabled(true);
	}
}
