package com.torrora.android.sdk.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of the stored login: last type, account and token, three recent account names,
 * and the open type.
 */
public class AccountInfo implements Parcelable {
    public int loginType;
    public int openType;
    public String loginAccount;
    public String loginToken;
    public String firstAccount;
    public String secondAccount;
    public String thirdAccount;
    public static Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        // Reads must match writeToParcel exactly: an int, five strings, then an int. This differs
        // from the field declaration order, where openType comes second; reordering either side
        // shifts every later value.
        public AccountInfo createFromParcel(Parcel paramAnonymousParcel)
        {
            AccountInfo localAccountInfo = new AccountInfo();
            localAccountInfo.setLoginType(paramAnonymousParcel.readInt());
            localAccountInfo.setLoginAccount(paramAnonymousParcel.readString());
            localAccountInfo.setLoginToken(paramAnonymousParcel.readString());
            localAccountInfo.setFirstAccount(paramAnonymousParcel.readString());
            localAccountInfo.setSecondAccount(paramAnonymousParcel.readString());
            localAccountInfo.setThirdAccount(paramAnonymousParcel.readString());
            localAccountInfo.setOpenType(paramAnonymousParcel.readInt());
            return localAccountInfo;
        }

        public AccountInfo[] newArray(int paramAnonymousInt)
        {
            return new AccountInfo[paramAnonymousInt];
        }
    };

    /**
     * Zero: the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public int getLoginType()
    {
        return this.loginType;
    }

    public void setLoginType(int paramInt)
    {
        this.loginType = paramInt;
    }

    public String getLoginAccount()
    {
        return this.loginAccount;
    }

    public void setLoginAccount(String paramString)
    {
        this.loginAccount = paramString;
    }

    public String getLoginToken()
    {
        return this.loginToken;
    }

    public void setLoginToken(String paramString)
    {
        this.loginToken = paramString;
    }

    public String getFirstAccount()
    {
        return this.firstAccount;
    }

    public void setFirstAccount(String paramString)
    {
        this.firstAccount = paramString;
    }

    public String getSecondAccount()
    {
        return this.secondAccount;
    }

    public void setSecondAccount(String paramString)
    {
        this.secondAccount = paramString;
    }

    public String getThirdAccount()
    {
        return this.thirdAccount;
    }

    public void setThirdAccount(String paramString)
    {
        this.thirdAccount = paramString;
    }

    public int getOpenType()
    {
        return this.openType;
    }

    public void setOpenType(int paramInt)
    {
        this.openType = paramInt;
    }

    /**
     * Keep this order in step with createFromParcel; openType is written last, not in declaration
     * order.
     */
    public void writeToParcel(Parcel paramParcel, int paramInt)
    {
        paramParcel.writeInt(this.loginType);
        paramParcel.writeString(this.loginAccount);
        paramParcel.writeString(this.loginToken);
        paramParcel.writeString(this.firstAccount);
        paramParcel.writeString(this.secondAccount);
        paramParcel.writeString(this.thirdAccount);
        paramParcel.writeInt(this.openType);
    }
}
