package com.ellaza.mapdal;

/**
 * An asset stored inside the APK: its name and where its bytes stand in the APK.
 */
@Internal
public class MapResFile {
	/**
	 * A plain holder with public fields; nothing checks the values.
	 */
	public String fileName;
	public long offset;
	public long length;
}
