package com.nortebex.dsi;

public class ProductVersion {
	public static final String VER_PRODUCTVERSION =  "10.1.17.1129" ;
	public static final int VER_MAJOR;
	public static final int VER_MINOR;
	
	static {

		// Parse the VER_PRODUCTVERSION to find the Major and Minor versions.
		String[] versionNumbers = VER_PRODUCTVERSION.split("\\.");
		// The first two dot-separated fields are parsed, so "10.1.17.1129" gives major 10 and
		// minor 1.
		VER_MAJOR = Integer.parseInt(versionNumbers[0]);
		VER_MINOR = Integer.parseInt(versionNumbers[1]);
	}
}
