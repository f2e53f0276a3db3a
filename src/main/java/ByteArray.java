/*
 * Wraps a fixed-capacity ByteBuffer whose single position is shared by every read and write, in
 * the buffer's default big-endian order. ExcelPak fills it and copies out its backing array.
 */
import java.nio.ByteBuffer;

public class ByteArray {
	private ByteBuffer bb;

	ByteArray(int len) {
		bb = ByteBuffer.allocate(len);
	}

	public byte get() {
		return bb.get();
	}

	/**
	 * Returns the whole backing array, not just the written part, so callers must pass the written
	 * size.
	 */
	public byte[] getArray() {
		return bb.array();
	}

	public int getInt() {
		return bb.getInt();
	}

	public boolean getBool() {
		return bb.get() != 0;
	}

	public long getLong() {
		return bb.getLong();
	}

	public short getShort() {
		return bb.getShort();
	}

	public ByteBuffer put(byte b) {
		return bb.put(b);
	}

	public ByteBuffer putInt(int value) {
		return bb.putInt(value);
	}

	public ByteBuffer putLong(long value) {
		return bb.putLong(value);
	}

	public ByteBuffer putShort(short value) {
		return bb.putShort(value);
	}

	public ByteBuffer putBool(boolean value) {
		return bb.put(value ? (byte) 1 : (byte) 0);
	}

	/**
	 * Writes a two-byte length followed by the UTF-8 bytes; because of the short cast this holds
	 * only up to 32767 bytes.
	 */
	public void putString(String value) throws Exception {
		byte[] bytes = value.getBytes("utf8");
		bb.putShort((short) bytes.length);
		if (!value.isEmpty())
			bb.put(bytes);
	}

	public int postion() {
		return bb.position();
	}

	public void postion(int newPosition) {
		bb.position(newPosition);
	}

}
