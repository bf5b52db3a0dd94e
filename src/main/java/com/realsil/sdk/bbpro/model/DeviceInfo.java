/*
 * Holds one device's reported settings and status as plain fields with getters and setters, and
 * can cross component boundaries as a Parcelable. The Parcel constructor and writeToParcel move
 * every field in one fixed order, so a new field must go at the same position in both. Several
 * values depend on cmdSetVersion for their meaning, notably the language ids, which BbproUtils
 * converts between device and local numbering.
 */
package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the SDK knows about the connected device: filled in by the application layer from the
 * device's reports.
 */
public class DeviceInfo implements Parcelable {
    /**
     * Decides language numbering: from 256 the device id equals the local id; below it BbproUtils
     * adds 1, so device 0 (English) becomes local 1.
     */
    private int cmdSetVersion;
    private byte appCurrentLanguage;
    /**
     * Kept in device numbering; with cmdSetVersion 0, a value of 1 (Chinese) corresponds to local
     * id 2.
     */
    private byte dspCurrentLanguage;
    private int dspSupportedLanguage;
    private byte dspStatus;
    private int currentEqIndex;
    private int supportedEqIndex;
    private byte mfbStatus;
    private byte rwsChannel;
    private byte rwsState;
    private byte audioPassthroughStatus;
    private int primaryBatStatus;
    private int secondaryBatStatus;
    private String brEdrName;
    private String leName;
    private String leAddr;
    /**
     * Nested parcelables may be null: writeParcelable and readParcelable carry a null through as
     * null.
     */
    private DspCapability dspCapability;
    private DspParams dspParams;
    private byte eqState;
    private byte eqEntryNumber;
    private byte curEqEntryIndex;
    /**
     * Never null: callers edit the list they get in place.
     */
    private List<EqIndex> eqIndexs = new ArrayList<>();

    public DeviceInfo() {
    }

    /**
     * Restores fields in the exact order writeToParcel writes them; one mismatch shifts every
     * later value.
     */
    protected DeviceInfo(Parcel in) {
        cmdSetVersion = in.readInt();
        appCurrentLanguage = in.readByte();
        dspCurrentLanguage = in.readByte();
        dspSupportedLanguage = in.readInt();
        dspStatus = in.readByte();
        currentEqIndex = in.readInt();
        supportedEqIndex = in.readInt();
        mfbStatus = in.readByte();
        rwsChannel = in.readByte();
        rwsState = in.readByte();
        audioPassthroughStatus = in.readByte();
        primaryBatStatus = in.readInt();
        secondaryBatStatus = in.readInt();
        brEdrName = in.readString();
        leName = in.readString();
        leAddr = in.readString();
        // The nested type's class loader is passed so readParcelable can find its CREATOR.
        dspCapability = in.readParcelable(DspCapability.class.getClassLoader());
        dspParams = in.readParcelable(DspParams.class.getClassLoader());
        eqState = in.readByte();
        eqEntryNumber = in.readByte();
        curEqEntryIndex = in.readByte();
        // createTypedArrayList builds a new ArrayList, or returns null if writeTypedList was given
        // null.
        eqIndexs = in.createTypedArrayList(EqIndex.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(cmdSetVersion);
        dest.writeByte(appCurrentLanguage);
        dest.writeByte(dspCurrentLanguage);
        dest.writeInt(dspSupportedLanguage);
        dest.writeByte(dspStatus);
        dest.writeInt(currentEqIndex);
        dest.writeInt(supportedEqIndex);
        dest.writeByte(mfbStatus);
        dest.writeByte(rwsChannel);
        dest.writeByte(rwsState);
        dest.writeByte(audioPassthroughStatus);
        dest.writeInt(primaryBatStatus);
        dest.writeInt(secondaryBatStatus);
        dest.writeString(brEdrName);
        dest.writeString(leName);
        dest.writeString(leAddr);
        // The flags are passed on so nested objects are written with the same write flags.
        dest.writeParcelable(dspCapability, flags);
        dest.writeParcelable(dspParams, flags);
        dest.writeByte(eqState);
        dest.writeByte(eqEntryNumber);
        dest.writeByte(curEqEntryIndex);
        // Each EqIndex is written by its own writeToParcel without a class name, which is why
        // EqIndex.CREATOR reads them back.
        dest.writeTypedList(eqIndexs);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Used by the Parcel framework to rebuild instances through the Parcel constructor; newArray
     * only allocates.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * @return 0 for the first command set, 256 or 257 for later ones
     */
    public int getCmdSetVersion() {
        return cmdSetVersion;
    }

    public void setCmdSetVersion(int cmdSetVersion) {
        this.cmdSetVersion = cmdSetVersion;
    }

    /**
     * @return the prompt language as a local id (0 system, 1 English, 2 Chinese, 3 French,
     * 4 Portuguese)
     */
    public byte getAppCurrentLanguage() {
        return appCurrentLanguage;
    }

    public void setAppCurrentLanguage(byte appCurrentLanguage) {
        // Stored as given without conversion, so the caller must pass a local id.
        this.appCurrentLanguage = appCurrentLanguage;
    }

    /**
     * @param dspCurrentLanguage the prompt language as the device numbers it
     */
    public void setDspCurrentLanguage(byte dspCurrentLanguage) {
        // Stored without conversion; the local id comes from BbproUtils.convertServerLang2Local
        // with cmdSetVersion.
        this.dspCurrentLanguage = dspCurrentLanguage;
    }

    /**
     * @return bitmask of the supported languages: 0x01 English, 0x02 Chinese, 0x04 French,
     * 0x08 Portuguese
     */
    public int getDspSupportedLanguage() {
        return dspSupportedLanguage;
    }

    public void setDspSupportedLanguage(int dspSupportedLanguage) {
        this.dspSupportedLanguage = dspSupportedLanguage;
    }

    public byte getDspStatus() {
        return dspStatus;
    }

    public void setDspStatus(byte dspStatus) {
        this.dspStatus = dspStatus;
    }

    public int getCurrentEqIndex() {
        return currentEqIndex;
    }

    public void setCurrentEqIndex(int currentEqIndex) {
        this.currentEqIndex = currentEqIndex;
    }

    /**
     * @return bitmap of the supported EQ settings, see EqIndex.getSupportedIndexs
     */
    public int getSupportedEqIndex() {
        return supportedEqIndex;
    }

    public void setSupportedEqIndex(int supportedEqIndex) {
        this.supportedEqIndex = supportedEqIndex;
    }

    public byte getMfbStatus() {
        return mfbStatus;
    }

    public void setMfbStatus(byte mfbStatus) {
        this.mfbStatus = mfbStatus;
    }

    public byte getRwsChannel() {
        return rwsChannel;
    }

    public void setRwsChannel(byte rwsChannel) {
        this.rwsChannel = rwsChannel;
    }

    public byte getRwsState() {
        return rwsState;
    }

    public void setRwsState(byte rwsState) {
        this.rwsState = rwsState;
    }

    public byte getAudioPassthroughStatus() {
        return audioPassthroughStatus;
    }

    public void setAudioPassthroughStatus(byte audioPassthroughStatus) {
        this.audioPassthroughStatus = audioPassthroughStatus;
    }

    public int getPrimaryBatStatus() {
        return primaryBatStatus;
    }

    public void setPrimaryBatStatus(int primaryBatStatus) {
        this.primaryBatStatus = primaryBatStatus;
    }

    public int getSecondaryBatStatus() {
        return secondaryBatStatus;
    }

    public void setSecondaryBatStatus(int secondaryBatStatus) {
        this.secondaryBatStatus = secondaryBatStatus;
    }

    public String getBrEdrName() {
        return brEdrName;
    }

    public void setBrEdrName(String brEdrName) {
        this.brEdrName = brEdrName;
    }

    public String getLeName() {
        return leName;
    }

    public void setLeName(String leName) {
        this.leName = leName;
    }

    public String getLeAddr() {
        return leAddr;
    }

    public void setLeAddr(String leAddr) {
        this.leAddr = leAddr;
    }

    public void setDspCapability(DspCapability dspCapability) {
        this.dspCapability = dspCapability;
    }

    public void setDspParams(DspParams dspParams) {
        this.dspParams = dspParams;
    }

    /**
     * @param eqState EQ state reported by the device, 1 when EQ is enabled
     */
    public void setEqState(byte eqState) {
        this.eqState = eqState;
    }

    /**
     * True when the device reports its EQ as enabled.
     */
    public boolean isEqSettingsEnabled() {
        // Only exactly 1 counts; 0 or any other value, such as 2, reads as disabled.
        return eqState == 0x01;
    }

    /**
     * @return how many EQ entries the device's index list holds
     */
    public byte getEqEntryNumber() {
        return eqEntryNumber;
    }

    public void setEqEntryNumber(byte eqEntryNumber) {
        this.eqEntryNumber = eqEntryNumber;
    }

    public byte getCurEqEntryIndex() {
        return curEqEntryIndex;
    }

    public void setCurEqEntryIndex(byte curEqEntryIndex) {
        this.curEqEntryIndex = curEqEntryIndex;
    }

    public List<EqIndex> getEqIndexs() {
        // Returns the live list rather than a copy, so edits by the caller change this object.
        return eqIndexs;
    }

    public void setEqIndexs(List<EqIndex> eqIndexs) {
        // Stores the caller's list itself, so later edits through either reference are shared.
        this.eqIndexs = eqIndexs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeviceInfo{");
        // %04X shows, for example, 256 as 0x0100.
        sb.append(String.format(Locale.US, "\n\tcmdSetVersion=0x%04X", cmdSetVersion));
        sb.append(String.format(Locale.US, "\n\tbrEdrName=%s, leName=%s, leAddr=%s",
                brEdrName, leName, leAddr));
        // Byte fields widen as signed values, so a byte 0xFF prints as -1.
        sb.append(String.format(Locale.US, "\n\tappCurrentLanguage=%d, dspCurrentLanguage=%d, dspSupportedLanguage=0x%02X",
                appCurrentLanguage, dspCurrentLanguage, dspSupportedLanguage));
        sb.append(String.format(Locale.US, "\n\trwsState=%d, rwsChannel=%d, primaryBat=%d, secondaryBat=%d, audioPassthrough=%d, mfb=%d",
                rwsState, rwsChannel, primaryBatStatus, secondaryBatStatus, audioPassthroughStatus, mfbStatus));
        sb.append(String.format(Locale.US, "\n\tdspStatus=%d, currentEqIndex=%d, supportedEqIndex=0x%04X",
                dspStatus, currentEqIndex, supportedEqIndex));
        sb.append(String.format(Locale.US, "\n\teqState=%d, eqEntryNumber=%d, curEqEntryIndex=%d",
                eqState, eqEntryNumber, curEqEntryIndex));
        // Nested objects print through their own toString, and null prints as "null".
        sb.append("\n\tdspCapability=").append(dspCapability);
        sb.append("\n\tdspParams=").append(dspParams);
        sb.append("\n\teqIndexs=").append(eqIndexs);
        sb.append("\n}");
        return sb.toString();
    }
}
