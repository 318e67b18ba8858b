// Stands in for Gson's protobuf extra (com.google.gson.protobuf.ProtoTypeAdapter), which no
// registry serves. It hands the work to protobuf-java-util's JsonFormat: messages are written with
// their proto field names (snake_case) and enum values by name; reading takes snake_case or
// lowerCamelCase names and skips fields the message does not know.
package com.google.gson.protobuf;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.lang.reflect.Type;

public class ProtoTypeAdapter implements JsonSerializer<Message>, JsonDeserializer<Message> {

    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().preservingProtoFieldNames();
    private static final JsonFormat.Parser PARSER = JsonFormat.parser().ignoringUnknownFields();

    @Override
    public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            return JsonParser.parseString(PRINTER.print(src));
        } catch (InvalidProtocolBufferException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            Message.Builder builder = (Message.Builder) ((Class<?>) typeOfT).getMethod("newBuilder").invoke(null);
            PARSER.merge(json.toString(), builder);
            return builder.build();
        } catch (InvalidProtocolBufferException e) {
            throw new JsonParseException(e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new JsonParseException("not a generated message type: " + typeOfT, e);
        }
    }
}
