/*
 * Runs the command-line entry on a temporary in-progress folder and checks which frame lands in
 * which numbered output file.
 */
package industries.doublehelix.pwste;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@Test
	void writesTheFramesOfAnInProgressFolderInNumericOrder(@TempDir Path dir) throws IOException {
		Path folder = Files.createDirectory(dir.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE"));
		// Save 10 is written first and sorts before save 9 as text, so "nine" in 0.jpg proves the
		// frames follow the numeric index.
		Files.write(folder.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE_10.sav"), SaveFiles.inProgress("ten"));
		Files.write(folder.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE_9.sav"), SaveFiles.inProgress("nine"));
		Path out = Files.createDirectory(dir.resolve("out"));

		Main.main(new String[] {folder.toString(), out.toString()});

		assertEquals("nine", Files.readString(out.resolve("0.jpg")));
		assertEquals("ten", Files.readString(out.resolve("1.jpg")));
	}

}
