package com.welveren.nativeData;

/**
 * Class for storing data POST-call for asynchronous callbacks.
 * This class adds the 'id' field needed for storing in database
 */
class PostCallFromDB extends PostCall {
    /**
     * SQLite row id; update and delete match on it.
     */
    public long _id;
    protected PostCallFromDB(long _id, String url, String body, String headers, long timestamp, int ttl, int retry) {
        super(url, body, headers, timestamp, ttl, retry);
        this._id = _id;
    }
}
