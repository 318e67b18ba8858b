package com.obvovan.mfc.phoenix.http.apache.patched;

import com.google.api.client.http.HttpMediaType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * One part of a multipart reply: its headers (names in lower case) and its body.
 */
public class MultipartHttpResponse {

    private final Map<String, String> headers;
    private final byte[] body;

    MultipartHttpResponse(Map<String, String> headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }

    private String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    /**
     * The name parameter of the part's Content-Disposition (form-data; name="Event"), or null.
     */
    public String getBodyName() {
        String disposition = getHeader("Content-Disposition");
        if (disposition == null) {
            return null;
        }
        for (String param : disposition.split(";")) {
            String[] pair = param.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("name")) {
                String value = pair[1].trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private String getContentType() {
        return getHeader("Content-Type");
    }

    /**
     * The charset parameter of the part's Content-Type, else UTF-8.
     */
    public Charset getContentCharset() {
        String type = getContentType();
        if (type != null) {
            try {
                Charset charset = new HttpMediaType(type).getCharsetParameter();
                if (charset != null) {
                    return charset;
                }
            } catch (RuntimeException ignored) {
                // malformed type or unknown charset: use the default
            }
        }
        return StandardCharsets.UTF_8;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(body);
    }
}
