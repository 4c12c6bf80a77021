/*
 * Holds one scheduled class: class and schedule IDs, the user's userClassId and
 * userClassWaitingId, centre, start and end dates, photo, credit as text, status, trainer details,
 * attendance, capacity, counts of booked and waiting students, tips and a student list. It is
 * Serializable and Parcelable, and the Parcel constructor and writeToParcel share one field order.
 */
package com.norberel.soulspaceyoga.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//Class/Schedule
public class YogaClass implements Serializable, Parcelable
{
    public String id;
    public String scheduleId;
    public String userClassId;
    public String userClassWaitingId;
    public int centreId;
    public String name;
    public String description;
    public String startDate;
    public String endDate;
    public String photoUrl;
    public String credit;
    public int status;
    public String trainerId;
    public String trainerName;
    public String trainerDescription;
    public String trainerPhotoUrl;
    public String trainerPhone;
    public int attendance;
    public int capacity;
    public int studentCount;
    public int waitingCount;
    public String tips;
    public Student[] students;

    public YogaClass()
    {
    }

    /**
     * The order is four strings, one int (centreId), six strings, one int (status), five trainer
     * strings, four ints, then tips. Each read must match the type and position of the write it
     * pairs with, or all later fields shift; reading status as a string, for example, would
     * consume its int slot and misalign every trainer field after it.
     */
    public YogaClass(Parcel in)
    {
        id = in.readString();
        scheduleId = in.readString();
        userClassId = in.readString();
        userClassWaitingId = in.readString();
        centreId = in.readInt();
        name = in.readString();
        description = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        photoUrl = in.readString();
        credit = in.readString();
        status = in.readInt();
        trainerId = in.readString();
        trainerName = in.readString();
        trainerDescription = in.readString();
        trainerPhotoUrl = in.readString();
        trainerPhone = in.readString();
        attendance = in.readInt();
        capacity = in.readInt();
        studentCount = in.readInt();
        waitingCount = in.readInt();
        tips = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the fields in the same sequence the Parcel constructor reads them; a field added here
     * must be read at the same point there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(scheduleId);
        dest.writeString(userClassId);
        dest.writeString(userClassWaitingId);
        dest.writeInt(centreId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(photoUrl);
        dest.writeString(credit);
        dest.writeInt(status);
        dest.writeString(trainerId);
        dest.writeString(trainerName);
        dest.writeString(trainerDescription);
        dest.writeString(trainerPhotoUrl);
        dest.writeString(trainerPhone);
        dest.writeInt(attendance);
        dest.writeInt(capacity);
        dest.writeInt(studentCount);
        dest.writeInt(waitingCount);
        dest.writeString(tips);
    }

    /**
     * Looked up by Android under the name CREATOR to recreate YogaClass objects and arrays from a
     * Parcel.
     */
    public static final Creator<YogaClass> CREATOR = new Creator<YogaClass>()
    {
        @Override
        public YogaClass createFromParcel(Parcel in)
        {
            return new YogaClass(in);
        }

        @Override
        public YogaClass[] newArray(int size)
        {
            return new YogaClass[size];
        }
    };
}
