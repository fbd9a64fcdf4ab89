/*
 * Told where the zip is and whether the upload worked; LogUploadTask calls it on the main thread.
 */
package com.iqiyi.qilin.trans.core.upload;

public interface LogUploadCallback {
    void onUploadFinished(String zipFilePath, boolean status);
}
