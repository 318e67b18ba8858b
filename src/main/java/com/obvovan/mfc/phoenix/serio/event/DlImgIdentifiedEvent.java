/*
 * Holds the DloadFiles parsed under the "DloadFiles" key and adds nothing to the base event's
 * empty JSON.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

public class DlImgIdentifiedEvent extends SerioEventException {
    @Key("DloadFiles")
    private DloadFiles dloadFiles;
}
