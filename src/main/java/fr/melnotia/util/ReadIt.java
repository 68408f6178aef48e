package fr.melnotia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a server's answer whole, as it was sent; callers trim or strip newlines themselves.
 */
public class ReadIt {

    public static StringBuffer readIt(InputStream stream) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        StringBuffer content = new StringBuffer();
        char[] buffer = new char[1024];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            content.append(buffer, 0, read);
        }
        return content;
    }
}
