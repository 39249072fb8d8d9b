package com.lantetro.player.logic;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds removable storage by reading the kernel's mount table.
 */
public class GetExternalStorage {

	/**
	 * Mount points of removable cards, read from /proc/mounts: card file systems mounted under
	 * /storage or /mnt, other than the primary storage.
	 */
	public static List<String> getExternalMounts() {
		List<String> mounts = new ArrayList<String>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = br.readLine()) != null) {
				// A mount line is space separated: device, mount point, file system type, options,
				// e.g. "/dev/x /storage/card vfat rw 0 0" gives /storage/card.
				String[] parts = line.split(" ");
				// The contains check drops a mount point that appears on more than one line.
				if (parts.length > 2
						&& (parts[2].equals("vfat") || parts[2].equals("exfat") || parts[2].equals("sdcardfs"))
						&& (parts[1].startsWith("/storage") || parts[1].startsWith("/mnt"))
						&& !parts[1].equals(primary) && !mounts.contains(parts[1])) {
					mounts.add(parts[1]);
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mounts;
	}
}
