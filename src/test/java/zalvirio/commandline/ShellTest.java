/*
 * Drives the command shell end to end in a child JVM by typing a whole session and then checking
 * the captured output and the exit code. A second test checks that the end of input alone ends the
 * shell. A third test calls the loader command directly, with standard output and error redirected
 * into a buffer.
 */
package zalvirio.commandline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShellTest {

	/**
	 * Starts the shell as its own program, since exit ends the JVM, and types the lines into it.
	 */
	static Process shell(String input) throws IOException {
		// The child gets the test JVM's library path and class path, so it runs the same classes.
		Process p = new ProcessBuilder("java", "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
				System.getProperty("java.class.path"), Shell.class.getName()).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input gives the shell its end of input after the typed lines.
		p.getOutputStream().close();
		return p;
	}

	@Test
	void runsATypedSession(@TempDir Path db) throws Exception {
		// The affectation file lists only segment 3, and no 3.seg file is written, so loading this
		// folder must report that it cannot read that segment.
		Files.writeString(db.resolve("affectation"), "3\n");
		// The session includes "load 100 db100", which reads the folder 100 relative to the
		// working directory, and a help typed after exit.
		Process p = shell("help\nhelp load\nload 100 db100\nload " + db + " short\nfrobnicate\nexit\nhelp\n");
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Exit code 0 is expected both from exit and from the end of input.
		assertEquals(0, p.waitFor());
		assertTrue(out.startsWith("load - load a database, params [srcFolder] [dataBaseName]\n"), out);
		assertTrue(out.contains("usage: load srcFolder dataBaseName\n"), out);
		// Each of segments 1 to 7 of db100 must get its own report line.
		for (int sg = 1; sg <= 7; sg++)
			assertTrue(out.contains("segment " + sg + " of db100: "), out);
		assertTrue(out.contains("segment 7 of db100: 4 stars, 12 arcs loaded from 100/7.seg\n"), out);
		assertTrue(out.contains("segment 3 of short: cannot read " + db + "/3.seg\n"), out);
		assertTrue(out.contains("unknown command: frobnicate"), out);
		// The output ends with the farewell line, so the help typed after exit printed nothing.
		assertTrue(out.endsWith("See you soon !\n"), out);
	}

	@Test
	void endOfInputEndsTheShell() throws Exception {
		// No exit is typed here; the shell ends only because standard input runs out.
		Process p = shell("help exit\n");
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	@Test
	void loadReportsMissingParametersAndAMissingFolder() {
		// The original streams are saved so the finally block can restore them even when a call
		// throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			// A single parameter is not enough for the loader, and it prints the
			// insufficient-parameters message.
			new DataBaseLoader().execute(new Object[] { "100" });
			new DataBaseLoader().execute(new Object[] { "nowhere", "db" });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = printed.toString();
		assertTrue(text.startsWith("number of parameters is insufficient to run this command\n"), text);
		// A missing folder prints a FileNotFoundException naming nowhere/affectation to the
		// redirected stream, and the command still ends with its time line.
		assertTrue(text.contains("java.io.FileNotFoundException: nowhere/affectation"), text);
		assertTrue(text.trim().endsWith("Time taken : xxx seconds"), text);
	}
}
