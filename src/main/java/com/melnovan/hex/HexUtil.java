/*
 * Converts between bytes, 16-bit values and hexadecimal text. toHexString writes bytes as
 * uppercase pairs joined by a delimiter, optionally in reverse order. hexToBytes parses text back,
 * either as a continuous run of digits or as delimiter-separated fields, and reports bad digits
 * through HexException.
 */
package com.melnovan.hex;

import java.util.Formatter;

public class HexUtil {

	public static byte lowByte(short value) {
		return (byte) (value & 0xFF);
	}

	public static byte highByte(short value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static byte lowByte(int value) {
		return (byte) (value & 0xFF);
	}

	public static byte highByte(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static byte[] toBytesLittleEndian(short value) {
		return new byte[] { lowByte(value), highByte(value) };
	}

	public static byte[] toBytesBigEndian(short value) {
		return new byte[] { highByte(value), lowByte(value) };
	}

	public static short toShort(byte high, byte low) {
		// Masking low prevents sign extension: toShort(0x12, (byte) 0x80) is 0x1280, whereas an
		// unmasked -128 would give 0x1180.
		return (short) ((high << 8) + (low & 0xFF));
	}

	public static byte hexPairToByte(char highChar, char lowChar) throws HexException {
		// The explicit check matters because Character.digit accepts non-ASCII digits and returns
		// -1 for other characters instead of failing.
		if (!isHexDigit(highChar) || !isHexDigit(lowChar)) {
			throw new HexException("Not proper hex char");
		}
		return (byte) ((Character.digit(highChar, 16) << 4) + Character.digit(lowChar, 16));
	}

	public static boolean isHexDigit(char c) {
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	private static boolean isPrintable(char ch) {
		return ch >= 32 && ch < 127;
	}

	public static String toHex(byte b) {
		return String.format("%02X", b);
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, " ", false);
	}

	public static String toHexString(byte[] bytes, String deli) {
		return toHexString(bytes, deli, false);
	}

	public static String toHexString(byte[] bytes, String deli, boolean reversed) {
		if (bytes == null) {
			return null;
		}
		if (deli == null) {
			deli = "";
		}
		int length = bytes.length;
		// An empty array gives a loopLen of -1, so neither loop runs and the result is empty. The
		// last byte written gets no delimiter: {0x0A, 0xFF} with ":" gives "0A:FF", or "FF:0A"
		// when reversed.
		int loopLen = length - 1;
		String pattern = "%02X" + deli;

		StringBuilder sb = new StringBuilder(length * (2 + deli.length()));
		Formatter f = new Formatter(sb);

		if (reversed) {
			for (int i = loopLen; i >= 0; i--) {
				if (i == 0) {
					f.format("%02X", bytes[i]);
				} else {
					f.format(pattern, bytes[i]);
				}
			}
		} else {
			for (int i = 0; i <= loopLen; i++) {
				if (i == loopLen) {
					f.format("%02X", bytes[i]);
				} else {
					f.format(pattern, bytes[i]);
				}
			}
		}
		f.close();
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex, String deli) throws HexException {
		if (hex == null || hex.isEmpty()) {
			return null;
		}
		if (deli == null || deli.isEmpty()) {
			// An odd digit count is padded on the left, so "ABC" parses as 0x0A, 0xBC.
			if (hex.length() % 2 == 1) {
				hex = "0" + hex;
			}
			int length = hex.length();
			byte[] bytes = new byte[length / 2];
			for (int i = 0; i < length; i += 2) {
				bytes[i / 2] = hexPairToByte(hex.charAt(i), hex.charAt(i + 1));
			}
			return bytes;
		} else {
			// split treats deli as a regular expression and drops trailing empty fields. Within a
			// field, an empty string becomes 0x00, a single digit is left-padded, and only the
			// last two characters count, so "1234" yields 0x34.
			String[] hexes = hex.split(deli);
			int length = hexes.length;
			byte[] bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				String h = hexes[i];
				if (h.isEmpty()) {
					h = "00";
				} else if (h.length() == 1) {
					h = "0" + h;
				}
				bytes[i] = hexPairToByte(h.charAt(h.length() - 2), h.charAt(h.length() - 1));
			}
			return bytes;
		}
	}

	public static class HexException extends Exception {

		public HexException() {
			super();
		}

		public HexException(String error) {
			super(error);
		}
	}

}
