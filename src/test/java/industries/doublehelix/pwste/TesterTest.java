/*
 * Drives Tester, which takes no arguments and uses fixed paths, by running it until it fails and
 * reading the missing path from the exception, then checks its two hex helpers.
 */
package industries.doublehelix.pwste;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class TesterTest {

	/**
	 * Tester names its own fixed paths; a run that misses one tells which. Relative on Linux, they
	 * land in the working directory, target/, which the README's build cleans first.
	 */
	private static Path missingPath() throws IOException {
		try {
			Tester.main(new String[0]);
		} catch(NoSuchFileException e) {
			return Paths.get(e.getFile());
		}
		throw new AssertionError("Tester found all its paths: remove the folders of an earlier run");
	}

	@Test
	void mainWritesEveryRecordOfTheCombinedSaveAsNumberedJpegs() throws IOException {
		// The first run stops at the save it reads; once that is written, the second run stops at
		// the first frame, whose folder does not exist yet.
		Path save = missingPath();
		Files.createDirectories(save.getParent());
		Files.write(save, SaveFiles.combined("first", "second", "third"));
		Path firstFrame = missingPath();
		Files.createDirectories(firstFrame.getParent());

		Tester.main(new String[0]);

		// Unlike TimeLapse, Tester writes the first record too, starting at 0.jpg.
		assertEquals("0.jpg", firstFrame.getFileName().toString());
		assertEquals("first", Files.readString(firstFrame));
		assertEquals("second", Files.readString(firstFrame.resolveSibling("1.jpg")));
		assertEquals("third", Files.readString(firstFrame.resolveSibling("2.jpg")));
	}

	@Test
	void hexTextAndBytesConvertBothWays() {
		// Lowercase input is accepted and output is uppercase; 0xFF checks that a negative byte
		// becomes FF rather than a sign-extended value.
		byte[] bytes = {0x25, 0x6B, (byte) 0xFF};
		assertArrayEquals(bytes, Tester.hexStringToByteArray("256bff"));
		assertEquals("256BFF", Tester.bytesToHex(bytes));
	}

}
