/*
 * Holds a start and end date pair and passes it between screens as a Parcelable.
 */
package com.rennedor.livingd;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BusinessDay implements Parcelable {

    private Date start;
    private Date end;

    public static final Parcelable.Creator<BusinessDay> CREATOR = new Parcelable.Creator<BusinessDay>() {
        public BusinessDay createFromParcel(Parcel in) {
            return new BusinessDay(in);
        }
        public BusinessDay[] newArray(int size) {
            return new BusinessDay[size];
        }
    };
    /**
     * Writes both times as epoch milliseconds, start then end; the Parcel constructor reads them
     * in that same order, and both dates must be non-null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(start.getTime());
        out.writeLong(end.getTime());
    }

    public int describeContents() {
        return 0;
    }
    private BusinessDay(Parcel in) {
        start = new Date(in.readLong());
        end = new Date(in.readLong());
    }

    public BusinessDay(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return this.start;
    }
    public Date getEnd() {
        return this.end;
    }

    public void setStart(Date start) {
        this.start = start;
    }
    public void setEnd(Date end) {
        this.end = end;
    }
}
