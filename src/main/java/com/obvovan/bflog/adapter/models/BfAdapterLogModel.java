package com.obvovan.bflog.adapter.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The terminal's values every log entry carries. toMap gives the set fields as
 * "common.terminal.&lt;field&gt;" and the misc entries under their own keys; unset fields are left
 * out, so a partly filled model only overrides what it sets.
 */
public class BfAdapterLogModel {

    public final Common common = new Common();
    public final Map<String, String> misc = new HashMap<String, String>();

    public static class Common {
        public final Terminal terminal = new Terminal();
    }

    public static class Terminal {
        public String clientId;
        public String modelName;
        public String os;
        public String osVersion;
        public String cpuInfo;
        public String ipAddress;
        public String macAddress;
        public String language;
        public String country;
    }

    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<String, String>();
        final Terminal t = common.terminal;
        put(map, "clientId", t.clientId);
        put(map, "modelName", t.modelName);
        put(map, "os", t.os);
        put(map, "osVersion", t.osVersion);
        put(map, "cpuInfo", t.cpuInfo);
        put(map, "ipAddress", t.ipAddress);
        put(map, "macAddress", t.macAddress);
        put(map, "language", t.language);
        put(map, "country", t.country);
        map.putAll(misc);
        return map;
    }

    private static void put(Map<String, String> map, String field, String value) {
        if (value != null) {
            map.put("common.terminal." + field, value);
        }
    }
}
