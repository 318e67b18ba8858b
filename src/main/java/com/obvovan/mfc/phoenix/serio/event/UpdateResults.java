/*
 * Serializable wrapper for the untyped list parsed under the "UpdateResult" key.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class UpdateResults implements Serializable {
    @Key("UpdateResult")
    private List<Object> updateResultList;
}
