/*
 * Holds print request values: title, printer id and content type as string lists, and capabilities
 * as a single string; Lombok generates getters, equals, hashCode and toString from them.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * title, Printerid, ContentType, Capabilitiesを持ったクラス
 */
@Getter
@EqualsAndHashCode
@ToString
public class Params {

    public List<String> title;      //印刷タイトル
    public List<String> printerid;  //印刷したいプリンターのID
    public List<String> contentType;
    public String capabilities;
}
