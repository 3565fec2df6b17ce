package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.util.Date;

/**
 * Interval in whole seconds, start inclusive and end exclusive. Instances are immutable.
 */
public final class TimeSpan {
    /**
     * Covers every second from 0 up to, but not including, Integer.MAX_VALUE.
     */
    public static final TimeSpan All = new TimeSpan(0, Integer.MAX_VALUE);

    final int start; // start time in seconds
    final int end; // end time in seconds

    /**
     * Creates a timespan from start (inclusive) to current time.
     *
     * @param start start time in millis.
     */
    public TimeSpan(long start) {
        this.start = TimeUtils.seconds(start);
        end = TimeUtils.seconds(System.currentTimeMillis());
    }

    /**
     * Creates a timespan from start (inclusive) to end (exclusive).
     *
     * @param start start time in millis.
     * @param end end time in millis.
     */
    public TimeSpan(long start, long end) {
        this.start = TimeUtils.seconds(start);
        this.end = TimeUtils.seconds(end);
    }

    /**
     * Creates a timespan from start (inclusive) to current time.
     *
     * @param start start time in seconds.
     */
    public TimeSpan(int start) {
        this.start = start;
        end = TimeUtils.seconds(System.currentTimeMillis());
    }

    /**
     * Creates a timespan from start (inclusive) to end (exclusive).
     *
     * @param start start time in secs.
     * @param end end time in secs.
     */
    public TimeSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Returns the start of the time interval in time.
     *
     * @return the start time in millis.
     */
    public final long getStart() {
        return TimeUtils.milliseconds(start);
    }

    /**
     * Returns the end time of this interval.
     *
     * @return the end time in millis.
     */
    public final long getEnd() {
        return TimeUtils.milliseconds(end);
    }

    /**
     * Returns the start time of this interval.
     *
     * @return the start time in secs.
     */
    public final int start() {
        return start;
    }

    /**
     * Returns the end time of this interval.
     *
     * @return the end time in secs.
     */
    public final int end() {
        return end;
    }

    /**
     * Returns a new span shifted backward to its twin. For example: 10-20
     * becomes 20-10
     */
    public final TimeSpan negate() {
        // The result has end before start, so seconds() is negative and contains() matches no
        // time.
        return new TimeSpan(end, start);
    }

    /**
     * Returns the number of seconds in this interval.
     */
    public final int seconds() {
        // Example: 10-20 gives 10. A negated span gives a negative count.
        return end - start;
    }

    /**
     * Returns the time at the middle of this interval.
     */
    public final int middle() {
        // Written to avoid overflowing start + end. Example: 10-21 gives 15.
        return start + (end - start) / 2;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof TimeSpan && equals((TimeSpan) other);
    }

    /**
     * Indicates whether the specified span equals this one.
     *
     * @param other the object to compare with this instance.
     * @return true if the specified object equals this one; false otherwise.
     */
    public final boolean equals(TimeSpan other) {
        // other must not be null.
        return start == other.start && end == other.end;
    }

    /**
     * Indicates whether this span contains the specified time.
     *
     * @param time the time to check in seconds.
     * @return true if this span contains the specified time; false otherwise.
     */
    public final boolean contains(int time) {
        // Example: 10-20 contains 10 but not 20.
        return time >= start && time < end;
    }

    /**
     * Indicates whether this span contains the specified time.
     *
     * @param time the time to check in millis.
     * @return true if this span contains the specified time; false otherwise.
     */
    public final boolean contains(long time) {
        // Milliseconds are reduced to seconds before the check.
        return contains(TimeUtils.seconds(time));
    }

    /**
     * Indicates whether this span contains the specified date.
     *
     * @param dt the date to check.
     * @return true if this span contains the specified date; false otherwise.
     */
    public final boolean contains(final Date dt) {
        return dt != null && contains(dt.getTime());
    }

    /**
     * Indicates whether this span contains the specified one.
     *
     * @param span the span to check.
     * @return true if this span contains the specified one; false otherwise.
     */
    public final boolean contains(final TimeSpan span) {
        // A span equal to this one is contained.
        return span != null && span.start >= start && span.end <= end;
    }

    /**
     * Indicates whether this object span overlaps the specified one.
     *
     * @param span the span to check.
     * @return true if this span overlaps the specified one; false otherwise.
     */
    public final boolean overlaps(TimeSpan span) {
        // Touching spans do not overlap: 10-20 and 20-30 give false.
        return span != null && span.end > start && span.start < end;
    }

    /**
     * Indicates whether this object span overlaps the specified one.
     *
     * @param start start time in secs.
     * @param end end time in secs.
     * @return true if this span overlaps the specified one; false otherwise.
     */
    public final boolean overlaps(int start, int end) {
        return end > this.start && start < this.end;
    }

    /**
     * Returns the intersection of these two spans.
     *
     * @param span first span.
     * @param span2 second span.
     * @return Timespan
     */
    public static final TimeSpan intersect(TimeSpan span, TimeSpan span2) {
        // Disjoint inputs give start >= end, a span that contains nothing. Example: 10-20 and
        // 30-40 give 30-20.
        return new TimeSpan(Math.max(span.start, span2.start), Math.min(span.end, span2.end));
    }

    /**
     * Returns a timespan taking the start and end of the first span, falling
     * back to those of the second span where they are not positive.
     *
     * @param span1 first span.
     * @param span2 second span.
     * @return Timespan
     */
    public static TimeSpan timespan(TimeSpan span1, TimeSpan span2) {
        // Zero or negative values count as unset. Example: (0, 50) with (10, 40) gives 10-50.
        return new TimeSpan(span1.start > 0 ? span1.start : span2.start, span1.end > 0 ? span1.end : span2.end);
    }

    @Override
    public String toString() {
        return toString(new StringBuilder(50), " - ").toString();
    }

    public StringBuilder toString(StringBuilder buf, String sep) {
        return buf.append(startToString()).append(sep).append(endToString());
    }

    public String startToString() {
        return TimeUtils.toString(getStart());
    }

    public String endToString() {
        return TimeUtils.toString(getEnd());
    }

    @Override
    public final int hashCode() {
        // Swapped spans hash alike: 10-20 and 20-10 both give 30.
        return start ^ end;
    }
}
