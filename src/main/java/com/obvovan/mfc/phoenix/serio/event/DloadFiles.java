/*
 * Serializable wrapper for the untyped list parsed under the "DloafFile" key.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class DloadFiles implements Serializable {
    @Key("DloafFile")
    private List<Object> dloafFileList;
}
