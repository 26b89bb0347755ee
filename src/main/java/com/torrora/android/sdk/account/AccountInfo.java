/*
 * Holds the last login's type, account and token, a recent-account list of up to three names, and
 * an open type. It lets that record pass between processes or components as an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the same seven values in the same order,
 * because a Parcel carries no field names.
 */
package com.torrora.android.sdk.account;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInfo implements Parcelable {
    public int loginType;
    public int openType;
    public String loginAccount;
    public String loginToken;
    public String firstAccount;
    public String secondAccount;
    public String thirdAccount;
    public static Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        // Reads in the exact order writeToParcel wrote them: loginType, loginAccount, loginToken,
        // the three list names, then openType. Reordering either side silently shifts values into
        // the wrong fields.
        public AccountInfo createFromParcel(Parcel source)
        {
            AccountInfo info = new AccountInfo();
            info.setLoginType(source.readInt());
            info.setLoginAccount(source.readString());
            info.setLoginToken(source.readString());
            info.setFirstAccount(source.readString());
            info.setSecondAccount(source.readString());
            info.setThirdAccount(source.readString());
            info.setOpenType(source.readInt());
            return info;
        }

        public AccountInfo[] newArray(int size)
        {
            return new AccountInfo[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    public int getLoginType()
    {
        return this.loginType;
    }

    public void setLoginType(int loginType)
    {
        this.loginType = loginType;
    }

    public String getLoginAccount()
    {
        return this.loginAccount;
    }

    public void setLoginAccount(String loginAccount)
    {
        this.loginAccount = loginAccount;
    }

    public String getLoginToken()
    {
        return this.loginToken;
    }

    public void setLoginToken(String loginToken)
    {
        this.loginToken = loginToken;
    }

    public String getFirstAccount()
    {
        return this.firstAccount;
    }

    public void setFirstAccount(String firstAccount)
    {
        this.firstAccount = firstAccount;
    }

    public String getSecondAccount()
    {
        return this.secondAccount;
    }

    public void setSecondAccount(String secondAccount)
    {
        this.secondAccount = secondAccount;
    }

    public String getThirdAccount()
    {
        return this.thirdAccount;
    }

    public void setThirdAccount(String thirdAccount)
    {
        this.thirdAccount = thirdAccount;
    }

    public int getOpenType()
    {
        return this.openType;
    }

    public void setOpenType(int openType)
    {
        this.openType = openType;
    }

    /**
     * openType is written last even though it is declared second, so keep this order in step with
     * createFromParcel. The flags argument is not used.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.loginType);
        dest.writeString(this.loginAccount);
        dest.writeString(this.loginToken);
        dest.writeString(this.firstAccount);
        dest.writeString(this.secondAccount);
        dest.writeString(this.thirdAccount);
        dest.writeInt(this.openType);
    }
}
