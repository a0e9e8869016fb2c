/*
 * Converts byte counts, seconds and ratios into display strings. A byte size is scaled by the
 * first unit in sizeArray, largest first, that gives a value of at least 1. The unit name at the
 * same index comes from sizeUnitsArray or a localized bytesizes resource array. The other helpers
 * format elapsed time as a counter, format percentages, round up to a power of two and narrow a
 * long to an int.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.content.res.Resources;

public final class MathUtils {
	private static final String TAG = "MathUtils";

	private static final int SECONDS_PER_HOUR = 60 * 60;
	
	public static final long KB_IN_BYTES = 1024L;
	/**
	 * Binary units: MB is 1,048,576 bytes, GB is 2^30 and TB is 2^40.
	 */
	public static final long MB_IN_BYTES = KB_IN_BYTES * KB_IN_BYTES;
	public static final long GB_IN_BYTES = KB_IN_BYTES * MB_IN_BYTES;
	public static final long TB_IN_BYTES = KB_IN_BYTES * GB_IN_BYTES;
	
	/**
	 * Ordered from largest to smallest with 1 last, so the size loops stop at the largest unit
	 * that fits; sizeUnitsArray must keep the same order and length.
	 */
	static final long[] sizeArray = { TB_IN_BYTES, GB_IN_BYTES, MB_IN_BYTES, KB_IN_BYTES, 1L };
	static final String[] sizeUnitsArray = { "TB", "GB", "MB", "KB", "bytes" };

	public static long bytesToGigabytes(long bytes) {
		// Integer division truncates, so 1.9 GB worth of bytes gives 1.
		return bytes / GB_IN_BYTES;
	}
	
	public static long bytesToKilobytes(long bytes) {
		return bytes / KB_IN_BYTES;
	}

	public static long bytesToMegabytes(long bytes) {
		return bytes / MB_IN_BYTES;
	}

	public static long bytesToTerabytes(long bytes) {
		return bytes / TB_IN_BYTES;
	}
	
	public static String formatCounterString(int numSecs) {
		String figuredString = "0:00";
		
		// Hours appear only from 3600 seconds on: 3725 gives "1:02:05", 65 gives "1:05", and 0 or
		// a negative count gives "0:00".
		if (numSecs >= SECONDS_PER_HOUR) {
			figuredString = String.format("%d:%02d:%02d", (numSecs / SECONDS_PER_HOUR), ((numSecs % SECONDS_PER_HOUR) / 60), (numSecs % 60));
		} else if (numSecs > 0) {
			figuredString = String.format("%d:%02d", (numSecs / 60), (numSecs % 60));
			
		}
		
		return figuredString;
	}

	public static String formatCounterStringFromMillisecs(int millisecs) {
		// Truncates to whole seconds, so 1999 ms shows as "0:01".
		int numSecs = millisecs / 1000;

		return formatCounterString(numSecs);
	}
	
	/**
	 * Finds the nearest power of 2 (above or equal) to the specified number
	 * @param number the number to round up to a power of 2
	 * @return the nearest power of 2 above or equal to number
	 */
	public static int getNearestPower2(int number) {
		int n = number;
		// Decrementing first keeps exact powers unchanged, and the shifts copy the highest set bit
		// into every lower bit. 5 becomes 4, then 7, then 8, while 8 becomes 7 and then 8 again.
		// Zero gives 0, and a value just above 2^30 overflows to Integer.MIN_VALUE.
		n--;
		n |= n >>> 1;
		n |= n >>> 2;
		n |= n >>> 4;
		n |= n >>> 8;
		n |= n >>> 16;
		n++;

		return n;
	}

	public static String getPercentString(int numerator, int denominator) {
		// %.0f rounds half up, so 2 of 3 shows as "67%".
		return String.format("%.0f%%", ((double) numerator / (double) denominator) * 100);
	}

	public static String getPercentString(int numerator, int denominator, String formatString) {
		// formatString receives the percentage as its only argument, so "%.1f%%" turns 1 of 3 into
		// "33.3%".
		return String.format(formatString, ((double) numerator / (double) denominator) * 100);
	}

	public static String getProgressSizeString(long bytes, long totalBytes) {
		return getProgressSizeString(bytes, totalBytes, "%.2f of %.2f %s", sizeUnitsArray);
	}

	public static String getProgressSizeString(long bytes, long totalBytes, String formatString) {
		return getProgressSizeString(bytes, totalBytes, formatString, sizeUnitsArray);
	}

	public static String getProgressSizeString(long bytes, long totalBytes, String formatString, String[] units) {
		String strSize = "0 of <unknown> bytes";
		
		// A units array shorter than sizeArray falls back to the defaults, which keeps units[idx]
		// in range.
		if (units == null || units.length < sizeArray.length) {
			units = sizeUnitsArray;
		}
		
		double dSize;
		double dBytes = (double)totalBytes;
		double dComp;

		for (int idx = 0, length = sizeArray.length; idx < length; idx++) {
			// The unit is chosen from totalBytes alone and bytes is scaled by the same unit, so
			// 524,288 of 2,097,152 gives "0.50 of 2.00 MB". A total below 1 byte keeps the "0 of
			// <unknown> bytes" text.
			dSize = dBytes / sizeArray[idx];
			if (dSize >= 1f) {
				dComp = (double)bytes / (double)sizeArray[idx];
				strSize = String.format(formatString, dComp, dSize, units[idx]);
				break;
			}
		}
		
		return strSize;		
	}
	
	public static String getProgressSizeString(Context context, long bytes, long totalBytes, String formatString) {
		String[] sizeUnits = sizeUnitsArray;
		
		if (context != null) {
			Resources res = context.getResources();
			
			if (res != null) {
				try {			
					// A missing array, or one shorter than sizeArray, leaves the default unit
					// names in use.
					String[] testUnits = res.getStringArray(R.array.bytesizes);
			
					if (testUnits != null && testUnits.length >= sizeArray.length) {
						sizeUnits = testUnits;
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}				
			}
		}
		

		return getProgressSizeString(bytes, totalBytes, formatString, sizeUnits);
	}
	
	public static String getSizeString(long bytes) {
		return getSizeString(bytes, "%.2f %s", sizeUnitsArray);
	}

	public static String getSizeString(long bytes, String formatString) {
		return getSizeString(bytes, formatString, sizeUnitsArray);
	}
	
	private static String getSizeString(long bytes, String formatString, String[] units) {
		String strSize = "<unknown> bytes";
		
		if (units == null || units.length < sizeArray.length) {
			units = sizeUnitsArray;
		}
		
		double dSize;
		double dBytes = (double)bytes;

		for (int idx = 0, length = sizeArray.length; idx < length; idx++) {
			dSize = dBytes / sizeArray[idx];
			// 1536 bytes first reaches 1 at KB and formats as "1.50 KB"; 0 or a negative count
			// matches no unit and returns "<unknown> bytes".
			if (dSize >= 1f) {
				strSize = String.format(formatString, dSize, units[idx]);
				break;
			}
		}
		
		return strSize;		
	}
	
	public static String getSizeString(Context context, long bytes, String formatString) {
		String[] sizeUnits = sizeUnitsArray;
		
		if (context != null) {
			Resources res = context.getResources();
			
			if (res != null) {
				try {			
					String[] testUnits = res.getStringArray(R.array.bytesizes);
			
					if (testUnits != null && testUnits.length >= sizeArray.length) {
						sizeUnits = testUnits;
					}
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}				
			}
		}
		

		return getSizeString(bytes, formatString, sizeUnits);
	}
	
	public static int safeLongToInt(long l) {
		// Throws instead of letting the cast keep only the low 32 bits, so 2^32 is rejected rather
		// than turned into 0.
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException
			(l + " cannot be cast to int without changing its value.");
		}
		
		return (int) l;
	}
}
