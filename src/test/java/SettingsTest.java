import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{

	@Test
	public void settingsComeBackAfterARestart() throws Exception
	{
		// A new handset: no record stores left on disk by an earlier run.
		Path stores = Paths.get(System.getProperty("user.home"), ".microemulator");
		if(Files.exists(stores))
			Files.walk(stores).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		Handset.start("--rms", "file");
		// With no settings saved, sound is on.
		assertNotNull(GameCanvas.soundPlayer.current);
		Handset.press(-21);
		Handset.press('#');
		GameCanvas.instance.keyPressed(-22);
		Handset.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);

		// Started anew: the one static a fresh load of the classes would clear.
		GameMidlet.finished = false;
		Handset.start("--rms", "file");
		assertNull(GameCanvas.soundPlayer.current);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Handset.press('5');
		assertFalse(printed.toString().contains("vibrate 100"));
	}
}
