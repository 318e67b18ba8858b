package com.obvovan.mfc.brprint_usb.emailprint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a mail body into the HTML that the mail pre-preview loads into its WebView.
 */
public final class EmailHandler {

    private static final Pattern WEB_URL = Pattern.compile("(?:https?|ftp)://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

    private EmailHandler() {
    }

    /**
     * An HTML body is returned as it is. A plain-text body is escaped for HTML and its web
     * addresses become links; its line breaks are kept, for the caller to turn into tags. A null
     * text gives an empty string.
     */
    public static String reloadUiFromBody(String bodyText, String bodyHtml) {
        if (bodyHtml != null) {
            return bodyHtml;
        }
        if (bodyText == null) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        Matcher m = WEB_URL.matcher(bodyText);
        int last = 0;
        while (m.find()) {
            html.append(escape(bodyText.substring(last, m.start())));
            String url = escape(m.group());
            html.append("<a href=\"").append(url).append("\">").append(url).append("</a>");
            last = m.end();
        }
        html.append(escape(bodyText.substring(last)));
        return html.toString();
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
