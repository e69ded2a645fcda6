/*
 * Plain mutable holder for one flag: an id, an integer timestamp, a name, text content and an nRid
 * value, each exposed through a getter and setter that store values without checks.
 */
package com.ixritix.voicerecorder.model;

public class FlagModel {
    private int nId;
    /**
     * Stored as an int, so any timestamp must fit the signed 32-bit range.
     */
    private int nFlagTimeStamp;
    private String strFlagName;
    private String strFlagContent;

    private int nRid;

    public int getnFlagTimeStamp() {
        return nFlagTimeStamp;
    }

    public void setnFlagTimeStamp(int nFlagTimeStamp) {
        this.nFlagTimeStamp = nFlagTimeStamp;
    }

    public String getStrFlagName() {
        return strFlagName;
    }

    public void setStrFlagName(String strFlagName) {
        this.strFlagName = strFlagName;
    }

    public int getnId() {
        return nId;
    }

    public void setnId(int nId) {
        this.nId = nId;
    }

    public String getStrFlagContent() {
        return strFlagContent;
    }

    public void setStrFlagContent(String strFlagContent) {
        this.strFlagContent = strFlagContent;
    }

    public int getnRid() {
        return nRid;
    }

    public void setnRid(int nRid) {
        this.nRid = nRid;
    }

}
