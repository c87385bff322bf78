/*
 * Extracts and builds composite timelapse save files. decompressTesting reads a composite file,
 * takes the uncompressed size from a little-endian header, Zstd-decompresses everything from byte
 * 28, and then walks the result as a chain of LZ4 records, writing each one to a numbered .jpg
 * file. compressTesting goes the other way: it concatenates 101 numbered .sav files,
 * LZ4-compresses the result, and writes it behind a header of fixed bytes and sizes. The two hex
 * helpers turn the header constants into bytes and render bytes as hex for the console output.
 */
package industries.doublehelix.pwste;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class Tester {

	public static void main(String[] args) throws IOException {
		decompressTesting();
	}

	private static void compressTesting() throws IOException {
		Path sourceDir = Paths.get("C:\\Users\\user\\Desktop\\powerwash saves\\FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE");
		String filenamePrefix = "FREEPLAY_RESIDENTIALSMALL_BACKYARD_TIMELAPSE_";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The bound is inclusive, so this reads 101 files, _0.sav through _100.sav. Any missing
		// file makes readAllBytes throw, and the method ends there.
		for(int i = 0; i <= 100; i++) {
			Path saveFile = sourceDir.resolve(filenamePrefix + i + ".sav");
			baos.write(Files.readAllBytes(saveFile));
		}
		baos.flush();
		byte[] uncompressedImageArray = baos.toByteArray();
		// substring(0, 100) needs at least 50 input bytes, since each byte becomes two hex
		// characters. With fewer, this throws StringIndexOutOfBoundsException.
		System.out.println("start uncompressed: " + bytesToHex(uncompressedImageArray).substring(0, 100));
		System.out.println("start uncompressed str: " + new String(uncompressedImageArray).substring(0, 100));
		System.out.println("uncompressed size: " + uncompressedImageArray.length);

		LZ4Factory factory = LZ4Factory.fastestInstance();
		// Uses compression level 17. compress returns a bare LZ4 block with no length prefix, so
		// the sizes must be stored separately in the header below.
		LZ4Compressor compressor = factory.highCompressor(17);
		byte[] compressedImageArray = compressor.compress(uncompressedImageArray);
		System.out.println("start compressed: " + bytesToHex(compressedImageArray).substring(0, 100));
		System.out.println("start compressed str: " + new String(compressedImageArray, StandardCharsets.US_ASCII).substring(0, 100));
		System.out.println("compressed size: " + compressedImageArray.length);

		//Construct the wrapper file for the composite save
		baos = new ByteArrayOutputStream();
		baos.write(hexStringToByteArray("256b2671"));
		// The buffer is 24 bytes: two 4-byte ints and two 8-byte longs, all little-endian. With
		// the 4-byte prefix written before it, the uncompressed length lands at file offset 12 and
		// the compressed length at offset 20. That matches where decompressTesting reads them.
		ByteBuffer buf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(1280);
		buf.putInt(720);
		buf.putLong(uncompressedImageArray.length);
		buf.putLong(compressedImageArray.length);
		baos.write(buf.array());
		// These nine constant bytes begin at file offset 28, which is where decompressTesting
		// starts its Zstd input.
		baos.write(hexStringToByteArray("28B52FFD0058000010"));
		baos.write(compressedImageArray);
		baos.flush();

		Files.write(sourceDir.resolve(filenamePrefix + "0-100.sav"), baos.toByteArray());
		System.out.println("saved");
	}

	/**
	 * Each pair of characters becomes one byte, so "256b" gives {0x25, 0x6B}. An odd-length input
	 * throws at charAt(i+1). A non-hex character makes Character.digit return -1, which yields a
	 * wrong byte without any error.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF maps the signed byte to 0..255. For example, (byte) 0xB5 is -75,
	        // which becomes 181 and prints as "B5". Without the mask, v >>> 4 would index past the
	        // table.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	private static void decompressTesting() throws IOException {
		Path sourceDir = Paths.get("C:\\Users\\user\\AppData\\LocalLow\\FuturLab\\PowerWash Simulator\\SaveData\\0\\CAREER_DESERT_UFO_TIMELAPSE-COMP");
		String saveFile = "CAREER_DESERT_UFO_TIMELAPSE_0-100.sav";
		Path outputDir = Paths.get("C:\\Users\\user\\Desktop\\powerwash saves\\CAREER_COUNTRYSIDE_TEMPLE_TIMELAPSE-COMP\\result");

		byte[] file = Files.readAllBytes(sourceDir.resolve(saveFile));
		
		// The wrap sets the position to 12 and the limit to 28, so the two getLong calls read
		// offsets 12 and 20. Casting each long to int truncates any size above Integer.MAX_VALUE.
		ByteBuffer byteBuffer = ByteBuffer.wrap(file, 12, 16);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int uncompressed = (int) byteBuffer.getLong();
		int compressed = (int) byteBuffer.getLong();
		System.out.println("uncompressed2 8 byte: " + uncompressed);
		System.out.println("compressed2 8 byte: " + compressed);
		byte[] zuncompressed = new byte[uncompressed];
		Zstd.decompressByteArray(zuncompressed, 0, uncompressed, file, 28, file.length - 28);

		LZ4Factory factory = LZ4Factory.fastestInstance();
		LZ4FastDecompressor decompressor = factory.fastDecompressor();

		ByteBuffer unzipwrap = ByteBuffer.wrap(zuncompressed);
		unzipwrap.order(ByteOrder.LITTLE_ENDIAN);

		int offset = 0;
		// Each record has a 20-byte header followed by its LZ4 block. For example, a first record
		// with compressedSize 5000 puts the next record at offset 5020. The loop stops once the
		// offset reaches or passes the end of the decompressed buffer.
		for(int i = 0; ; i++) {
			unzipwrap.position(offset + 8);
			int uncompressedSize = unzipwrap.getInt();
			int compressedSize = unzipwrap.getInt();
			byte[] restored = new byte[uncompressedSize];
			// The fast decompressor must be told the exact output length. It reads only as many
			// source bytes as it needs to produce uncompressedSize bytes.
			decompressor.decompress(zuncompressed, 20 + offset, restored, 0, uncompressedSize);

			// Every record, including record 0, gets written as i.jpg.
			Files.write(outputDir.resolve(i + ".jpg"), restored);
			offset = offset + 20 + compressedSize;
			if(offset >= zuncompressed.length) {
				break;
			}
		}
	}

	/**
	 * Decodes one single-record block at offset. It expects the compressed size at offset+12, the
	 * uncompressed size at offset+16, and the LZ4 data at offset+20, the same layout
	 * getImageFromInprogressSaveFile reads with offset 0.
	 */
	private static void decompress(Path parentPath, byte[] bytes, String resultFileName, int offset) throws IOException {
		ByteBuffer uncompressedSizeWrap = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 16 + offset, 20 + offset));
		uncompressedSizeWrap.order(ByteOrder.LITTLE_ENDIAN);
		int uncompressedSize = uncompressedSizeWrap.getInt();
		System.out.println("uncompressed size: " + uncompressedSize);
		ByteBuffer compressedSizeWrap = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 12 + offset, 16 + offset));
		compressedSizeWrap.order(ByteOrder.LITTLE_ENDIAN);
		int compressedSize = compressedSizeWrap.getInt();
		System.out.println("Compressed size: " + compressedSize);

		LZ4Factory factory = LZ4Factory.fastestInstance();
		LZ4FastDecompressor decompressor = factory.fastDecompressor();
		byte[] restored = new byte[uncompressedSize];
		try {
			decompressor.decompress(bytes, 20+offset, restored, 0, uncompressedSize);
		} catch(Exception e) {
			// On a decompression error, only the message is printed. The zero-filled or partly
			// filled buffer is still written below.
			System.err.println(e.getMessage());
		}

		Files.write(parentPath.resolve(resultFileName), restored);
	}

}
