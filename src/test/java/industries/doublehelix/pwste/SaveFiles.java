package industries.doublehelix.pwste;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

/**
 * Builds saves in the two layouts that the tool reads, from frames given as text.
 */
final class SaveFiles {

	private static final LZ4Compressor COMPRESSOR = LZ4Factory.fastestInstance().fastCompressor();

	/** In-progress save: the frame's size as a little-endian int at byte 16, its LZ4 block from byte 20. */
	static byte[] inProgress(String frame) {
		byte[] block = COMPRESSOR.compress(frame.getBytes());
		ByteBuffer save = ByteBuffer.allocate(20 + block.length).order(ByteOrder.LITTLE_ENDIAN);
		save.position(16);
		save.putInt(frame.length()).put(block);
		return save.array();
	}

	/**
	 * Combined save: records of a 20-byte header (sizes at +8 and +12) and an LZ4 block, in one
	 * Zstandard body at byte 28, its uncompressed length a little-endian long at byte 12.
	 */
	static byte[] combined(String... frames) {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for(String frame : frames) {
			byte[] block = COMPRESSOR.compress(frame.getBytes());
			ByteBuffer record = ByteBuffer.allocate(20 + block.length).order(ByteOrder.LITTLE_ENDIAN);
			record.position(8);
			record.putInt(frame.length()).putInt(block.length).position(20);
			record.put(block);
			records.writeBytes(record.array());
		}
		byte[] body = Zstd.compress(records.toByteArray());
		ByteBuffer save = ByteBuffer.allocate(28 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		save.position(12);
		save.putLong(records.size()).putLong(body.length).put(body);
		return save.array();
	}

}
