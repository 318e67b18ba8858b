/*
 * Holds the registration service's JSON answer as Gson fills it: three lists of name/value pairs,
 * for registration URLs, display texts and image URLs. Gson sets the private fields by reflection
 * from the keys in @SerializedName, so there are no setters, and a list stays null when the answer
 * lacks its key.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The registration service's answer, read by Gson: registration URLs, display texts and image
 * URLs, each named by the key BasUtil stores it under.
 */
public class ServiceRegistrationInfo {

    @SerializedName("service_registration_urls")
    private List<ServiceRegistrationUrl> serviceRegistrationUrls;

    @SerializedName("display_message_texts")
    private List<DisplayMessageText> displayMessageTexts;

    @SerializedName("service_image_urls")
    private List<ServiceImageUrl> serviceImageUrls;

    /**
     * Returns the list as Gson built it, or null when the answer had no service_registration_urls
     * key, so check it before iterating; the other two getters behave the same way.
     */
    public List<ServiceRegistrationUrl> getServiceRegistrationUrls() {
        return serviceRegistrationUrls;
    }

    public List<DisplayMessageText> getDisplayMessageTexts() {
        return displayMessageTexts;
    }

    public List<ServiceImageUrl> getServiceImageUrls() {
        return serviceImageUrls;
    }

    /**
     * One entry of service_registration_urls: the name the URL is looked up by and the URL itself,
     * both null if the JSON entry lacks them.
     */
    public static class ServiceRegistrationUrl {
        @SerializedName("name")
        private String name;
        @SerializedName("url")
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class DisplayMessageText {
        @SerializedName("name")
        private String name;
        @SerializedName("message")
        private String message;

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ServiceImageUrl {
        @SerializedName("name")
        private String name;
        @SerializedName("url")
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
