/*
 * Pairs a time span with optional samples and renders both as JSON-style text.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Strings;

public class Histogram {

    final TimeSpan span;

    final Sample[] samples;

    Histogram(TimeSpan span, Sample[] samples) {
        this.span = span;
        this.samples = samples;
    }

    /**
     * With samples null, toString leaves out the "groups" key.
     */
    static public Histogram empty(TimeSpan span) {
        return new Histogram(span, null);
    }

    public Sample[] samples() {
        return samples;
    }

    public TimeSpan span() {
        return span;
    }

    public String toString() {
        final String s = "{\"start\":" + span.getStart() + ",\"end\":" + span.getEnd();
        return (samples == null ? s : s + ",\"groups\":" + Strings.toString(samples)) + '}';
    }
}
