/*
 * Sends files to a URL as one multipart/form-data POST and returns the reply's lines. The
 * constructor opens the connection and its output stream, each addFilePart writes one part between
 * boundary lines, and finish writes the closing boundary and then reads the status and the body.
 * Calls must come in that order, with finish last and only once, since it closes the stream.
 */
package fr.melnotia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends files in one multipart/form-data POST.
 */
public class MultipartUtility {

    /**
     * Multipart headers and boundary lines end in CR LF, so every line break written here uses it.
     */
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(30000 /* milliseconds */);
        conn.setConnectTimeout(30000 /* milliseconds */);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so every setting above must come first, and the headers can no
        // longer change after it.
        outputStream = conn.getOutputStream();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int read;
            // Copies 4096 bytes at a time and writes only the count read, so a short last chunk
            // adds no stale bytes.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        write(LINE_FEED);
    }

    /**
     * Ends the request and returns the answer's lines; an error status is an IOException.
     */
    public List<String> finish() throws IOException {
        // The final boundary carries a trailing "--", which tells the server no part follows.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        int status = conn.getResponseCode();
        // Only 200 to 299 pass; a 404 or 500, say, disconnects and throws before any body is read.
        if (status < 200 || status > 299) {
            conn.disconnect();
            throw new IOException("Server returned status " + status);
        }

        List<String> response = new ArrayList<>();
        InputStream is = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            reader.close();
            conn.disconnect();
        }
        return response;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
