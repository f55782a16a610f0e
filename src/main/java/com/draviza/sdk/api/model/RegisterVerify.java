package com.draviza.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
public class RegisterVerify implements Parcelable {

    public static final String PARAM_REGISTERVERIFY = "registerVerify";
    private static final long WAIT_TIME = 60 * 1000;
    /**
     * Both windows are 60 s. For example, created at 10 000 ms elapsed, waitTime and timeout are
     * both 70 000.
     */
    private static final long TIME_OUT = 60 * 1000;

    private String phone;
    private String verify;
    private String tokenBeforeVerify;
    private String tokenAfterVerify;
    private long waitTime;
    private long timeout;
    private boolean isUsed = false;

    public static final Creator<RegisterVerify> CREATOR = new Creator<RegisterVerify>() {
        @Override
        public RegisterVerify createFromParcel(Parcel in) {
            return new RegisterVerify(in);
        }

        @Override
        public RegisterVerify[] newArray(int size) {
            return new RegisterVerify[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; isUsed travels as one byte.
     */
    private RegisterVerify(Parcel in) {
        phone = in.readString();
        verify = in.readString();
        tokenBeforeVerify = in.readString();
        tokenAfterVerify = in.readString();
        waitTime = in.readLong();
        timeout = in.readLong();
        isUsed = in.readByte() != 0;
    }

    public RegisterVerify(String mobile) {
        this.phone = mobile;
        // elapsedRealtime is monotonic since boot, so wall-clock changes do not move the
        // deadlines. Parcelled values are only meaningful within the same boot.
        long curTimeStamp = SystemClock.elapsedRealtime();
        waitTime = curTimeStamp + WAIT_TIME;
        timeout = curTimeStamp + TIME_OUT;
    }

    public String getPhone() {
        return phone;
    }

    public String getVerify() {
        return verify;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }

    public String getTokenBeforeVerify() {
        return tokenBeforeVerify;
    }

    public void setTokenBeforeVerify(String tokenBV) {
        this.tokenBeforeVerify = tokenBV;
    }

    public String getTokenAfterVerify() {
        return tokenAfterVerify;
    }

    public void setTokenAfterVerify(String tokenAV) {
        this.tokenAfterVerify = tokenAV;
    }

    public long getWaitTime() {
        long remainedTime = waitTime - SystemClock.elapsedRealtime();
        // Clamped so a passed deadline reports 0 rather than a negative number.
        return remainedTime >= 0 ? remainedTime : 0;
    }

    public boolean newVerify() {
        return SystemClock.elapsedRealtime() > waitTime;
    }

    public boolean isTimeout() {
        return SystemClock.elapsedRealtime() > timeout;
    }

    /**
     * One-shot: the first match sets isUsed, so a repeat with the same values returns false.
     * this.phone and this.verify must be set, or equals throws NullPointerException.
     */
    public boolean isValid(String phone, String verify) {
        if (!isUsed && !isTimeout() && this.phone.equals(phone) && this.verify.equals(verify)) {
            isUsed = true;
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(phone);
        parcel.writeString(verify);
        parcel.writeString(tokenBeforeVerify);
        parcel.writeString(tokenAfterVerify);
        parcel.writeLong(waitTime);
        parcel.writeLong(timeout);
        parcel.writeByte((byte) (isUsed ? 1 : 0));
    }
}
