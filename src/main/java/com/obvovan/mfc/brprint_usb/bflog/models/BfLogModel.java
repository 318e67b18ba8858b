/*
 * The root model is not a Section itself, so each section is flattened on its own, with a prefix
 * the caller chooses. toMap finds a section's fields by reflection on its class and superclasses.
 * Adding a field to a section therefore adds it to the output with no other change. Nested
 * sections, maps and lists are flattened by recursing through put, so keys grow one level per
 * nesting step.
 */
package com.obvovan.mfc.brprint_usb.bflog.models;

import com.obvovan.mfc.brprint_usb.bflog.models.elements.FileInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics fields BfirstLog fills, one section per function. A section's toMap(prefix)
 * flattens its fields into "prefix.field" entries: nested sections as "prefix.field.sub", maps as
 * "prefix.field.key", lists as "prefix.field.index.sub". Null fields are left out.
 */
public class BfLogModel {

    public final Common common = new Common();
    public final Printing printing = new Printing();
    public final Pdf pdf = new Pdf();
    public final Loading loading = new Loading();
    public final Scanning scanning = new Scanning();
    public final Saving saving = new Saving();
    public final Status status = new Status();
    public final FirmUpdate firmUpdate = new FirmUpdate();
    public final TeaserPage teaserPage = new TeaserPage();

    public abstract static class Section {
        public Map<String, String> toMap(String prefix) {
            final Map<String, String> map = new LinkedHashMap<String, String>();
            // The walk goes from the runtime class up to, but not including, Section, so fields
            // inherited from an intermediate subclass are also read. The LinkedHashMap keeps the
            // order in which fields are visited, which follows getDeclaredFields and is not fixed
            // by the language.
            for (Class<?> c = getClass(); c != Section.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static and synthetic fields are not data of the section and are skipped.
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                    // This also lets private fields such as Pdf.convertMode be read, so they are
                    // logged like public ones.
                    field.setAccessible(true);
                    try {
                        put(map, prefix + "." + field.getName(), field.get(this));
                    } catch (IllegalAccessException e) {
                        // An access failure becomes an unchecked exception, so toMap declares
                        // none.
                        throw new IllegalStateException(e);
                    }
                }
            }
            return map;
        }

        private static void put(Map<String, String> map, String key, Object value) {
            if (value == null) {
                return;
            }
            // Example: serialNo of Common's device, flattened with prefix "common", becomes
            // "common.device.serialNo".
            if (value instanceof Section) {
                map.putAll(((Section) value).toMap(key));
            } else if (value instanceof Map) {
                // Example: menu params {"a": "1"} under "common" give "common.menu.params.a" =
                // "1". Each value goes through put again, so a null value is dropped.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    put(map, key + "." + e.getKey(), e.getValue());
                }
            } else if (value instanceof List) {
                // Example: two FileInfo entries in loading.file under "loading" give keys such as
                // "loading.file.0.size" and "loading.file.1.type". An empty list adds nothing.
                final List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    put(map, key + "." + i, list.get(i));
                }
            } else {
                // int fields are primitives and never null, so they always appear. For example,
                // copies left unset gives "printing.copies" = "0".
                map.put(key, String.valueOf(value));
            }
        }
    }

    public static class Common extends Section {
        public final Device device = new Device();
        public final Menu menu = new Menu();
        public final Function function = new Function();
    }

    public static class Device extends Section {
        public String serialNo;
        public String connectionType;
        public String name;
        public String macAddress;
    }

    public static class Menu extends Section {
        public String menuId;
        public String selectedItemId;
        public final Map<String, String> params = new HashMap<String, String>();
    }

    public static class Function extends Section {
        public String functionId;
        public String callerId;
        public final Map<String, String> params = new HashMap<String, String>();
    }

    public static class Printing extends Section {
        public String mediaType;
        public String paperSize;
        public String duplex;
        public String colorType;
        public int copies;
        public int pages;
        public String inputTray;
        public String outputTray;
        public String useStdTrayWhenFull;
    }

    public static class Pdf extends Section {
        private String convertMode;

        public void setConvertMode(String convertMode) {
            this.convertMode = convertMode;
        }
    }

    public static class Loading extends Section {
        public final List<FileInfo> file = new ArrayList<FileInfo>();
    }

    public static class Scanning extends Section {
        public String scanId;
        public String equipment;
        public String size;
        public String colorType;
        public int count;
        public final FileInfo fileInfo = new FileInfo();
    }

    public static class Saving extends Section {
        public final List<FileInfo> file = new ArrayList<FileInfo>();
    }

    public static class Status extends Section {
        public String openShowCartoridgeType;
    }

    public static class FirmUpdate extends Section {
        public String currentVersion;
        public String latestVersion;
    }

    public static class TeaserPage extends Section {
        public String teaserPageButton;
    }
}
