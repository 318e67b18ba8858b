package com.obvovan.bflog.utils;

import com.obvovan.bflog.adapter.impl.BfloggerBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the logger's settings from a properties file among the application's assets.
 */
public class ResourceUtils {

    /**
     * The "common." entries: the values every log entry carries.
     */
    public static Map<String, String> getDefalutValuesForLog(String fileName) throws IOException {
        final Properties properties = load(fileName);
        final Map<String, String> values = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("common.")) {
                values.put(key, properties.getProperty(key));
            }
        }
        return values;
    }

    /**
     * The value of key, or null when the file lacks it.
     */
    public static String getStringProperty(String fileName, String key) throws IOException {
        return load(fileName).getProperty(key);
    }

    private static Properties load(String fileName) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = BfloggerBridge.getAssetManager().open(fileName)) {
            properties.load(in);
        }
        return properties;
    }
}
