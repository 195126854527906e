/*
 * A Parcelable result holding an int code, an error string and a data map. Builder collects the
 * three public fields and passes them to the value constructor, which replaces a null error with
 * "". writeToParcel writes code, error and data in the order the Parcel constructor reads them,
 * and CREATOR uses that constructor.
 */
package com.qihoo.messenger.internal.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Response implements Parcelable {
    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public final Response createFromParcel(Parcel parcel) {
            return new Response(parcel, (byte) 0);
        }

        @Override
        public final Response[] newArray(int size) {
            return new Response[size];
        }
    };
    public final int code;
    /**
     * Never null when the Response is made through Builder; an unset error becomes an empty
     * string.
     */
    private final String error;
    public final Map data;

    public static final class Builder {
        public int code;
        public String error;
        public Map data;

        public final Response build() {
            // The byte argument only reaches the package constructor; build can be called again to
            // make further Responses from the same fields.
            return new Response(code, error, data, (byte) 0);
        }
    }

    Response(int code, String error, Map data, byte b) {
        this(code, error, data);
    }

    Response(Parcel parcel, byte b) {
        this(parcel);
    }

    private Response(int code, String error, Map data) {
        this.code = code;
        // Example: a Builder with code 0 and no error gives a Response whose toString shows
        // "error=''".
        if (error == null) {
            error = "";
        }
        this.error = error;
        this.data = data;
    }

    private Response(Parcel parcel) {
        this.code = parcel.readInt();
        this.error = parcel.readString();
        // readHashMap hands back a HashMap whatever Map type was written, using this class's
        // loader for its values.
        this.data = parcel.readHashMap(getClass().getClassLoader());
    }

    public String getError() {
        return error;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Response").append('{');
        sb.append("code=").append(this.code);
        sb.append(", error=").append('\'').append(this.error).append('\'');
        sb.append(", data=").append(this.data);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The field order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.error);
        parcel.writeMap(this.data);
    }
}
