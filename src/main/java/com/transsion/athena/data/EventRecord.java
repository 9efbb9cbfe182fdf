/*
 * Carries one stored batch with its event id, line count, retry flag and sequence number; the copy
 * constructor copies each field and shares the same content string.
 */
package com.transsion.athena.data;

/**
 * A batch of recorded event lines, one JSON object a line.
 */
public class EventRecord {
    public long eventId;
    public String content;
    public int lineCount;
    public boolean retryable;
    public long sequence;

    public EventRecord(long eventId, String content, int lineCount, boolean retryable, long sequence) {
        this.eventId = eventId;
        this.content = content;
        this.lineCount = lineCount;
        this.retryable = retryable;
        this.sequence = sequence;
    }

    public EventRecord(EventRecord other) {
        this(other.eventId, other.content, other.lineCount, other.retryable, other.sequence);
    }
}
