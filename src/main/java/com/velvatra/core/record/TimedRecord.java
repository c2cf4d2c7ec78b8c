package com.velvatra.core.record;

import com.velvatra.core.util.HashUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 带创建时间的记录，id 由创建时间哈希生成
 */
public class TimedRecord extends RecordBase {

    private static final AtomicLong LAST_CREATE_TIME = new AtomicLong();

    public int attempts;

    public TimedRecord() {
        // The id is a hash of the creation time in milliseconds. A record created in the same
        // millisecond as the one before takes the next millisecond, so no two ids are the same.
        long now = System.currentTimeMillis();
        createTime = LAST_CREATE_TIME.updateAndGet(last -> Math.max(now, last + 1));
        id = HashUtil.hash(createTime + "");
    }

    public JSONObject toJsonObject() {
        // Returns null instead of throwing when content is not valid JSON.
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getAttempts() {
        return attempts;
    }

}
