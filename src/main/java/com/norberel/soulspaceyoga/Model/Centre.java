/*
 * Holds one centre's ID, name, description, address, phone and photo address. It is Serializable,
 * Parcelable for passing in Android intents and bundles, and is also converted to and from JSON by
 * Gson for the centre cache.
 */
package com.norberel.soulspaceyoga.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Centre implements Serializable, Parcelable
{
    public int centreID;
    public String name;
    public String description;
    public String address;
    public String phone;
    public String photoURLString;

    public Centre()
    {
    }

    /**
     * Reads in exactly the order writeToParcel writes: one int, then five strings; a change on one
     * side must be mirrored on the other.
     */
    public Centre(Parcel in)
    {
        centreID = in.readInt();
        name = in.readString();
        description = in.readString();
        address = in.readString();
        phone = in.readString();
        photoURLString = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(centreID);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(photoURLString);
    }

    /**
     * Required by Parcelable; rebuilds a Centre through the Parcel constructor.
     */
    public static final Creator<Centre> CREATOR = new Creator<Centre>()
    {
        @Override
        public Centre createFromParcel(Parcel in)
        {
            return new Centre(in);
        }

        @Override
        public Centre[] newArray(int size)
        {
            return new Centre[size];
        }
    };
}
