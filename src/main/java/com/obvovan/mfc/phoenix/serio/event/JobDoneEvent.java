/*
 * A job-completion event that carries error texts, job identity and page counts on top of the
 * ErrorInfo code. Each getter returns the parsed field unchanged. toJSONObject chains up through
 * ErrorInfoEvent and SerioEventException, then adds one key per field. toString returns that JSON
 * text and falls back to the Throwable form on JSONException.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class JobDoneEvent extends ErrorInfoEvent {
    @Key("ErrorDetail")
    private String errorDetail;
    public String getErrorDetail() {
        return errorDetail;
    }
    @Key("ServerErrorMsg")
    private String serverErrorMsg;
    public String getServerErrorMsg() {
        return serverErrorMsg;
    }
    /**
     * Stays false when absent, since a boolean field has no null state.
     */
    @Key("ExecutableErr")
    private boolean executableErr;
    public boolean isExecutableErr() {
        return executableErr;
    }
    @Key("JobName")
    private String jobName;
    public String getJobName() {
        return jobName;
    }
    @Key("UserId")
    private String userId;
    public String getUserId() {
        return userId;
    }
    @Key("Timestamp")
    private String timestamp;
    public String getTimestamp() {
        return timestamp;
    }
    /**
     * Both page counts default to 0 when absent and are handed to Utility.numOrNull with -1 as the
     * second argument.
     */
    @Key("NumPages")
    private int numPages;
    public int getNumPages() {
        return numPages;
    }
    @Key("NumColorPages")
    private int numColorPages;
    public int getNumColorPages() {
        return numColorPages;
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
        // Holds ErrorInfo and Success from ErrorInfoEvent before the job fields are added. String
        // fields left null are dropped from the object by org.json's put.
        JSONObject jsonObj = super.toJSONObject();
        jsonObj.put("ErrorDetail", getErrorDetail());
        jsonObj.put("ServerErrorMsg", getServerErrorMsg());
        jsonObj.put("ExecutableErr", isExecutableErr());
        jsonObj.put("JobName", getJobName());
        jsonObj.put("UserId", getUserId());
        jsonObj.put("Timestamp", getTimestamp());
        jsonObj.put("NumPages", Utility.numOrNull(getNumPages(), -1));
        jsonObj.put("NumColorPages", Utility.numOrNull(getNumColorPages(), -1));
        return jsonObj;
    }
}
