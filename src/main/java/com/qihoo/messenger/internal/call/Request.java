/*
 * A Parcelable call record holding the module, method name, signature and argument array.
 * writeToParcel writes module, method, signature and args in that order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in the same order. The value constructor
 * turns null args into a shared empty array, while the parcel path keeps whatever readArray
 * returns.
 */
package com.qihoo.messenger.internal.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Request implements Parcelable {
    /**
     * One shared zero-length array, so calls without arguments do not each allocate one.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public final Request createFromParcel(Parcel parcel) {
            // The byte argument only selects the package-level constructor; its value is ignored.
            return new Request(parcel, (byte) 0);
        }

        @Override
        public final Request[] newArray(int size) {
            return new Request[size];
        }
    };
    public final Object[] args;
    public final String method;
    public final String module;
    public final String signature;

    /**
     * Public fields that mirror Request's; an instance is made only through builder().
     */
    public static final class Builder {
        public Object[] args;
        public String method;
        public String module;
        public String signature;

        private Builder() {
        }

        Builder(byte b) {
            this();
        }
    }

    Request(Parcel parcel, byte b) {
        this(parcel);
    }

    private Request(Parcel parcel) {
        this.module = parcel.readString();
        this.method = parcel.readString();
        this.signature = parcel.readString();
        // Uses this class's loader so that arguments of app-defined Parcelable or Serializable
        // types can be resolved.
        this.args = parcel.readArray(getClass().getClassLoader());
    }

    private Request(String module, String method, Object[] args, String signature) {
        this.module = module;
        this.method = method;
        // With null args, toString prints "args=[]" and writeToParcel writes a zero-length array
        // instead of null.
        this.args = args == null ? EMPTY_ARGS : args;
        this.signature = signature;
    }

    /**
     * A public entry to the private value constructor; the byte b is unused.
     */
    public Request(String module, String method, Object[] args, String signature, byte b) {
        this(module, method, args, signature);
    }

    public static Builder builder() {
        return new Builder((byte) 0);
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request").append('{');
        sb.append("module=").append('\'').append(this.module).append('\'');
        sb.append(", method=").append('\'').append(this.method).append('\'');
        sb.append(", signature=").append('\'').append(this.signature).append('\'');
        sb.append(", args=").append(Arrays.toString(this.args));
        sb.append('}');
        return sb.toString();
    }

    /**
     * The write order must match the read order in the Parcel constructor, or fields are read into
     * the wrong slots.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.module);
        parcel.writeString(this.method);
        parcel.writeString(this.signature);
        parcel.writeArray(this.args);
    }
}
