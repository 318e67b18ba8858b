/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

import java.util.Locale;

/** The sales region a device (or the phone's locale) belongs to. */
public enum CountrySpec {
    Japan,
    China,
    EastAsia,
    Others;

    /**
     * Region of an ISO 3166-1 alpha-2 country code: JP is Japan, CN China, the other East Asian
     * codes EastAsia, anything else (null included) Others.
     */
    public static CountrySpec fromISO_3166_1_Alpha2(String code) {
        if (code == null) {
            return Others;
        }
        switch (code.toUpperCase(Locale.ROOT)) {
            case "JP":
                return Japan;
            case "CN":
                return China;
            case "TW":
            case "HK":
            case "MO":
            case "KR":
            case "SG":
            case "MY":
            case "TH":
            case "ID":
            case "PH":
            case "VN":
            case "IN":
                return EastAsia;
            default:
                return Others;
        }
    }
}
