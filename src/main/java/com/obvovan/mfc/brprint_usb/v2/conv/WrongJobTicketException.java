/*
 * CloudClientException holding an expected CloudConvertJobTicket class and a ticket instance, both
 * fixed at construction and reported by toString.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

public class WrongJobTicketException extends CloudClientException {
    @Override
    public String toString() {
        return "WrongJobTicketException(desireClass=" + desireClass
            + ", jobTicket=" + jobTicket + ")";
    }

    private final Class<? extends CloudConvertJobTicket> desireClass;
    private final CloudConvertJobTicket jobTicket;

    public WrongJobTicketException(Class<? extends CloudConvertJobTicket> desireClass, CloudConvertJobTicket jobTicket) {
        this.desireClass = desireClass;
        this.jobTicket = jobTicket;
    }
}
