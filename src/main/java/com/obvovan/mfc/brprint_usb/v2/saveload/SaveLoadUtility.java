/*
 * Saves and loads the app's settings as JSON files in the TheDir.Settings directory: devices in
 * device.json, functions in func.json, SFL flags in sfl.json and firmware update info in
 * firmversion.json. Each operation builds its own Gson with the adapters its data needs, and all
 * but the firmware ones keep only exposed fields. Functions refer to devices and to other
 * functions by UUID, so replaceLoad reads devices first and then functions, resolving links
 * against the lists just filled. Of the firmware methods, only save and loadFirmVerUpdateInfo take
 * readWriteLock.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateInfo;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLUtility;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceList;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SubFuncBase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

/**
 * 設定(端末リスト、機能リスト等)のセーブとロードを定義する。
 *
 */
public class SaveLoadUtility {
    private static final String TAG = SaveLoadUtility.class.getSimpleName();

    /**
     * 端末リストを保存する。
     *
     * @param context コンテキスト
     * @param devlist SerializableするDeviceList
     */
    public static void save(final Context context, final DeviceList devlist) throws IOException {
        Log.d(TAG, "save(DeviceList)");

        // The class-named registrations for DeviceBase and the two generic adapters pair with the
        // ClassNamedDeserializer that loadDevice registers for DeviceBase; connector, Uri and
        // Drawable fields need their own adapters.
        final Gson gson = new GsonBuilder()
                               .excludeFieldsWithoutExposeAnnotation()
                               .registerTypeAdapter(com.obvovan.sdk.common.IConnector.class, ConnectorTypeAdapter.SELF)
                               .registerTypeAdapter(DeviceList.class, DeviceListSerializer.SELF)
                               .registerTypeAdapter(DeviceBase.class, ClassNamedSerializer.SELF) // Serializeの前処理で、簡易クラス名をつける
                               .registerTypeAdapter(GenericPrinterAdapter.class, ClassNamedSerializer.SELF)
                               .registerTypeAdapter(GenericScannerAdapter.class, ClassNamedSerializer.SELF)
                               .registerTypeAdapter(Uri.class, UriTypeAdapter.SELF)
                               .registerTypeAdapter(Drawable.class, new DrawableTypeAdapter(context, true))
                               .create();

        // This full JSON text is built only for the debug log; the file itself is written by the
        // streaming toJson call below.
        final String json = gson.toJson(devlist, DeviceList.class);
        Log.d(TAG, json);

        final File jsonFile = new File(TheDir.Settings.getDir(), "device.json");
        // Creating the FileOutputStream replaces any existing device.json before writing starts,
        // and the platform default charset matches the one loadDevice reads with.
        final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), Charset.defaultCharset()));
        try {
            jsonWriter.setIndent("\t");
            gson.toJson(devlist, DeviceList.class, jsonWriter);
        } finally {
            // Closes the writer, and with it the file stream, whether or not serialization threw;
            // a close failure propagates as IOException.
            for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        }
    }

    //CHECKSTYLE:OFF
    public static void deleteSettings() {
        // Removes both JSON files; a missing or undeletable file only logs a warning, and any
        // RuntimeException is swallowed so none escapes to the caller.
        try {
            File jsonFile = new File(TheDir.Settings.getDir(), "device.json");
            if (!jsonFile.delete()) {
                Log.w(TAG, String.format("File(%s) delete failed", jsonFile.getPath()));
            }
            jsonFile = new File(TheDir.Settings.getDir(), "func.json");
            if (!jsonFile.delete()) {
                Log.w(TAG, String.format("File(%s) delete failed", jsonFile.getPath()));
            }
        } catch (RuntimeException e) {
        }
    }
    //CHECKSTYLE:ON

    public static void moveSettingsForBugReport(final File dir, String addPrefix) {
        {
            // Copies each settings file into dir with addPrefix in front, so prefix "x" gives
            // x.device.json; absent files are skipped and a failed copy is only logged.
            File jsonFile = new File(TheDir.Settings.getDir(), "device.json");
            if (jsonFile.exists()) {
                File renameFile = new File(dir, addPrefix + ".device.json");
                try {
                    FileUtils.copyFile(jsonFile, renameFile);
                } catch (IOException e) {
                    Log.w(TAG, String.format("File(%s) rename failed", jsonFile.getPath()));
                }
            }
        }
        {
            // func.json is handled on its own, whether or not device.json existed or was copied.
            File jsonFile = new File(TheDir.Settings.getDir(), "func.json");
            if (jsonFile.exists()) {
                File renameFile = new File(dir, addPrefix + ".func.json");
                try {
                    FileUtils.copyFile(jsonFile, renameFile);
                } catch (IOException e) {
                    Log.w(TAG, String.format("File(%s) rename failed", jsonFile.getPath()));
                }
            }
        }
    }

    /**
     * 端末リストの読み込みを行う。<br>
     *
     * @param pDeviceList 読み込み先となるDeviceList
     * @param factory デシリアライズ用のファクトリ
     * @param fileDev 読み込み対象となるファイル
     * @return 読み込んだDeviceList
     * @throws FileNotFoundException ファイルが存在しない場合
     */
    public static DeviceList loadDevice(DeviceList pDeviceList, final DeserializeFacrotyAdapter factory, final File fileDev) throws FileNotFoundException {
        Log.d(TAG, "loadDevice");

        // The creator wraps the whole factory adapter and is given to the class-named deserializer
        // registered for DeviceBase.
        final DeviceBaseCreator creator = new DeviceBaseCreator(factory);

        final GsonBuilder gsonBuilder  = new GsonBuilder();
        // gsonBuilder is held in a variable because ClassNamedDeserializer is given this same
        // builder while it is still being configured, before create().
        gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(DeviceList.class, new DeviceListDeserializer(pDeviceList, factory.getDeviceFactory())) //単純に読み込むだけ

            // 個別処理をするもの インスタンス生成はGenericDevice用FactoryをつくりInstanceCreatorとして与える
            .registerTypeAdapter(DeviceBase.class, new ClassNamedDeserializer<DeviceBase>(gsonBuilder, creator))
            // 特別処理が必要なもの
            .registerTypeAdapter(com.obvovan.sdk.common.IConnector.class, ConnectorTypeAdapter.SELF)
            .registerTypeAdapter(android.net.Uri.class, UriTypeAdapter.SELF)
            .registerTypeAdapter(android.graphics.drawable.Drawable.class, new DrawableTypeAdapter(factory.getContext(), true))
           ;
        final Gson gson = gsonBuilder.create();

        // A missing fileDev throws FileNotFoundException here, before any parsing.
        final JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(fileDev), Charset.defaultCharset()));
        final DeviceList dl;
        try {
            // A malformed file throws a Gson parse exception out of this method, while an empty
            // file makes fromJson return null.
            dl = gson.fromJson(reader, DeviceList.class);
        } finally {
            closeReader(reader);
        }
        // The null result is reported with the same exception type the method declares for a
        // missing file.
        if (dl == null) {
            throw new FileNotFoundException("json file not found or broken");
        }
        // onRestore runs only after parsing has fully finished, on the object Gson returned.
        dl.onRestore();

        return dl;
    }

    public static void save(final Context context, final FuncList funclist) throws IOException {
        Log.d(TAG, "save(FuncList)");

        // CloudJobTicket gets its own adapter; FuncList uses a FuncListSerializer in exposed mode
        // so unannotated function classes are dropped; sub-function lists and every DeviceBase
        // subtype are written as UUID links rather than nested objects.
        final Gson gson = new GsonBuilder()
                                      .excludeFieldsWithoutExposeAnnotation()
                                      .registerTypeAdapter(com.obvovan.mfc.gcp.descriptor.CJT.CloudJobTicket.class, new CloudJobTicketAdapter())
                                      .registerTypeAdapter(FuncList.class, new FuncListSerializer().excludeFieldsWithoutExposeAnnotation())
                                      .registerTypeAdapter(SubFuncBase.SubFuncList.class, SubFuncListSerializer.SELF)
                                      .registerTypeAdapter(FuncBase.class, ClassNamedSerializer.SELF)
                                      .registerTypeHierarchyAdapter(DeviceBase.class, LinkedUuidSerializer.SELF)
                                      .registerTypeAdapter(Uri.class, UriTypeAdapter.SELF)
                                      .registerTypeAdapter(Drawable.class, new DrawableTypeAdapter(context, true))
                                      .create();
        final File jsonFile = new File(TheDir.Settings.getDir(), "func.json");
        final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), Charset.defaultCharset()));
        try {
            jsonWriter.setIndent("\t");
            // Device links written here are resolved on load against a DeviceList, so device.json
            // must hold those devices for loadFunc to link them.
            gson.toJson(funclist, FuncList.class, jsonWriter);
        } finally {
            for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        }
    }

    /**
     * pFuncList is handed to FuncListDeserializer and also used to resolve sub-function links, and
     * deviceList must already hold the devices that functions refer to.
     */
    public static FuncList loadFunc(FuncList pFuncList, DeviceList deviceList, final DeserializeFacrotyAdapter factory, final File fileFunc) throws FileNotFoundException {
        Log.d(TAG, "loadFunc");

        // SubFuncListDeserializer takes the creator's last created instance as the parent of each
        // sub-function list, so it and the class-named deserializer must share this one creator.
        final FuncBaseCreator creator = new FuncBaseCreator(factory.getFuncFactory());

        final GsonBuilder gsonBuilder  = new GsonBuilder();
        gsonBuilder
            .registerTypeAdapter(FuncList.class, new FuncListDeserializer(pFuncList)) //単純に読み込むだけ
            .registerTypeAdapter(DeviceBase.class, new LinkedDeviceDeserializer(deviceList))

            .registerTypeAdapter(ClassNamedDeserializer.class, new ClassNamedDeserializer<FuncBase>(gsonBuilder, creator))
            .registerTypeAdapter(SubFuncBase.SubFuncList.class, new SubFuncListDeserializer(creator, factory, pFuncList))
            .registerTypeAdapter(com.obvovan.mfc.gcp.descriptor.CJT.CloudJobTicket.class, new CloudJobTicketAdapter())
            .registerTypeAdapter(Uri.class, UriTypeAdapter.SELF)
            .registerTypeAdapter(android.graphics.drawable.Drawable.class, new DrawableTypeAdapter(factory.getContext(), true))

            .excludeFieldsWithoutExposeAnnotation()
        ;

        final Gson gson = gsonBuilder.create();

        final JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(fileFunc), Charset.defaultCharset()));
        final FuncList loaded;
        try {
            // Parse errors propagate to the caller as Gson exceptions, after the reader is closed.
            loaded = gson.fromJson(reader, FuncList.class);
        } finally {
            closeReader(reader);
        }

        // When a fax function was loaded, its sub-function list is rebuilt as transmit then
        // receive, replacing whatever order or contents were read from the file.
        if (loaded.containsUuid(FaxFunc.UUID_SELF)) {
            final SubFuncBase.SubFuncList list = ((FaxFunc)loaded.get(FaxFunc.UUID_SELF)).getSubFuncList();
            list.clear();
            list.add(loaded.get(FaxTxFunc.UUID_SELF));
            list.add(loaded.get(FaxRxFunc.UUID_SELF));
        }

        return loaded;
    }


    /**
     * デシリアライズした結果、保持するインスタンスをまるごと入れ替えるようによみこみを行う。
     *
     * @param pDeviceList 読み込み処理が入れ替わるDeviceList
     * @param pFuncList 読み込み処理が入れ替わるFuncList
     * @param factory 生成するためのファクトリ
     * @throws FileNotFoundException ファイルが存在しない場合
     */
    public static void replaceLoad(final DeviceList pDeviceList, FuncList pFuncList, final DeserializeFacrotyAdapter factory) throws FileNotFoundException {
        Log.d(TAG, "load");
        final File fileDev  = new File(TheDir.Settings.getDir(), "device.json");
        final File fileFunc = new File(TheDir.Settings.getDir(), "func.json");

        // Both files are checked up front so that a missing func.json fails before device.json is
        // read into pDeviceList.
        if (!fileDev.exists() || !fileFunc.exists()) {
            throw new FileNotFoundException("json file not found or broken");
        }

        // The returned lists are discarded; the lists passed in go to the deserializers, and
        // loadFunc resolves device UUIDs against pDeviceList, so devices are read first.
        loadDevice(pDeviceList, factory, fileDev);
        loadFunc(pFuncList, pDeviceList, factory, fileFunc);
    }


    public static void save(SFLInfo sflInfo) {
        // setPrettyPrinting affects only writers Gson creates itself; for the JsonWriter passed in
        // below, the layout comes from its own tab indent.
        Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();

        final File jsonFile = new File(TheDir.Settings.getDir(), "sfl.json");
        try {
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), Charset.defaultCharset()));
            try {
                jsonWriter.setIndent("\t");
                // An SFLUtility built from sflInfo is written rather than sflInfo itself;
                // loadSFLInfo reads the same shape back and copies six flags onto the singleton.
                SFLUtility sflUtility = new SFLUtility(sflInfo);
                try {
                    gson.toJson(sflUtility, SFLUtility.class, jsonWriter);
                } catch (com.google.gson.JsonIOException e) {
                    if (!jsonFile.delete()) {
                        e.printStackTrace();
                    }
                }
            } finally {
                for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                    if (closeable != null) {
                        closeable.close();
                    }
                }
            }
        } catch (IOException e) {
            // Open or close failures likewise delete sfl.json, so no IOException reaches the
            // caller.
            if (!jsonFile.delete()) {
                e.printStackTrace();
            }
        }
    }

    public static void setDefaultSflInfo() throws IOException {
        final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();

        final File jsonFile = new File(TheDir.Settings.getDir(), "sfl.json");
        final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), Charset.defaultCharset()));
        try {
            jsonWriter.setIndent("\t");
            // init() resets the shared SFLInfo singleton before it is written, so the in-memory
            // flags change too, not only the file.
            SFLInfo sflInfo = SFLInfo.getInstance();
            sflInfo.init();
            SFLUtility sflUtility = new SFLUtility(sflInfo);
            try {
                gson.toJson(sflUtility, SFLUtility.class, jsonWriter);
            } catch (com.google.gson.JsonIOException e) {
                jsonFile.delete();
                throw new IOException(e);
            }
        } finally {
            for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        }
    }

    public static SFLInfo loadSFLInfo() throws FileNotFoundException {
        final File jsonFile = new File(TheDir.Settings.getDir(), "sfl.json");
        final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();
        // A missing sfl.json throws FileNotFoundException here, before the singleton is touched.
        final JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(jsonFile), Charset.defaultCharset()));

        // The singleton is reset first, so an empty file (null result) or a caught parse error
        // leaves it at init() defaults, and that same instance is returned.
        SFLInfo sflInfo = SFLInfo.getInstance();
        sflInfo.init();
        try {
            SFLUtility sfl = gson.fromJson(jsonReader, SFLUtility.class);
            if (sfl != null) {
                sflInfo.setSfl(sfl.isSfl());
                sflInfo.setCopiable(sfl.isCopiable());
                sflInfo.setFaxrxable(sfl.isFaxrxable());
                sflInfo.setFaxtxable(sfl.isFaxtxable());
                sflInfo.setPrintable(sfl.isPrintable());
                sflInfo.setScannable(sfl.isScannable());
            }
        } catch (JsonSyntaxException | JsonIOException e) {
        } finally {
            closeReader(jsonReader);
        }
        return sflInfo;
    }

    /** ファームウェアバージョンアップ情報の読み書き用ロック */
    private static Lock readWriteLock = new ReentrantLock();

    /**
     * ファームウェアバージョンアップ情報を保存する。
     */
    public static void save(FirmVersionUpdateInfo firmInfo) {
        File jsonFile = null;
        try {
            // The finally block always calls unReadWriteLock, which catches the exception that
            // unlocking without holding the lock would raise.
            readWriteLock.lock();

            jsonFile = new File(TheDir.Settings.getDir(), "firmversion.json");
            // There is no exposed-field filter here, so every non-transient field of
            // FirmVersionUpdateInfo is written.
            Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();

            final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(
                new FileOutputStream(jsonFile), Charset.defaultCharset()));
            try {
                jsonWriter.setIndent("\t");
                gson.toJson(firmInfo, FirmVersionUpdateInfo.class, jsonWriter);
            } finally {
                for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                    if (closeable != null) {
                        closeable.close();
                    }
                }
            }
        } catch (com.google.gson.JsonIOException e) {
            // Each failure path deletes the possibly partial file and prints the trace; nothing is
            // thrown to the caller.
            if (jsonFile != null) {
                jsonFile.delete();
            }
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            if (jsonFile != null) {
                jsonFile.delete();
            }
            e.printStackTrace();
        } catch (IOException e) {
            if (jsonFile != null) {
                jsonFile.delete();
            }
            e.printStackTrace();
        } finally {
            unReadWriteLock();
        }
    }

    /**
     * 初期化があったFirmVersionUpdateInfoを保存する。
     */
    public static void setDefaultFirVerInfo() {
        // A freshly constructed FirmVersionUpdateInfo is written without taking readWriteLock.
        Gson gson = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create();

        final File jsonFile = new File(TheDir.Settings.getDir(), "firmversion.json");
        try {
            final JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(new FileOutputStream(
                jsonFile), Charset.defaultCharset()));
            try {
                jsonWriter.setIndent("\t");
                FirmVersionUpdateInfo firmInfo = new FirmVersionUpdateInfo();
                try {
                    gson.toJson(firmInfo, FirmVersionUpdateInfo.class, jsonWriter);
                } catch (com.google.gson.JsonIOException e) {
                    // As in save(SFLInfo), only a failed delete prints the trace.
                    if (!jsonFile.delete()) {
                        e.printStackTrace();
                    }
                }
            } finally {
                for (final JsonWriter closeable : Collections.singletonList(jsonWriter)) {
                    if (closeable != null) {
                        closeable.close();
                    }
                }
            }
        } catch (IOException e) {
            if (!jsonFile.delete()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ファームウェアバージョンアップ情報を取得する。
     *
     * @return FirmVersionUpdateInfo
     */
    public static FirmVersionUpdateInfo loadFirmVerUpdateInfo() throws FileNotFoundException {
        // This default instance is returned if parsing throws JsonSyntaxException or
        // JsonIOException; an empty file instead makes fromJson return null, which replaces it.
        FirmVersionUpdateInfo firmInfo = new FirmVersionUpdateInfo();
        try {
            readWriteLock.lock();

            final File jsonFile = new File(TheDir.Settings.getDir(), "firmversion.json");
            final Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();

            // A missing file throws FileNotFoundException, which is not caught here and leaves the
            // method after the finally block releases the lock.
            final JsonReader jsonReader = new JsonReader(new InputStreamReader(
                new FileInputStream(jsonFile), Charset.defaultCharset()));
            try {
                firmInfo = gson.fromJson(jsonReader, FirmVersionUpdateInfo.class);
            } finally {
                closeReader(jsonReader);
            }
        } catch (JsonSyntaxException e) {
        } catch (JsonIOException e) {
        } finally {
            unReadWriteLock();
        }
        return firmInfo;
    }

    /**
     * Close failures are only logged, so they never replace the parse result or the exception from
     * the surrounding try.
     */
    private static void closeReader(final JsonReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "reader close failed");
        }
    }

    /**
     * Catches the exception ReentrantLock.unlock raises when the current thread does not hold the
     * lock, and prints it instead of letting it out of a finally block.
     */
    private static void unReadWriteLock() {
        try {
            readWriteLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
