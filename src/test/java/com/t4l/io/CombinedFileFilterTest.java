/*
 * Checks that CombinedFileFilter accepts a file when any of its entries does, with
 * java.io.FileFilter and FilenameFilter entries mixed, nested filters and filters added later.
 */
package com.t4l.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Test;

public class CombinedFileFilterTest {
	@Test
	public void acceptsWhenAnyEntryAccepts() {
		java.io.FileFilter png = new java.io.FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".png");
			}
		};
		FilenameFilter ibf = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".ibf");
			}
		};
		CombinedFileFilter filter = new CombinedFileFilter(png, ibf);
		assertTrue(filter.accept(new File("/tmp/a.png")));
		assertTrue(filter.accept(new File("/tmp"), "b.ibf"));
		assertFalse(filter.accept(new File("/tmp/c.txt")));
		// With no entries, nothing is accepted.
		assertFalse(new CombinedFileFilter().accept(new File("/tmp/a.png")));

		// The cast picks which add overload takes the nested filter, since it can be passed as
		// either kind.
		filter.add((java.io.FileFilter) new CombinedFileFilter(new java.io.FileFilter() {
			public boolean accept(File f) {
				return f.getName().endsWith(".txt");
			}
		}));
		assertTrue(filter.accept(new File("/tmp/c.txt")));
	}
}
