/*
 * Reads and writes whole files as byte arrays.
 */
package fiscalCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
    public static byte[] readFile(final String fileName) throws IOException {
        final File file = new File(fileName);
        final long fileLen = file.length();
        // The buffer is sized to the file length cast to int, and a single read must fill it; a
        // shorter count raises an IOException naming both counts.
        final byte[] contents = new byte[(int)fileLen];
        final FileInputStream fis = new FileInputStream(file);
        final int readCount = fis.read(contents);
        if (readCount != fileLen) {
            throw new IOException("Only read " + readCount + " of " + fileLen + " for " + file);
        }
        fis.close();
        return contents;
    }
    
    /**
     * FileOutputStream creates the file or truncates an existing one before writing.
     */
    public static void writeFile(final String fileName, final byte[] contents) throws IOException {
        final FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(contents);
        fos.close();
    }
}
