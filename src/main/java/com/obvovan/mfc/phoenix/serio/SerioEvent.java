/*
 * Maps one Serio event XML document onto fields. Through google-http-client's XML mapping, the
 * @version attribute and each child element whose name matches a @Key fill their own field, and
 * elements that are absent leave their field null. Callers either read single events through the
 * getters or call getReceivedEventList to get every present event as one list of
 * SerioEventException. The session id is not mapped from XML: it stays -1 until setSessionId is
 * called, and it takes part in equals and hashCode along with the version and all sixteen event
 * fields.
 */
package com.obvovan.mfc.phoenix.serio;

import com.obvovan.mfc.phoenix.XmlRootElement;
import com.obvovan.mfc.phoenix.serio.event.DbReadDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.DbUpdateDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.DeviceStatusChangedEvent;
import com.obvovan.mfc.phoenix.serio.event.DlImgIdentifiedEvent;
import com.obvovan.mfc.phoenix.serio.event.JobDataCommDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.JobDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.JobOnePagePrintedEvent;
import com.obvovan.mfc.phoenix.serio.event.JobReceivedEvent;
import com.obvovan.mfc.phoenix.serio.event.JobStartedEvent;
import com.obvovan.mfc.phoenix.serio.event.JobStatusChangedEvent;
import com.obvovan.mfc.phoenix.serio.event.LaunchReqReceivedEvent;
import com.obvovan.mfc.phoenix.serio.event.LockDoneEvent;
import com.obvovan.mfc.phoenix.serio.event.NotificationEndEvent;
import com.obvovan.mfc.phoenix.serio.event.SerioEventException;
import com.obvovan.mfc.phoenix.serio.event.SessionClosedEvent;
import com.obvovan.mfc.phoenix.serio.event.UserInputEvent;
import com.obvovan.mfc.phoenix.serio.event.WaitTimeOutEvent;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * Serio Inline Event XML.
 */
public class SerioEvent extends XmlRootElement {
    /**
     * XmlNamespaceDictionary.
     */
    public static final XmlNamespaceDictionary NAMESPACE_DICTIONARY = new XmlNamespaceDictionary();

    static {
        // set the namespace.
        NAMESPACE_DICTIONARY
                .set("", "");
    }

    /**
     * The leading @ makes the XML mapping read this value from the root element's version
     * attribute rather than from a child element.
     */
    @Key("@version")
    private String version;

    @Key("JobReceived")
    private JobReceivedEvent jobReceivedEvent;

    @Key("JobStarted")
    private JobStartedEvent jobStartedEvent;

    @Key("JobDone")
    private JobDoneEvent jobDoneEvent;

    @Key("LaunchReqReceived")
    private LaunchReqReceivedEvent launchReqReceivedEvent;

    @Key("LockDone")
    private LockDoneEvent lockDoneEvent;

    @Key("UserInput")
    private UserInputEvent userInputEvent;

    @Key("DbReadDone")
    private DbReadDoneEvent dbReadDoneEvent;

    @Key("DbUpdateDone")
    private DbUpdateDoneEvent dbUpdateDoneEvent;

    @Key("JobOnePagePrinted")
    private JobOnePagePrintedEvent jobOnePagePrintedEvent;

    @Key("JobDataCommDone")
    private JobDataCommDoneEvent jobDataCommDoneEvent;

    @Key("DlImgIdentified")
    private DlImgIdentifiedEvent dlImgIdentifiedEvent;

    @Key("DeviceStatusChanged")
    private DeviceStatusChangedEvent deviceStatusChangedEvent;

    @Key("JobStatusChanged")
    private JobStatusChangedEvent jobStatusChangedEvent;

    @Key("SessionClosed")
    private SessionClosedEvent sessionClosedEvent;

    @Key("NotificationEnd")
    private NotificationEndEvent notificationEndEvent;

    @Key("WaitTimeOut")
    private WaitTimeOutEvent waitTimeOutEvent;

    private int sessionId = -1;

    /**
     * Two events are equal only when the inherited part, the session id, the version and all
     * sixteen event fields match, with null equal only to null. Any field added here must also be
     * added to hashCode, or equal objects could hash differently.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also returns false for null, so no separate null check is needed.
        if (!(o instanceof SerioEvent)) return false;
        if (!super.equals(o)) return false;

        SerioEvent that = (SerioEvent) o;

        // The session id is set after parsing, yet it still counts toward equality: the same XML
        // received on two different sessions is not equal.
        if (getSessionId() != that.getSessionId()) return false;
        // Each test below uses one pattern: a field matches when both sides are null or when its
        // equals holds, and any mismatch returns false at once.
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (jobReceivedEvent != null ? !jobReceivedEvent.equals(that.jobReceivedEvent) : that.jobReceivedEvent != null)
            return false;
        if (jobStartedEvent != null ? !jobStartedEvent.equals(that.jobStartedEvent) : that.jobStartedEvent != null)
            return false;
        if (jobDoneEvent != null ? !jobDoneEvent.equals(that.jobDoneEvent) : that.jobDoneEvent != null) return false;
        if (launchReqReceivedEvent != null ? !launchReqReceivedEvent.equals(that.launchReqReceivedEvent) : that.launchReqReceivedEvent != null)
            return false;
        if (lockDoneEvent != null ? !lockDoneEvent.equals(that.lockDoneEvent) : that.lockDoneEvent != null)
            return false;
        if (userInputEvent != null ? !userInputEvent.equals(that.userInputEvent) : that.userInputEvent != null)
            return false;
        if (dbReadDoneEvent != null ? !dbReadDoneEvent.equals(that.dbReadDoneEvent) : that.dbReadDoneEvent != null)
            return false;
        if (dbUpdateDoneEvent != null ? !dbUpdateDoneEvent.equals(that.dbUpdateDoneEvent) : that.dbUpdateDoneEvent != null)
            return false;
        if (jobOnePagePrintedEvent != null ? !jobOnePagePrintedEvent.equals(that.jobOnePagePrintedEvent) : that.jobOnePagePrintedEvent != null)
            return false;
        if (jobDataCommDoneEvent != null ? !jobDataCommDoneEvent.equals(that.jobDataCommDoneEvent) : that.jobDataCommDoneEvent != null)
            return false;
        if (dlImgIdentifiedEvent != null ? !dlImgIdentifiedEvent.equals(that.dlImgIdentifiedEvent) : that.dlImgIdentifiedEvent != null)
            return false;
        if (deviceStatusChangedEvent != null ? !deviceStatusChangedEvent.equals(that.deviceStatusChangedEvent) : that.deviceStatusChangedEvent != null)
            return false;
        if (jobStatusChangedEvent != null ? !jobStatusChangedEvent.equals(that.jobStatusChangedEvent) : that.jobStatusChangedEvent != null)
            return false;
        if (sessionClosedEvent != null ? !sessionClosedEvent.equals(that.sessionClosedEvent) : that.sessionClosedEvent != null)
            return false;
        if (notificationEndEvent != null ? !notificationEndEvent.equals(that.notificationEndEvent) : that.notificationEndEvent != null)
            return false;
        if (waitTimeOutEvent != null ? !waitTimeOutEvent.equals(that.waitTimeOutEvent) : that.waitTimeOutEvent != null)
            return false;

        return true;
    }

    /**
     * Folds the inherited hash, the version, the sixteen events in declaration order and the
     * session id with the usual multiplier of 31, treating null as 0. With every field null and
     * the default id of -1, the result is super.hashCode() times 31 to the 18th power, wrapped to
     * int, minus 1.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (jobReceivedEvent != null ? jobReceivedEvent.hashCode() : 0);
        result = 31 * result + (jobStartedEvent != null ? jobStartedEvent.hashCode() : 0);
        result = 31 * result + (jobDoneEvent != null ? jobDoneEvent.hashCode() : 0);
        result = 31 * result + (launchReqReceivedEvent != null ? launchReqReceivedEvent.hashCode() : 0);
        result = 31 * result + (lockDoneEvent != null ? lockDoneEvent.hashCode() : 0);
        result = 31 * result + (userInputEvent != null ? userInputEvent.hashCode() : 0);
        result = 31 * result + (dbReadDoneEvent != null ? dbReadDoneEvent.hashCode() : 0);
        result = 31 * result + (dbUpdateDoneEvent != null ? dbUpdateDoneEvent.hashCode() : 0);
        result = 31 * result + (jobOnePagePrintedEvent != null ? jobOnePagePrintedEvent.hashCode() : 0);
        result = 31 * result + (jobDataCommDoneEvent != null ? jobDataCommDoneEvent.hashCode() : 0);
        result = 31 * result + (dlImgIdentifiedEvent != null ? dlImgIdentifiedEvent.hashCode() : 0);
        result = 31 * result + (deviceStatusChangedEvent != null ? deviceStatusChangedEvent.hashCode() : 0);
        result = 31 * result + (jobStatusChangedEvent != null ? jobStatusChangedEvent.hashCode() : 0);
        result = 31 * result + (sessionClosedEvent != null ? sessionClosedEvent.hashCode() : 0);
        result = 31 * result + (notificationEndEvent != null ? notificationEndEvent.hashCode() : 0);
        result = 31 * result + (waitTimeOutEvent != null ? waitTimeOutEvent.hashCode() : 0);
        // Added last, so the session id is the only term not multiplied by 31.
        result = 31 * result + getSessionId();
        return result;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * Must be called after parsing for the event to carry a real session id; until then
     * getSessionId returns -1.
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Builds a new list on each call holding only the non-null events, in the fixed order of the
     * calls below. For an event with JobDone and JobReceived elements, the list is
     * [jobReceivedEvent, jobDoneEvent]. When no known element is present, the list is empty rather
     * than null.
     */
    public List<SerioEventException> getReceivedEventList() {
        // A fresh list each time, so callers can change it without touching this object's fields.
        ArrayList<SerioEventException> e = new ArrayList<SerioEventException>();
        listadd(e, jobReceivedEvent);
        listadd(e, jobStartedEvent);
        listadd(e, jobDoneEvent);
        listadd(e, launchReqReceivedEvent);
        listadd(e, lockDoneEvent);
        listadd(e, userInputEvent);
        listadd(e, dbReadDoneEvent);
        listadd(e, dbUpdateDoneEvent);
        listadd(e, jobOnePagePrintedEvent);
        listadd(e, jobDataCommDoneEvent);
        listadd(e, dlImgIdentifiedEvent);
        listadd(e, deviceStatusChangedEvent);
        listadd(e, jobStatusChangedEvent);
        listadd(e, sessionClosedEvent);
        listadd(e, notificationEndEvent);
        listadd(e, waitTimeOutEvent);
        return e;
    }

    /**
     * Every event type fits the parameter because each one is a SerioEventException. A null field
     * means its element was absent, so it is skipped.
     */
    private void listadd(List<SerioEventException> e, SerioEventException event) {
        if (event != null)
            e.add(event);
    }

    /**
     * Each getter returns its field as mapped, or null when that element was missing from the XML.
     */
    public JobReceivedEvent getJobReceivedEvent() {
        return jobReceivedEvent;
    }

    public JobStartedEvent getJobStartedEvent() {
        return jobStartedEvent;
    }

    public JobDoneEvent getJobDoneEvent() {
        return jobDoneEvent;
    }

    public LaunchReqReceivedEvent getLaunchReqReceivedEvent() {
        return launchReqReceivedEvent;
    }

    public LockDoneEvent getLockDoneEvent() {
        return lockDoneEvent;
    }

    public UserInputEvent getUserInputEvent() {
        return userInputEvent;
    }

    public DbReadDoneEvent getDbReadDoneEvent() {
        return dbReadDoneEvent;
    }

    public DbUpdateDoneEvent getDbUpdateDoneEvent() {
        return dbUpdateDoneEvent;
    }

    public JobOnePagePrintedEvent getJobOnePagePrintedEvent() {
        return jobOnePagePrintedEvent;
    }

    public JobDataCommDoneEvent getJobDataCommDoneEvent() {
        return jobDataCommDoneEvent;
    }

    public DlImgIdentifiedEvent getDlImgIdentifiedEvent() {
        return dlImgIdentifiedEvent;
    }

    public DeviceStatusChangedEvent getDeviceStatusChangedEvent() {
        return deviceStatusChangedEvent;
    }

    public JobStatusChangedEvent getJobStatusChangedEvent() {
        return jobStatusChangedEvent;
    }

    public SessionClosedEvent getSessionClosedEvent() {
        return sessionClosedEvent;
    }

    public NotificationEndEvent getNotificationEndEvent() {
        return notificationEndEvent;
    }

    public WaitTimeOutEvent getWaitTimeOutEvent() {
        return waitTimeOutEvent;
    }
}
