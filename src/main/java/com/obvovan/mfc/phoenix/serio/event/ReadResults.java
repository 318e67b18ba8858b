/*
 * Serializable wrapper for the untyped list parsed under the "ReadResult" key.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class ReadResults implements Serializable {
    @Key("ReadResult")
    private List<Object> readResultList;
}
