package com.calvetro.csvUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the tests: writes and reads the small files that each test works on.
 */
public abstract class TempFileCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File write(String text) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
