/*
 * A job-status event whose raw integer codes are mapped to enums only when read. The @-prefixed
 * keys name attributes under the XML conventions of the Google HTTP client. Status and reason
 * detail are kept as ints and converted through JobStatus.valueOf and ReasonDetail.valueOf on each
 * getter call. toJSONObject writes both the enum names and, for the reason detail, the raw number,
 * so codes that no constant matches stay visible. The nested UserOptionIndex converts its integer
 * options to UserOption values in the same lazy way.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.obvovan.mfc.phoenix.generic.Utility;
import com.obvovan.mfc.phoenix.serio.types.JobStatus;
import com.obvovan.mfc.phoenix.serio.types.ReasonDetail;
import com.obvovan.mfc.phoenix.serio.types.UserOption;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobStatusChangedEvent extends SerioEventException {
    /**
     * Defaults to 0 when absent, and 0 matches no JobStatus constant, so getStatus then returns
     * UNKNOWN.
     */
    @Key("@status")
    private int status;
    public JobStatus getStatus() {
        return JobStatus.valueOf(status);
    }
    @Key("@reason")
    private int reason;
    public int getReason() {
        return reason;
    }
    @Key("UserOptionIndex")
    private UserOptionIndex userOptionIndex;
    public UserOptionIndex getUserOptionIndex() {
        return userOptionIndex;
    }
    /**
     * Defaults to 0 when absent, which ReasonDetail.valueOf maps to NoError rather than UNKNOWN.
     */
    @Key("ReasonDetail")
    private int reasonDetail;
    public ReasonDetail getReasonDetail() {
        return ReasonDetail.valueOf(reasonDetail);
    }
    public int getReasonDetailValue() {
        return reasonDetail;
    }
    /**
     * Parsed from the "Status" key, and written back under "Statuses" by toJSONObject.
     */
    @Key("Status")
    private Statuses statuses;
    public Statuses getStatuses() {
        return statuses;
    }
    @Key("Description")
    private String description;
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = super.toJSONObject();
        // The enum lookups fall back to UNKNOWN, so name() here never sees null.
        jsonObj.put("status", getStatus().name());
        jsonObj.put("reason", Utility.numOrNull(getReason(), -1));
        jsonObj.put("UserOptionIndex",
                getUserOptionIndex() != null ? getUserOptionIndex().toJSONObject() : null);
        jsonObj.put("reasonDetail", getReasonDetail().name());
        // Keeps the raw code next to its name. For example, a code of 20 gives "reasonDetail"
        // UNKNOWN and "_reasonDetail" 20.
        jsonObj.put("_reasonDetail", getReasonDetailValue());
        jsonObj.put("Statuses", getStatuses() != null ? getStatuses().toJSONObject() : null);
        jsonObj.put("Description", getDescription());
        return jsonObj;
    }

    /**
     * Wraps the integer list parsed under the "Option" key.
     */
    public static class UserOptionIndex implements Serializable {
        @Key("Option")
        private List<Integer> optionList;
        /**
         * Builds a new list on every call, with each entry mapped through UserOption.valueOf.
         * Entries must be non-null, since each one is unboxed to int.
         */
        public List<UserOption> getOptionList() {
            if (optionList == null) return null;
            List<UserOption> list = new ArrayList<>();
            for (int option : optionList) {
                list.add(UserOption.valueOf(option));
            }
            return list;
        }

        /**
         * Returns an array of option names despite its name, or null when no option list was
         * parsed; the caller stores that null, which drops the key.
         */
        public JSONArray toJSONObject() throws JSONException {
            List<UserOption> optionList = getOptionList();
            if (optionList == null) return null;
            JSONArray jsonArr = new JSONArray();
            for (UserOption option : optionList) {
                jsonArr.put(option.name());
            }
            return jsonArr;
        }
    }
}
