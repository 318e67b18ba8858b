/*
 * Builds the supply-check query URL from a SupplyInfo and performs a blocking HTTP GET, reducing
 * the response body to a three-way result. isExistUrl opens the connection with five-second
 * connect and read timeouts, readResponse joins the body's lines, and parseResponse looks for the
 * words exist or none. Any I/O failure leaves the result at Error.
 */
package com.obvovan.mfc.brprint_usb.v2.supply;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SupplyUtil {
    /**
     * Country and language are upper-cased; e.g. model MFC1234, locale en_US and site OS give
     * model=MFC1234&country=US&gengo=EN&site=OS.
     */
    public static String getUrl(String url, SupplyInfo info) {
        String result = String.format(
            url,
            info.getModelName(),
            info.getLocale().getCountry().toUpperCase(),
            info.getLocale().getLanguage().toUpperCase(),
            info.getSite());
        return result;
    }

    public enum CheckerResult {
        Exist,      /* 存在する(exist) */
        None,       /* 存在しない(none) */
        Error,      /* エラー発生(各省略エラー類含む) */
    }


    public static CheckerResult isExistUrl(String url) {
        CheckerResult checkerResult = isExistUrl_local(url);
        return checkerResult;
    }

    private static CheckerResult isExistUrl_local(String url) {
        CheckerResult result = CheckerResult.Error;
        HttpURLConnection urlConnection = null;
        URL connectURL;
        InputStream inputStream;

        // space to percent-encoding.
        url = url.replaceAll(" ", "%20");

        try {
            connectURL = new URL(url);

            // HttpURLConnection option-select.
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setReadTimeout(5000 /* milliseconds */);
            urlConnection.setConnectTimeout(5000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();
            inputStream = urlConnection.getInputStream();

            String readData = readResponse(inputStream);
            result = parseResponse(readData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Lines are concatenated without separators. The stream is closed here, while the connection
     * itself is disconnected by the caller.
     */
    static String readResponse(InputStream inputStream) throws IOException, UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String readData = sb.toString();
        return readData;
    }

    /**
     * exist is tested first, so a body containing both words counts as Exist; a body with neither
     * word is Error.
     */
    static CheckerResult parseResponse(String readData) {
        /* モデルが合っているか確認 そのあとどうするかを返す */
        if (readData.contains("exist")) {
            return CheckerResult.Exist;
        }
        if (readData.contains("none")) {
            return CheckerResult.None;
        }
        return CheckerResult.Error;
    }
}
