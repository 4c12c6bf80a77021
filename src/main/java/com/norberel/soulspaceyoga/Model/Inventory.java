/*
 * Holds one stock entry of a product: its SKU, size and colour, the stock count, a credit value
 * and the unlimited and allowPreorder ints. It can travel by Java serialization or as an Android
 * Parcel, and the Parcel constructor and writeToParcel must list the fields in the same order.
 */
package com.norberel.soulspaceyoga.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//yoga products
public class Inventory implements Serializable, Parcelable
{
    public String inventoryId;
    public String productId;
    public String sku;
    public String size;
    public String color;
    public int stock;
    public int credit;
    public int unlimited;
    public int allowPreorder;

    public Inventory()
    {
    }

    /**
     * Reads the five strings, then the four ints, matching writeToParcel; swapping two fields of
     * the same type on only one side silently mixes their values, for example stock and credit.
     */
    protected Inventory(Parcel in)
    {
        inventoryId = in.readString();
        productId = in.readString();
        sku = in.readString();
        size = in.readString();
        color = in.readString();
        stock = in.readInt();
        credit = in.readInt();
        unlimited = in.readInt();
        allowPreorder = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(inventoryId);
        dest.writeString(productId);
        dest.writeString(sku);
        dest.writeString(size);
        dest.writeString(color);
        dest.writeInt(stock);
        dest.writeInt(credit);
        dest.writeInt(unlimited);
        dest.writeInt(allowPreorder);
    }

    /**
     * Used by Android to rebuild Inventory objects and arrays from a Parcel.
     */
    public static final Creator<Inventory> CREATOR = new Creator<Inventory>()
    {
        @Override
        public Inventory createFromParcel(Parcel in)
        {
            return new Inventory(in);
        }

        @Override
        public Inventory[] newArray(int size)
        {
            return new Inventory[size];
        }
    };
}
