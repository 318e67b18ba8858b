/*
 * Converts job tickets to and from JSON with a private Gson whose ProtoTypeAdapter handles every
 * GeneratedMessage subtype. The outer Gson's context is never used for the ticket's contents, so
 * adapters registered there don't reach inside a ticket.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import com.obvovan.mfc.gcp.descriptor.CJT;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.protobuf.ProtoTypeAdapter;
import com.google.protobuf.GeneratedMessage;

import java.lang.reflect.Type;

class CloudJobTicketAdapter implements
        JsonDeserializer<CJT.CloudJobTicket>, JsonSerializer<CJT.CloudJobTicket> {

    private final Gson gson;

    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter());
        gson = builder.create();
    }

    @Override
    public JsonElement serialize(CJT.CloudJobTicket src, Type typeOfSrc, JsonSerializationContext context) {
        return gson.toJsonTree(src);
    }

    @Override
    public CJT.CloudJobTicket deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // typeOfT is ignored; the target is always CJT.CloudJobTicket, and any parse failure from
        // the proto adapter propagates to the caller.
        return gson.fromJson(json, CJT.CloudJobTicket.class);
    }

}
