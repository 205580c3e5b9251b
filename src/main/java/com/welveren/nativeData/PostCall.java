package com.welveren.nativeData;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A POST request that can be queued; the field order in writeToParcel and the Parcel constructor
 * must match.
 */
public class PostCall implements Parcelable {
    /**
     * path appended to the stored base URL
     */
    public String url;

    /**
     * JSON String of body
     */
    public String body;

    /**
     * Headers added to post call in JSON String format
     */
    public String headers;

    /**
     * timestamp in seconds of when the method is called
     */
    public long timestamp;

    /**
     * time to live in seconds; 0 means no limit. Expired calls are dropped instead of sent
     */
    public int ttl;

    /**
     * number of send attempts so far; sending is given up after 4
     * */
    public int retry;

    public PostCall(String url, String body, String headers) {
        // ttl 0 means the call never expires; retry starts at 0.
        this(url, body, headers,System.currentTimeMillis() / 1000, 0, 0);
    }

    public PostCall(String url, String body, String headers, int ttl) {
        this(url, body, headers, System.currentTimeMillis() / 1000, ttl, 0);
    }

    public PostCall(String url, String body, String headers, long timestamp, int ttl, int retry) {
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.retry = retry;
    }

    public PostCall(Parcel source) {
        // Read in the same order writeToParcel writes; changing one without the other corrupts
        // every field after it.
        url = source.readString();
        body = source.readString();
        headers = source.readString();
        timestamp = source.readLong();
        ttl = source.readInt();
        retry = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(body);
        dest.writeString(headers);
        dest.writeLong(timestamp);
        dest.writeInt(ttl);
        dest.writeInt(retry);
    }

    public void send(Context context) {
        // The application context is passed so the task does not hold an Activity.
        CheckQueueAsyncTask queueAsyncTask = new CheckQueueAsyncTask(context.getApplicationContext());
        queueAsyncTask.execute(this);
    }

    public static final Parcelable.Creator<PostCall> CREATOR = new Parcelable.Creator<PostCall>() {
        @Override
        public PostCall createFromParcel(Parcel source) {
            return new PostCall(source);
        }

        @Override
        public PostCall[] newArray(int size) {
            return new PostCall[size];
        }
    };
}
