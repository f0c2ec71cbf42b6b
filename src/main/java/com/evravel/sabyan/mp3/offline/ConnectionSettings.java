package com.evravel.sabyan.mp3.offline;

/**
 * Connection settings of the app: whether the audio cache may use its files, and whether
 * downloads may start. Both allow by default.
 */
public class ConnectionSettings {

	static boolean allowed = true;

	static boolean downloadingAllowed = true;

	/**
	 * Returns true when the audio cache may check, use and delete its files.
	 */
	public static boolean isAllowed() {
		return allowed;
	}

	/**
	 * Returns true when tracks may be downloaded.
	 */
	public static boolean isDownloadingAllowed() {
		return downloadingAllowed;
	}
}
