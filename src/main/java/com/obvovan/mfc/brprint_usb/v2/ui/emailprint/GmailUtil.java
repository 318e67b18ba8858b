/*
 * Static wrappers around the Gmail REST client for one account. Each public call builds a fresh
 * service from the stored OAuth2 credential, runs one or more requests for messages or labels, and
 * returns the parsed model objects. Every public method returns null without any request when no
 * credential is available, so callers must read null as not signed in rather than as an empty
 * result. IOExceptions from the HTTP layer propagate unchanged.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GmailUtil {

    /**
     * Collects the ids of all matching messages across every page. List responses carry only id
     * and thread id, so each Message must still be fetched with getMessage before GmailListItem
     * can read its headers.
     */
    public static List<Message> getMessageList(Context activity, String account, List<String> labelIds)
            throws IOException {
        // The account string is used directly as the Gmail userId path value.
        String userId = account;
        List<Message> allMessages = new ArrayList<Message>();
        ListMessagesResponse response = null;
        Gmail mService1;

        mService1 = getGmailService(activity, account);
        if (mService1 == null) {
            return null;
        }

        if (labelIds == null) {
            response = mService1.users().messages()
                    .list(userId).execute();
        } else {
            response = mService1.users().messages()
                    .list(userId).setLabelIds(labelIds).execute();
        }

        // An absent first response yields an empty list, not null.
        if (response == null) {
            return allMessages;
        }

        List<Message> messages = new ArrayList<Message>();
        // The loop ends on a page without messages or without a next token. labelIds is re-sent
        // with each token so later pages stay filtered. Example: pages of 100, 100 and 37 ids give
        // a list of 237.
        while (response.getMessages() != null) {
            messages.addAll(response.getMessages());
            if (response.getNextPageToken() != null) {
                String pageToken = response.getNextPageToken();
                if (labelIds == null) {
                    response = mService1.users().messages()
                            .list(userId).setPageToken(pageToken).execute();
                } else {
                    response = mService1.users().messages()
                            .list(userId).setLabelIds(labelIds).setPageToken(pageToken)
                            .execute();
                }
            } else {
                break;
            }
        }

        allMessages = messages;

        return allMessages;
    }

    /**
     * Fetches one page of at most resultSize message ids for incremental loading; the caller
     * continues by passing back getNextPageToken from the previous response. A null or empty label
     * list means no label filter.
     */
    public static ListMessagesResponse getListMessagesResponse(Context activity, String account, List<String> labelIds, String pageToken, long resultSize)
            throws IOException {

        String userId = account;
        ListMessagesResponse response = null;
        Gmail service1;
        long results = resultSize;
        service1 = getGmailService(activity, account);
        if (service1 == null) {
            return null;
        }

        if (labelIds != null && labelIds.size() > 0) {
            // Any non-null token, even an empty string, is sent as the page token; null starts
            // from the first page.
            if (pageToken != null && pageToken.length() >= 0) {
                response = service1.users().messages()
                        .list(userId).setLabelIds(labelIds).setMaxResults(results).setPageToken(pageToken).execute();
            } else {
                response = service1.users().messages()
                        .list(userId).setLabelIds(labelIds).setMaxResults(results).execute();
            }
        } else {
            if (pageToken != null && pageToken.length() >= 0) {
                response = service1.users().messages()
                        .list(userId).setMaxResults(results).setPageToken(pageToken).execute();
            } else {
                response = service1.users().messages()
                        .list(userId).setMaxResults(results).execute();
            }
        }

        return response;
    }

    /**
     * The full format returns headers and body parts, which GmailListItem needs when it is not in
     * header-only mode.
     */
    public static Message getMessage(Context activity, String account, String messageId)
            throws IOException {
        String userId = account;
        Message message = null;
        Gmail service1;

        service1 = getGmailService(activity, account);
        if (service1 == null) {
            return null;
        }

        message = service1.users().messages()
                .get(userId, messageId).setFormat("full").execute();

        return message;
    }

    /**
     * Lighter variant: format and metadataHeaders go to the request as given, for example a
     * metadata fetch limited to the few headers a list row shows.
     */
    public static Message getMessage(Context activity, String account, String messageId, String format, List<String> metadataHeaders)
            throws IOException {
        String userId = account;
        Message message = null;
        Gmail service1;

        service1 = getGmailService(activity, account);
        if (service1 == null) {
            return null;
        }

        message = service1.users().messages()
                .get(userId, messageId).setFormat(format).setMetadataHeaders(metadataHeaders).execute();

        return message;
    }

    /**
     * Sorts labels by name with String.compareTo, which is case-sensitive, so an upper-case name
     * such as INBOX sorts ahead of any name that starts with a lower-case letter.
     */
    public static List<Label> getLabels(Context activity, String account)
            throws IOException {
        String userId = account;
        List<Label> labels = null;
        Gmail service1;

        service1 = getGmailService(activity, account);
        if (service1 == null) {
            return null;
        }

        ListLabelsResponse response = service1.users().labels().list(userId)
                .execute();

        labels = response.getLabels();
        // A response without labels yields an empty list, so callers can iterate without a null
        // check.
        if (labels == null) {
            labels = new ArrayList<>();
            return labels;
        }

        Collections.sort(labels, new Comparator<Label>() {
            @Override
            public int compare(Label label1,
                               Label label2) {
                // Every label name must be non-null, or sorting throws.
                return label1.getName().compareTo(label2.getName());
            }
        });

        return labels;
    }

    /**
     * Takes the count from the label resource itself in one request instead of paging through
     * message ids; the Integer is null if the server omits the field.
     */
    public static Integer getMessagesTotal(Context activity, String account, String labelId)
            throws IOException {
        String userId = account;
        Label label = null;
        Gmail service1;

        service1 = getGmailService(activity, account);
        if (service1 == null) {
            return null;
        }

        label = service1.users().labels().get(userId, labelId)
                .execute();

        return label.getMessagesTotal();
    }

    /**
     * Builds a new client on every call, with nothing cached between calls. The root URL can be
     * redirected through the system property mfc.gmail.url and otherwise uses the library default.
     * The package name is sent as the application name.
     */
    private static Gmail getGmailService(Context activity, String account) {
        Credential credential = null;

        credential = GoogleOAuth2Util.getCendential(activity);
        if (credential == null) {
            return null;
        }

        Gmail service = new Gmail.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                credential).setRootUrl(System.getProperty("mfc.gmail.url", Gmail.DEFAULT_ROOT_URL))
                .setApplicationName(activity.getPackageName()).build();

        return service;
    }
}
