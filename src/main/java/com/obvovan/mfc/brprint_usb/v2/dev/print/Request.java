/*
 * Data holder nested in Printers, grouping a time value, user names and Params, with Lombok
 * getters.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class Request {

    public int time;
    public String user;
    public List<String> users;
    public Params params;
}
