/*
 * Represents one timelapse save folder and loads its frames as raw byte arrays. The constructor
 * checks the folder name and builds a readable display name from it. load() then fills the image
 * list once, either from numbered per-frame .sav files for in-progress saves or from a single
 * composite 0-100.sav for complete saves. Loading is synchronized on the instance, and getImages
 * exposes the list read-only.
 */
package industries.doublehelix.pwste;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.commons.lang3.StringUtils;

public class TimeLapse {

	private Path sourcePath;
	private String rawName;
	private String processedName;

	/**
	 * Filled only by the load methods. load treats an empty list as "not yet loaded", so a load
	 * that produced no images runs again on the next call.
	 */
	private List<byte[]> images = new ArrayList<byte[]>();

	private boolean isCompleteSave;

	public TimeLapse(Path sourceDir, boolean isCompleteSave) {
		sourcePath = sourceDir;
		this.isCompleteSave = isCompleteSave;

		rawName = sourceDir.getFileName().toString();
		// The suffix check ignores case. A complete save folder must end in "timelapse-comp", and
		// an in-progress folder must end in "timelapse".
		if((!isCompleteSave && !rawName.toLowerCase().endsWith("timelapse")) || (isCompleteSave && !rawName.toLowerCase().endsWith("timelapse-comp"))) {
			throw new IllegalArgumentException("Not a timelapse save folder");
		}

		String[] nameParts = rawName.split("_");
		if(nameParts.length < 3) {
			throw new IllegalArgumentException("Not a timelapse save folder");
		}

		// Example: "CAREER_DESERT_UFO_TIMELAPSE-COMP" splits into four parts, and the loop skips
		// the last one. That gives "Career:", then " Desert", then " -" before part 2, then "
		// Ufo", for the result "Career: Desert - Ufo".
		StringBuilder processedNameBuilder = new StringBuilder(StringUtils.capitalize(nameParts[0].toLowerCase()) + ":");
		if(!isCompleteSave) {
			processedNameBuilder.append("[In Progress] ");
		}
		for(int i = 1; i < nameParts.length - 1; i++) {
			if(i == 2) {
				processedNameBuilder.append(" -");
			}
			processedNameBuilder.append(" ").append(StringUtils.capitalize(nameParts[i].toLowerCase()));
		}
		processedName = processedNameBuilder.toString();
	}

	public synchronized void load() throws IOException {
		// Already loaded, so repeated calls do no file work.
		if(!images.isEmpty()) {
			return;
		}

		if(isCompleteSave) {
			loadComplete();
		} else {
			loadInProgress();
		}
	}

	private synchronized void loadInProgress() throws IOException {
		// Keying on the parsed number orders frames numerically, so _10 comes after _9 rather than
		// after _1 as in string order. If two files parse to the same number, the one listed later
		// replaces the earlier one.
		TreeMap<Integer, Path> sortedFiles = new TreeMap<Integer, Path>();
		try(Stream<Path> filePathStream = Files.list(sourcePath)) {
			filePathStream.forEach(filePath -> {
				String fileName = filePath.getFileName().toString();
				if(Files.isRegularFile(filePath) && fileName.toLowerCase().endsWith(".sav")) {
					String[] filenameParts = fileName.split("_");
					String numberStr = filenameParts[filenameParts.length - 1];
					// Removes the four characters of ".sav". A non-numeric remainder throws
					// NumberFormatException, which escapes from load.
					numberStr = numberStr.substring(0, numberStr.length() - 4);
					sortedFiles.put(Integer.parseInt(numberStr), filePath);
				}
			});
		}

		for(int key : sortedFiles.keySet()) {
			Path saveFile = sortedFiles.get(key);
			images.add(getImageFromInprogressSaveFile(saveFile));
		}
	}

	private byte[] getImageFromInprogressSaveFile(Path saveFile) throws IOException {
		byte[] file = Files.readAllBytes(saveFile);

		// The frame's uncompressed size is the little-endian int at bytes 16–19, and its LZ4 block
		// starts at byte 20.
		ByteBuffer uncompressedSizeWrap = ByteBuffer.wrap(Arrays.copyOfRange(file, 16, 20));
		uncompressedSizeWrap.order(ByteOrder.LITTLE_ENDIAN);
		int uncompressedSize = uncompressedSizeWrap.getInt();

		LZ4Factory factory = LZ4Factory.fastestInstance();
		LZ4FastDecompressor decompressor = factory.fastDecompressor();
		byte[] restored = new byte[uncompressedSize];
		decompressor.decompress(file, 20, restored, 0, uncompressedSize);
		return restored;
	}

	private synchronized void loadComplete() throws IOException {
		Path completeSave = null;
		List<Path> files;
		try(Stream<Path> filePathStream = Files.list(sourcePath)) {
			// Match is by case-insensitive suffix. If no file matches or several do, the method
			// prints a message and returns with images left empty.
			files = filePathStream.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().toLowerCase().endsWith("0-100.sav")).collect(Collectors.toList());
		}

		if(files == null || files.size() != 1) {
			System.err.println("Coud not find complete save in " + sourcePath);
			return;
		}

		byte[] file = Files.readAllBytes(files.get(0));
		
		// Only the uncompressed-size long at offset 12 is read. The Zstd data is taken from byte
		// 28 to the end of the file.
		ByteBuffer byteBuffer = ByteBuffer.wrap(file, 12, 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int uncompressed = (int) byteBuffer.getLong();
		byte[] zuncompressed = new byte[uncompressed];
		Zstd.decompressByteArray(zuncompressed, 0, uncompressed, file, 28, file.length - 28);

		LZ4Factory factory = LZ4Factory.fastestInstance();
		LZ4FastDecompressor decompressor = factory.fastDecompressor();

		ByteBuffer unzipwrap = ByteBuffer.wrap(zuncompressed);
		unzipwrap.order(ByteOrder.LITTLE_ENDIAN);

		int offset = 0;
		for(int i = 0; ; i++) {
			// Same record layout as in Tester: sizes at +8 and +12, block at +20, and the next record
			// at offset + 20 + compressedSize.
			unzipwrap.position(offset + 8);
			int uncompressedSize = unzipwrap.getInt();
			int compressedSize = unzipwrap.getInt();
			byte[] restored = new byte[uncompressedSize];
			decompressor.decompress(zuncompressed, 20 + offset, restored, 0, uncompressedSize);
			// Record 0 is decoded but not kept, so images holds records 1 onward.
			if(i != 0) {
				images.add(restored);
			}
			offset = offset + 20 + compressedSize;
			if(offset >= zuncompressed.length) {
				break;
			}
		}
	}

	public Path getSourcePath() {
		return sourcePath;
	}

	public String getRawName() {
		return rawName;
	}

	public String getProcessedName() {
		return processedName;
	}

	@Override
	public String toString() {
		return getProcessedName();
	}

	public List<byte[]> getImages() {
		// The view cannot be modified but still reflects the current contents of images, so a
		// later load shows through it.
		return Collections.unmodifiableList(images);
	}

}
