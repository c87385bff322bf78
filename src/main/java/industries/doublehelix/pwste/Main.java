/*
 * Reads one timelapse save folder and writes its frames, in load order, to an existing output
 * folder as numbered JPEG files; load must run before getImages.
 */
package industries.doublehelix.pwste;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Opens one timelapse save folder and writes its frames into another folder as 0.jpg, 1.jpg, ...
 */
public class Main {

	public static void main(String[] args) throws IOException {
		if(args.length < 2) {
			System.out.println("Usage: java -jar pwste.jar SAVE_FOLDER OUTPUT_FOLDER");
			return;
		}
		Path sourceDir = Paths.get(args[0]);
		Path outputDir = Paths.get(args[1]);

		TimeLapse timeLapse;
		try {
			// The "-comp" suffix is matched in any case, and a folder name that TimeLapse refuses
			// ends the run with just its message.
			timeLapse = new TimeLapse(sourceDir, sourceDir.getFileName().toString().toLowerCase().endsWith("-comp"));
		} catch(IllegalArgumentException e) {
			System.err.println(e.getMessage());
			return;
		}
		timeLapse.load();

		List<byte[]> images = timeLapse.getImages();
		System.out.println(timeLapse.getProcessedName() + " (" + images.size() + " frames)");
		for(int i = 0; i < images.size(); i++) {
			// Existing files with the same number are overwritten.
			Files.write(outputDir.resolve(i + ".jpg"), images.get(i));
		}
	}

}
