/*
 * Base for stored records: an id, a creation time and string content, held in public fields.
 */
package com.velvatra.core.record;

public abstract class RecordBase {

    public String id;

    public long createTime;

    public String content;
}
