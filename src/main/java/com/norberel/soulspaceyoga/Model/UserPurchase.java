/*
 * Records one product a user has bought: product and inventory IDs, item details, stock and
 * credit, quantity, collected and preordered flags as ints, purchase and collect dates and the
 * centre ID. It is Serializable and Parcelable, so it can be put in an Intent or Bundle either
 * way, and the Parcel constructor and writeToParcel share a single field order.
 */
package com.norberel.soulspaceyoga.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//User product purchase
public class UserPurchase implements Serializable, Parcelable
{
    public String userPurchaseID;
    public String productID;
    public String inventoryID;
    public String name;
    public String description;
    public String category;
    public String color;
    public String size;
    public String photo;
    public int stock;
    public int credit;
    public int isCollected;
    public int preordered;
    public int quantity;
    public String purchaseDate;
    public String collectDate;
    public int centreId;

    public UserPurchase()
    {
    }

    /**
     * Reads in the order writeToParcel writes: nine strings, five ints, two strings, then one int.
     * A Parcel holds values only by position, so a new field must be added at the same place on
     * both sides; reading centreId before the two dates, for example, would take an int from where
     * a string was written and shift every value after it.
     */
    public UserPurchase(Parcel in)
    {
        userPurchaseID = in.readString();
        productID = in.readString();
        inventoryID = in.readString();
        name = in.readString();
        description = in.readString();
        category = in.readString();
        color = in.readString();
        size = in.readString();
        photo = in.readString();
        stock = in.readInt();
        credit = in.readInt();
        isCollected = in.readInt();
        preordered = in.readInt();
        quantity = in.readInt();
        purchaseDate = in.readString();
        collectDate = in.readString();
        centreId = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(userPurchaseID);
        dest.writeString(productID);
        dest.writeString(inventoryID);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeString(color);
        dest.writeString(size);
        dest.writeString(photo);
        dest.writeInt(stock);
        dest.writeInt(credit);
        dest.writeInt(isCollected);
        dest.writeInt(preordered);
        dest.writeInt(quantity);
        dest.writeString(purchaseDate);
        dest.writeString(collectDate);
        dest.writeInt(centreId);
    }

    /**
     * Parcelable requires this public static field named CREATOR; Android uses it to rebuild
     * UserPurchase objects and arrays from a Parcel.
     */
    public static final Creator<UserPurchase> CREATOR = new Creator<UserPurchase>()
    {
        @Override
        public UserPurchase createFromParcel(Parcel in)
        {
            return new UserPurchase(in);
        }

        @Override
        public UserPurchase[] newArray(int size)
        {
            return new UserPurchase[size];
        }
    };
}
