package com.fennotor.android.bluetooth;

/**
 * Declares IUploader for imports only: IUploader.java in src/main/java is its generated form,
 * so the build does not compile this file.
 */
interface IUploader {
    String upload(in byte[] data, in Map headers);
}
