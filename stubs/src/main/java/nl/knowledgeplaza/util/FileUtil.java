// Stand-in for the maker's util library (not on any registry): only the members this project calls.
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
	public static void writeToFile(File pFile, boolean pAppend, String pText) {
		try (Writer lWriter = new OutputStreamWriter(new FileOutputStream(pFile, pAppend), StandardCharsets.UTF_8)) {
			lWriter.write(pText);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not write " + pFile, e);
		}
	}

	public static String readIntoString(File pFile) throws IOException {
		return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
	}
}
