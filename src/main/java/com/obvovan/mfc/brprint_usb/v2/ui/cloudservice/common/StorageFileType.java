package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * The cloud storage screens' file-type tables: those of the app's StorageFileType.
 */
public class StorageFileType extends com.obvovan.mfc.brprint_usb.generic.StorageFileType {
}
