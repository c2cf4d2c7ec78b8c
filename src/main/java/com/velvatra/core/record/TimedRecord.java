package com.velvatra.core.record;

import com.velvatra.core.util.HashUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带创建时间的记录，id 由创建时间哈希生成
 */
public class TimedRecord extends RecordBase {

    public int attempts;

    public TimedRecord() {
        // The id is a hash of the creation time in milliseconds, so two records created in the
        // same millisecond get the same id.
        createTime = System.currentTimeMillis();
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
