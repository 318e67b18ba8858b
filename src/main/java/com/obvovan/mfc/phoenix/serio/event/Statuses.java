/*
 * A parsed status list, nested three levels: Statuses holds Status entries, and each Status holds
 * a priority attribute and a list of StsItem name/value pairs. Each level has a toJSONObject that
 * calls the level below, so converting a Statuses gives an array of objects, each with nested
 * single-key item objects. The conversion keeps the distinction between lists that are missing and
 * lists that are empty.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statuses implements Serializable {
    @Key("Status")
    private List<Status> statusList;
    public List<Status> getStatusList() {
        return statusList;
    }

    /**
     * Returns null when no "Status" list was parsed, and an empty array when the list is empty.
     */
    public JSONArray toJSONObject() throws JSONException {
        List<Status> statusList = getStatusList();
        if (statusList == null) return null;
        JSONArray jsonArr = new JSONArray();
        for (Status status : statusList) {
            jsonArr.put(status.toJSONObject());
        }
        return jsonArr;
    }

    /**
     * The known item names; UNKNOWN is the fallback for anything else.
     */
    public static enum StsItemName {
        UNKNOWN,
        prtAlertSeverityLevel,
        prtAlertTrainingLevel,
        prtAlertGroup,
        prtAlertGroupIndex,
        prtAlertLocation,
        prtAlertCode
    }

    public static class StsItem implements Serializable {
        @Key("@name")
        private String name;
        /**
         * Enum.valueOf is case-sensitive and throws for unmatched names, so a null name, an
         * unmatched name or a different casing all yield UNKNOWN.
         */
        public StsItemName getName() {
            if (name == null) return StsItemName.UNKNOWN;
            try {
                return StsItemName.valueOf(name);
            } catch (IllegalArgumentException e) {
                return StsItemName.UNKNOWN;
            }
        }
        @Key("text()")
        private int value = -1;
        public int getValue() {
            return value;
        }
        /**
         * Produces a single-key object such as {"prtAlertCode": 8}. Because each item is its own
         * object, two unmatched names both keyed UNKNOWN do not overwrite each other.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(getName().name(), getValue());
            return jsonObj;
        }
    }

    public static class Status implements Serializable {
        @Key("@priority")
        private String priority;
        public String getPriority() {
            return priority;
        }
        @Key("StsItem")
        private List<StsItem> stsItemList;
        public List<StsItem> getStsItemList() {
            return stsItemList;
        }
        /**
         * A null priority leaves "priority" out, since org.json drops null values.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("priority", getPriority());
            List<StsItem> stsItemList = getStsItemList();
            // "StsItem" is omitted when no list was parsed, but present as an empty array when the
            // list is empty.
            if (stsItemList != null) {
                JSONArray jsonArr = new JSONArray();
                for (StsItem stsItem : stsItemList) {
                    jsonArr.put(stsItem.toJSONObject());
                }
                jsonObj.put("StsItem", jsonArr);
            }
            return jsonObj;
        }
    }
}
