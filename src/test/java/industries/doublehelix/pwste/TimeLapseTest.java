/*
 * Pins down how TimeLapse checks folder names, builds its display name and loads frames from each
 * save layout, using saves built by SaveFiles in a fresh temporary directory for each test. Frames
 * are compared as text, so each assertion reads as the list of frame contents in load order.
 */
package industries.doublehelix.pwste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeLapseTest {

	@TempDir
	Path dir;

	/**
	 * Each frame is decoded with the default charset, which is enough because SaveFiles builds
	 * frames from ASCII text.
	 */
	private static List<String> frames(TimeLapse timeLapse) {
		return timeLapse.getImages().stream().map(String::new).collect(Collectors.toList());
	}

	@Test
	void namesACombinedFolderAndRefusesOtherFolders() {
		assertEquals("Career: Desert - Ufo", new TimeLapse(dir.resolve("CAREER_DESERT_UFO_TIMELAPSE-COMP"), true).getProcessedName());
		// The folder's suffix and the flag must agree in both directions, and the two-part name is
		// refused as well.
		assertThrows(IllegalArgumentException.class, () -> new TimeLapse(dir.resolve("CAREER_DESERT_UFO_TIMELAPSE"), true));
		assertThrows(IllegalArgumentException.class, () -> new TimeLapse(dir.resolve("CAREER_DESERT_UFO_TIMELAPSE-COMP"), false));
		assertThrows(IllegalArgumentException.class, () -> new TimeLapse(dir.resolve("DESERT_TIMELAPSE"), false));
	}

	@Test
	void loadsInProgressSavesInNumericOrder() throws IOException {
		Path folder = Files.createDirectory(dir.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE"));
		Files.write(folder.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE_10.sav"), SaveFiles.inProgress("ten"));
		Files.write(folder.resolve("FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE_9.sav"), SaveFiles.inProgress("nine"));
		// A file that is not a numbered save must be skipped.
		Files.writeString(folder.resolve("notes.txt"), "not a save");

		TimeLapse timeLapse = new TimeLapse(folder, false);
		timeLapse.load();

		assertEquals(List.of("nine", "ten"), frames(timeLapse));
	}

	@Test
	void loadsTheRecordsAfterTheFirstOnceTheCombinedSaveIsThere() throws IOException {
		Path folder = Files.createDirectory(dir.resolve("CAREER_DESERT_UFO_TIMELAPSE-COMP"));
		TimeLapse timeLapse = new TimeLapse(folder, true);
		timeLapse.load();
		// An empty combined folder loads as no frames rather than an error.
		assertTrue(timeLapse.getImages().isEmpty());

		Files.write(folder.resolve("CAREER_DESERT_UFO_TIMELAPSE_0-100.sav"), SaveFiles.combined("first", "second", "third"));
		// The same instance reloads once the save appears, and its first record is left out of the
		// images.
		timeLapse.load();

		assertEquals(List.of("second", "third"), frames(timeLapse));
	}

}
