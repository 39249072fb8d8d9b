/*
 * Provides six comparators for sorting file listings by name, size or last-modified time, each in
 * ascending (A) or descending (D) order. All of them place every directory ahead of every plain
 * file, whatever the direction. Only entries of the same kind, two directories or two files, are
 * ordered by the chosen key.
 */
package com.lantetro.player.logic;

import java.io.File;
import java.util.Comparator;

public class CompareFiles {

	/**
	 * Names are lower-cased before comparing, so case is ignored: for "Readme" and "alpha",
	 * "readme".compareTo("alpha") is positive and alpha sorts first.
	 */
	public Comparator<? super File> filecomparatorNameA = new Comparator<File>() {
		public int compare(File file1, File file2) {
			if (file1.isDirectory()) {
				if (file2.isDirectory()) {
					return file1.getName().toLowerCase()
							.compareTo(file2.getName().toLowerCase());
				} else {
					return -1;
				}
			} else {
				if (file2.isDirectory()) {
					return 1;
				} else {
					return file1.getName().toLowerCase()
							.compareTo(file2.getName().toLowerCase());
				}
			}
		}
	};

	/**
	 * The order is reversed by swapping the operands rather than negating a result, so both the
	 * name and the directory-first rule stay consistent.
	 */
	public Comparator<? super File> filecomparatorNameD = new Comparator<File>() {
		public int compare(File file1, File file2) {
			if (file1.isDirectory()) {
				if (file2.isDirectory()) {
					return file2.getName().toLowerCase()
							.compareTo(file1.getName().toLowerCase());
				} else {
					// This stays -1 in descending order because only the key is reversed, not the
					// directory grouping.
					return -1;
				}
			} else {
				if (file2.isDirectory()) {
					return 1;
				} else {
					return file2.getName().toLowerCase()
							.compareTo(file1.getName().toLowerCase());
				}
			}
		}
	};

	public Comparator<? super File> filecomparatorSizeA = new Comparator<File>() {
		public int compare(File f1, File f2) {
			if (f1.isDirectory()) {
				if (f2.isDirectory()) {
					// Long.compareTo is used instead of subtracting lengths, which could overflow
					// an int for large files.
					return Long.valueOf(f1.length()).compareTo(
							Long.valueOf(f2.length()));
				} else {
					return -1;
				}
			} else {
				if (f2.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(f1.length()).compareTo(
							Long.valueOf(f2.length()));
				}
			}
		}
	};

	public Comparator<? super File> filecomparatorSizeD = new Comparator<File>() {
		public int compare(File f1, File f2) {
			if (f1.isDirectory()) {
				if (f2.isDirectory()) {
					return Long.valueOf(f2.length()).compareTo(
							Long.valueOf(f1.length()));
				} else {
					return -1;
				}
			} else {
				if (f2.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(f2.length()).compareTo(
							Long.valueOf(f1.length()));
				}
			}
		}
	};

	public Comparator<? super File> filecomparatorDateA = new Comparator<File>() {
		public int compare(File f1, File f2) {
			if (f1.isDirectory()) {
				if (f2.isDirectory()) {
					// File.lastModified returns 0 for a missing file, so such entries sort as the
					// oldest.
					return Long.valueOf(f1.lastModified()).compareTo(
							Long.valueOf(f2.lastModified()));
				} else {
					return -1;
				}
			} else {
				if (f2.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(f1.lastModified()).compareTo(
							Long.valueOf(f2.lastModified()));
				}
			}
		}
	};

	public Comparator<? super File> filecomparatorDateD = new Comparator<File>() {
		public int compare(File f1, File f2) {
			if (f1.isDirectory()) {
				if (f2.isDirectory()) {
					return Long.valueOf(f2.lastModified()).compareTo(
							Long.valueOf(f1.lastModified()));
				} else {
					return -1;
				}
			} else {
				if (f2.isDirectory()) {
					return 1;
				} else {
					return Long.valueOf(f2.lastModified()).compareTo(
							Long.valueOf(f1.lastModified()));
				}
			}
		}
	};
}
