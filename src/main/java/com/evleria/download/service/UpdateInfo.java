/*
 * Holds the outcome of an update check: a request result code, the update status, changelog text,
 * download URL, file name, file size and latest version. Setters are protected, so the object is
 * filled in from this package or subclasses while callers elsewhere read it through the public
 * getters. Before anything is set it describes a failed check with no update: result code 1,
 * status 0, empty strings and size 0.
 */
package com.evleria.download.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 更新的apk参数
 */

public class UpdateInfo implements Parcelable {
    /**
     * Starts as RESCODE_ERRO_OTHER (1), so an object never set reports failure.
     */
    private int res = DownloadConstants.RESCODE_ERRO_OTHER;//请求结果
    private int status = DownloadConstants.UPDATE_NOUPDATE;//0为不需要更新，1为更新，2为强制更新
    private String catalog = "";//更新日志
    private String downloadurl = "";
    private String filename = "";
    private long filesize = 0;
    private String version = "";//最新版本

    protected void setVersion(String ver) {
        if (ver != null) {
            // Underscores become dots, so "2_1_3" is stored as "2.1.3"; a null argument keeps the
            // previous value.
            version = ver.replace("_", ".");
        }

    }

    public String getVersion() {
        return version;
    }


    public int getRequestResult() {
        return res;
    }

    protected void setRequestResult(int rescode) {
        res = rescode;
    }

    public int getUpdateStatus() {
        return status;
    }

    protected void setUpdateStatus(int statuscode) {
        status = statuscode;
    }

    public String getCatalog() {
        return catalog;
    }

    protected void setCatalog(String cata) {
        catalog = cata;
    }

    /**
     * Unlike the other getters, this one is protected, so the URL can be read only from this
     * package or subclasses.
     */
    protected String getDownloadUrl() {
        return downloadurl;
    }

    protected void setDownloadUrl(String url) {
        downloadurl = url;
    }

    public String getFileName() {
        return filename;
    }

    protected void setFileName(String name) {
        filename = name;
    }

    public long getFileSize() {
        return filesize;
    }

    protected void setFileSize(long size) {
        filesize = size;
    }

    /**
     * Returns 0, meaning the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
    }
}
