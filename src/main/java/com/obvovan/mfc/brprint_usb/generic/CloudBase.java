package com.obvovan.mfc.brprint_usb.generic;

/**
 * The file-type tables the cloud and print screens read: those of StorageFileType.
 */
public class CloudBase extends StorageFileType {
}
