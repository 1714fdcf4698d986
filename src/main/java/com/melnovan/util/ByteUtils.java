/*
 * Converts between numbers, bytes and hex text: it splits 16-bit values into bytes in either
 * order, joins two bytes back, and formats or parses uppercase hex with an optional separator.
 * Parse errors surface as the checked HexException.
 */
package com.melnovan.util;

import java.util.Formatter;

public class ByteUtils {
	
	public static class HexException extends Exception{
		public HexException() {
			super();
		}

		public HexException(String s) {
			super(s);
		}
	}
	
	public static byte lowByte(short value){
		return (byte) (value & 0xFF);
	}
	
	public static byte highByte(short value){
		// Shifts and then masks, so the sign of the input does not matter: 0x1234 gives 0x12 here
		// and 0x34 from lowByte.
		return (byte) ((value >> 8) & 0xFF);
	}

    public static byte lowByte(int value){
        return (byte) (value & 0xFF);
    }

    public static byte highByte(int value){
        return (byte) ((value >> 8) & 0xFF);
    }
	
	public static byte[] toLeBytes(short value){
		return new byte[]{lowByte(value), highByte(value)};
	}
	
	public static byte[] toBeBytes(short value){
		return new byte[]{highByte(value), lowByte(value)};
	}
	
	public static short toShort(byte highByte, byte lowByte){
		// The high byte is sign-extended by the shift while the low byte is first masked to
		// 0..255; for example 0x12 and (byte)0xFF give 0x1200 + 0xFF = 0x12FF.
		return (short) (((highByte << 8) + (lowByte & 0xFF)));
	}
	
	public static byte hexPairToByte(char highNibble, char lowNibble) throws HexException{
		if(!isHexChar(highNibble) || !isHexChar(lowNibble)){
			throw new HexException("Not proper hex char");
		}
		
		// Example: 'a' and 'F' give (10 << 4) + 15 = 175, which the cast stores as (byte)0xAF.
		return (byte) ((Character.digit(highNibble, 16) << 4) + (Character.digit(lowNibble, 16)));
	}
	
	public static boolean isHexChar(char c){
		return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'));
	}
	
	private static boolean isPrintable(char c){
		return (c >= ' ' && c < 127);
	}
	
	/**
	 * @return Uppercase
	 */
	public static String toHex(byte b){
		return String.format("%02X", b);
	}
	
	/**
	 * @return Uppercase
	 */
	public static String toHexString(byte[] bytes){
		return toHexString(bytes," ",false);
	}
	
	/**
	 * @return Uppercase
	 */
	public static String toHexString(byte[] bytes,String separator){
		return toHexString(bytes,separator,false);
	}
	
	/**
	 * @return Uppercase
	 */
	public static String toHexString(byte[] bytes,String separator,boolean reverse){
		if(bytes == null){
			return null;
		}
		
		if(separator == null){
			separator = "";
		}
		
		final int bytesLength	= bytes.length;
		final int lastIndex		= bytesLength -1;
		// The separator follows each byte except the one written last, so {0x01, 0x0A} with " "
		// gives "01 0A", or "0A 01" when reversed.
		final String format		= "%02X" + separator;
		final StringBuilder str = new StringBuilder(bytesLength * (2 + separator.length()));
		final Formatter formatter = new Formatter(str);
		
		if(reverse){
			for(int i = lastIndex; i >= 0 ; i--){
				if(i == 0){
					formatter.format("%02X", bytes[i]);
				}else{
					formatter.format(format, bytes[i]);
				}
			}
		}else{
			for(int i = 0; i <= lastIndex ; i++){		
				if(i == lastIndex){
					// A Byte formats with %X as its unsigned value, so -1 prints as FF.
					formatter.format("%02X", bytes[i]);
				}else{
					formatter.format(format, bytes[i]);
				}
			}
		}
		formatter.close();
		return str.toString();
	}
	
	/**
	 * Parses hex text, split by the separator if one is given.
	 * @return null for null or empty input
	 */
	public static byte[] hexToBytes(String hex, String separator) throws HexException{
		if(hex == null || hex.isEmpty()){
			return null;
		}
		
		if(separator == null || separator.isEmpty()){
			final int inputLen = hex.length();
			// Odd length is padded on the left, so "ABC" parses as "0ABC" into {0x0A, 0xBC}.
			if(inputLen % 2 == 1){
				//leading 0
				hex = "0" + hex;
			}
			
			final int len = hex.length();
			final byte[] result = new byte[len/2];
			
			for(int i = 0; i < len ; i+=2 ){
				result[i/2] = hexPairToByte(hex.charAt(i), hex.charAt(i+1));
			}
			return result;
		}else{
			// String.split treats the separator as a regular expression and drops trailing empty
			// pieces.
			String[] values = hex.split(separator);
			int len = values.length;
			final byte[] result = new byte[len];
			for(int i = 0; i < len ; i++){
				final String str = values[i];
				// Empty pieces become 0x00, single digits get a leading zero, and longer pieces
				// keep only their last two characters, so "1FF" yields 0xFF.
				final String padded = str.isEmpty() ? "00" : (str.length() == 1 ? "0" + str : str);
				final int lastIndex = padded.length() -1; 
				result[i] = hexPairToByte(padded.charAt(lastIndex -1), padded.charAt(lastIndex));
			}
			
			return result;
		}
	}

	
}
