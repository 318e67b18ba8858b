/*
 * Plain data record built from a connector by GcpDescHelper.createPrinters, holding a printer's
 * identity, status, timestamps, counters, capability data and a nested Request. Lombok adds
 * getters, value-based equals and hashCode, and toString over these public, mutable fields.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class Printers {
    public String id;
    public String name;
    public String displayName;
    public String proxy;
    public String description;
    public String type;
    public String status;
    public String capsHash;
    public long createTime;
    public long updateTime;
    public long accessTime;
    public int numberOfDocuments;
    public int numberOfPages;
    public String capsFormat;
    public List<String> tags;
    public Object capabilities;
    public List<Object> access;
    public String xsrf_token;
    public Request request;
}
