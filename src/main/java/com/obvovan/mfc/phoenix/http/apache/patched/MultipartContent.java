/*
 * Reads a multipart body into memory, splits it into parts, and hands them out through an
 * iterator. The constructor works in a fixed order. It takes the boundary from the content type,
 * reads the stream to its end and closes it, then parses the bytes. For each part, parse finds the
 * span between two delimiters. part then splits that span into lower-cased headers and body bytes.
 * It does all of this before the first call to hasNext or next.
 */
package com.obvovan.mfc.phoenix.http.apache.patched;

import com.google.api.client.http.HttpMediaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The parts of a multipart reply (RFC 2046), read whole from the stream, which is closed.
 */
public class MultipartContent implements Iterator<MultipartHttpResponse> {

    /**
     * Every part is parsed in the constructor, so iterating never touches the stream.
     */
    private final Iterator<MultipartHttpResponse> parts;

    /**
     * @param contentType the reply's Content-Type, e.g. multipart/form-data; boundary=xyz
     * @throws IOException when the type names no boundary or the body cannot be read
     */
    public MultipartContent(InputStream in, String contentType) throws IOException {
        String boundary = null;
        try {
            // A null type skips parsing. A malformed type makes HttpMediaType throw
            // IllegalArgumentException, which leaves the boundary null.
            boundary = contentType == null ? null : new HttpMediaType(contentType).getParameter("boundary");
        } catch (IllegalArgumentException e) {
            // malformed type: no boundary
        }
        // An empty boundary would make the delimiter just "--", which would match any double dash
        // in the body.
        if (boundary == null || boundary.isEmpty()) {
            throw new IOException("not a multipart content type: " + contentType);
        }
        byte[] data;
        try {
            data = readAll(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // ISO-8859-1 turns each character into one byte, so boundary "xyz" gives the 5-byte
        // delimiter "--xyz".
        this.parts = parse(data, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1)).iterator();
    }

    @Override
    public boolean hasNext() {
        return parts.hasNext();
    }

    @Override
    public MultipartHttpResponse next() {
        if (!parts.hasNext()) {
            throw new NoSuchElementException();
        }
        return parts.next();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // The loop stops only when read returns -1. A zero-length read just goes round again.
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static List<MultipartHttpResponse> parse(byte[] data, byte[] delimiter) {
        List<MultipartHttpResponse> list = new ArrayList<>();
        // Bytes before the first delimiter (the preamble) are never part of any part.
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            // Skips the rest of the delimiter line, including its line break, so start is the
            // first header byte.
            start = skipLine(data, start);
            int next = indexOf(data, delimiter, start);
            // A span with no delimiter after it is dropped rather than taken to the end of the
            // data.
            if (next < 0) {
                break;
            }
            // the line break before the next delimiter belongs to it
            int end = next;
            // For "body\r\n--xyz", the \n and then the \r are stepped over, so end lands just
            // after "body".
            if (end > start && data[end - 1] == '\n') end--;
            if (end > start && data[end - 1] == '\r') end--;
            list.add(part(data, start, end));
            pos = next;
        }
        return list;
    }

    private static MultipartHttpResponse part(byte[] data, int start, int end) {
        Map<String, String> headers = new LinkedHashMap<>();
        int pos = start;
        while (pos < end) {
            int eol = skipLine(data, pos);
            // trim drops the trailing \r\n, so an empty line marks the end of the headers.
            String line = new String(data, pos, eol - pos, StandardCharsets.ISO_8859_1).trim();
            pos = eol;
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            // Lines with no colon, or one at index 0, are ignored. A repeated header name keeps
            // its last value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // If no blank line comes before end, skipLine can step past end. Math.min then gives an
        // empty body.
        return new MultipartHttpResponse(headers, Arrays.copyOfRange(data, Math.min(pos, end), end));
    }

    /** Index just past the next line break (or the end of the data). */
    private static int skipLine(byte[] data, int pos) {
        while (pos < data.length && data[pos] != '\n') {
            pos++;
        }
        // With no \n left, the result is data.length.
        return Math.min(pos + 1, data.length);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
