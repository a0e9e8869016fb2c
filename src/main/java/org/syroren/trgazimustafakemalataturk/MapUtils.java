/*
 * Writes a map of string keys to Parcelable values into a Parcel and reads it back. Each map is
 * stored as its keys in a string array followed by a Bundle holding each value under its key. The
 * sized variants put the entry count before both and write nothing else for an empty map. A map
 * written in one format must be read with the matching method, since the reader consumes the same
 * fields in the same order.
 */
package org.syroren.trgazimustafakemalataturk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MapUtils {
	private static final String TAG = "MapUtils";

	private static final String[] NO_KEYS  = new String[0];
	
	/**
	 * A null parcel yields an empty map; values are cast to vClass, so a value of another type
	 * throws ClassCastException.
	 */
	public static <V extends Parcelable> Map<String, V> readMap(Parcel parcel, Class<? extends V> vClass) {
		Map<String, V> map = new HashMap<String, V>();		
		
		if (parcel != null) {
			String[] keys = parcel.createStringArray();
			
			// The class loader of vClass lets the Bundle rebuild the app's own Parcelable types.
			Bundle bundle = parcel.readBundle(vClass.getClassLoader());
			
			for (String key : keys) {
				map.put(key, vClass.cast(bundle.getParcelable(key)));
			}
		}
		
		return map;		
	}
	
	/**
	 * Fills the caller's map in place: old entries are cleared first, and a null map returns
	 * before anything is read, leaving the parcel position unchanged.
	 */
	public static <V extends Parcelable> void readMap(Map<String, V> map, Parcel parcel, Class<V> vClass) {
		if (map == null) {
			return;
		}
		
		map.clear();
		
		if (parcel == null) {
			return;
		}
		
		String[] keys = parcel.createStringArray();
		
		Bundle bundle = parcel.readBundle(vClass.getClassLoader());
		
		for (String key : keys) {
			map.put(key, vClass.cast(bundle.getParcelable(key)));
		}
	}
	
	public static <V extends Parcelable> Map<String, V> readSizedMap(Parcel parcel, Class<? extends V> vClass) {
		Map<String, V> map = new HashMap<String, V>();		
		
		if (parcel != null) {
			int size = parcel.readInt();

			// A count of 0 means the writer stored no keys or Bundle, so reading them here would
			// consume fields that belong to what follows.
			if (size > 0) {
				String[] keys = parcel.createStringArray();

				Bundle bundle = parcel.readBundle(vClass.getClassLoader());

				for (String key : keys) {
					map.put(key, vClass.cast(bundle.getParcelable(key)));
				}
			}
		}
		
		return map;		
	}	

	public static <V extends Parcelable> void readSizedMap(Map<String, V> map, Parcel parcel, Class<V> vClass) {
		if (map == null) {
			return;
		}
		
		map.clear();
		
		if (parcel == null) {
			return;
		}
		
		int size = parcel.readInt();

		if (size > 0) {
			String[] keys = parcel.createStringArray();

			Bundle bundle = parcel.readBundle(vClass.getClassLoader());

			for (String key : keys) {
				map.put(key, vClass.cast(bundle.getParcelable(key)));
			}
		}		
	}	

	public static void writeMap(Map<String, ? extends Parcelable> map, Parcel parcel) {
		// A null map and an empty map are written the same way, so both read back as an empty map.
		if (map == null || map.size() <= 0) {
			parcel.writeStringArray(NO_KEYS);
			parcel.writeBundle(Bundle.EMPTY);
		} else {
			Bundle bundle = new Bundle();

			for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
				bundle.putParcelable(entry.getKey(), entry.getValue());
			}

			Set<String> keys = map.keySet();

			parcel.writeStringArray(keys.toArray(new String[keys.size()]));
			parcel.writeBundle(bundle);
		}		
	}
	
	public static void writeSizedMap(Map<String, ? extends Parcelable> map, Parcel parcel) {
		if (map == null || map.size() <= 0) {
			// Only the count is written for an empty map, matching readSizedMap, which reads keys
			// and Bundle only when the count is above 0.
			parcel.writeInt(0);
		} else {
			parcel.writeInt(map.size());
			
			Set<String> keys;
			
			if (map != null) {
				keys = map.keySet();
			} else {
				keys = Collections.emptySet();
			}
				
			Bundle bundle = new Bundle();

			for (String key : keys) {
				bundle.putParcelable(key, map.get(key));
			}

			parcel.writeStringArray(keys.toArray(new String[0]));
			parcel.writeBundle(bundle);
		}		
	}	

}
