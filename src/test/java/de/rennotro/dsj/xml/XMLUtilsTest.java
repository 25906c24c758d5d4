package de.rennotro.dsj.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.rennotro.dsj.DSJException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XMLUtilsTest {

	@Test
	public void savingIntoAMissingFolderReportsTheFailure() throws Exception {
		File dir = Files.createTempDirectory("dsj").toFile();
		File target = new File(new File(dir, "missing"), "dsj.xml");
		try {
			XMLUtils.saveDocument(XMLUtils.buildDocument("<setup/>"), target.getPath());
			fail("nothing was written, but the save returned normally");
		} catch (DSJException e) {
			assertEquals(-100, e.getErrorCode());
		}
		dir.delete();
	}
}
