/*
 * Stores drawables as {CLASSNAME, INSTANCE} in one of two forms. A BitmapDrawableUri keeps only
 * its Uri string and is reloaded from that Uri through the Android Context. Any other
 * BitmapDrawable is stored as its whole bitmap, PNG-compressed and Base64-encoded without line
 * breaks. Deserialization reverses whichever form CLASSNAME names, and other Drawable kinds or
 * unknown names raise JsonParseException.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import com.obvovan.mfc.brprint_usb.v2.dev.BitmapDrawableUri;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

class DrawableTypeAdapter implements JsonDeserializer<Drawable>, JsonSerializer<Drawable> {


    /**
     * When true, a Uri that can't be loaded yields a null drawable rather than aborting the whole
     * load with JsonIOException.
     */
    private final boolean trueNullWhenLoadError;
    /**
     * The adapter's own Context, used to open Uris and get Resources; it is separate from the Gson
     * deserialization context parameter of the same name.
     */
    private final Context context;

    public DrawableTypeAdapter(Context context, boolean trueNullWhenLoadError) {
        this.context = context;
        this.trueNullWhenLoadError = trueNullWhenLoadError;
    }

    @Override
    public Drawable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {


        final JsonObject obj = json.getAsJsonObject();
        final String className = obj.get("CLASSNAME").getAsString();
        if (BitmapDrawableUri.class.getSimpleName().equals(className)){
            final Uri uri = Uri.parse(obj.get("INSTANCE").getAsString());
            try {
                // The image is loaded at this point, so a moved or deleted Uri target surfaces
                // here as IOException.
                return new BitmapDrawableUri(this.context,uri);
            } catch (IOException e) {
                if (trueNullWhenLoadError) {
                    return null;
                } else {
                    throw new JsonIOException("can't create BitmapDrawableUri(uri=" + uri,e);
                }
            }
        }else if (BitmapDrawable.class.getSimpleName().equals(className)){
            final String base64 = obj.get("INSTANCE").getAsString();
            // NO_WRAP matches the flag used when encoding in serialize, so the stored string holds
            // no line breaks.
            byte[] decodeData = Base64.decode(base64, Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodeData, 0, decodeData.length);
            return new BitmapDrawable(this.context.getResources(), bmp);
        }
        throw new JsonParseException("can't deserialize drawable CLASSNAME=" + className);
    }

    @Override
    public JsonElement serialize(Drawable src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement element = null;
        // The Uri form is tested first, so if BitmapDrawableUri is also a BitmapDrawable it is
        // still saved as a Uri and not as pixel data.
        if (src instanceof BitmapDrawableUri){

            final BitmapDrawableUri bdu = (BitmapDrawableUri) src;
            final JsonObject obj = new JsonObject();

            obj.add("CLASSNAME", new JsonPrimitive(BitmapDrawableUri.class.getSimpleName()));
            obj.add("INSTANCE", new JsonPrimitive(bdu.getUri().toString()));

            element = obj;

        }else if (src instanceof BitmapDrawable){

            final BitmapDrawable bd = (BitmapDrawable) src;
            final JsonObject obj = new JsonObject();
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // PNG is lossless, so the saved bitmap reloads with the same pixels at the cost of
            // larger JSON.
            bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);

            obj.add("CLASSNAME", new JsonPrimitive(BitmapDrawable.class.getSimpleName()));
            obj.add("INSTANCE", new JsonPrimitive(Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)));

            element = obj;

        }else {
            // Serialization failures also use JsonParseException, so both directions report
            // unsupported drawables with the same exception type.
            throw new JsonParseException("can't serialize drawable type=" + typeOfSrc);
        }

        return element;
    }

}
