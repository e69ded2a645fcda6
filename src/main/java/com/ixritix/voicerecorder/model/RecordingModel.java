/*
 * Plain mutable holder for one recording's metadata: file name and path, time, size, type, sample
 * rate, content, a date string and a flag count. Setters store values without validation, except
 * the Date overload, which formats the date into the same string field that the String overload
 * sets.
 */
package com.ixritix.voicerecorder.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingModel {

    private int nId;
    private String strFileName;
    private String strFilePath;
    private int nTime;
    private int nFileSize;
    private int nFileType;
    private int nSampleRate;

    private String strContent;
    private String strDate;
    /**
     * Nothing here derives this from flags; it holds whatever value was last set.
     */
    private int nFlagCount;

    public int getnId() {
        return nId;
    }

    public void setnId(int nId) {
        this.nId = nId;
    }

    public String getStrFileName() {
        return strFileName;
    }

    public void setStrFileName(String strFileName) {
        this.strFileName = strFileName;
    }

    public String getStrFilePath() {
        return strFilePath;
    }

    public void setStrFilePath(String strFilePath) {
        this.strFilePath = strFilePath;
    }

    public int getnTime() {
        return nTime;
    }

    public void setnTime(int nTime) {
        this.nTime = nTime;
    }

    public int getnFileSize() {
        return nFileSize;
    }

    public void setnFileSize(int nFileSize) {
        this.nFileSize = nFileSize;
    }

    public int getnFileType() {
        return nFileType;
    }

    public void setnFileType(int nFileType) {
        this.nFileType = nFileType;
    }

    public int getnSampleRate() {
        return nSampleRate;
    }

    public void setnSampleRate(int nSampleRate) {
        this.nSampleRate = nSampleRate;
    }

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    /**
     * Formats with the pattern yyyy.MM.dd in the default time zone, giving a four-digit year and a
     * zero-padded month and day joined by dots, then stores the result through the String setter.
     * A new formatter is built on each call.
     */
    public void setStrDate(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
        setStrDate(dateFormatter.format(date));
    }

    public int getnFlagCount() {
        return nFlagCount;
    }

    public void setnFlagCount(int nFlagCount) {
        this.nFlagCount = nFlagCount;
    }

    public String getStrContent() {
        return strContent;
    }

    public void setStrContent(String strContent) {
        this.strContent = strContent;
    }
}
