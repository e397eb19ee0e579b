package com.ellaza.mapdal;

/**
 * A GPS fix as the engine takes it: positions in 1e-5 degrees, speed in m/s x 128, ori in degrees
 * counter-clockwise from east, hop twice the accuracy in metres.
 */
public class MapbarGpsInfo {
	public boolean valid;
	/**
	 * Example: a longitude of 116.5 degrees is stored as 11650000.
	 */
	public int longitude;
	public int latitude;
	public int altitude;
	public int hop;
	public int ori;
	/**
	 * Example: 10 m/s is stored as 1280.
	 */
	public int speed;
}
