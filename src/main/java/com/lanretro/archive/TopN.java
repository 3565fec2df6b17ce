package com.lanretro.archive;

import com.lanretro.archive.idx.Field;
import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.Term;
import com.lanretro.archive.idx.ValueReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

/**
 * Collects the term counts of a field from an archive file.
 */
final class TopN implements Closeable {
    /**
     * Both readers are opened on the same base name and released together by close.
     */
    final NameReader nameReader;
    final ValueReader valueReader;
    final TimeSpan span;
    final FieldID fid;

    TopN(TimeSpan span, String basename, String field) throws IOException {
        this.span = span;
        nameReader = new NameReader(basename);
        valueReader = new ValueReader(basename); 
        // The field id is resolved once and reused for every readField call.
        fid = nameReader.findFieldId(span, field);
    }

    /**
     * Updates the TopN.
     * 
     * @param thread the thread to check interruption.
     * @param map HashMap
     * @return boolean
     * @throws InterruptedException if the thread is interrupted.
     * @throws IOException if an I/O error occurs.
     */
    boolean update(Thread thread, HashMap<String,FieldSample> map)
        throws InterruptedException, IOException {
        Field field;
        while((field = nameReader.readField(span, fid)) != null) {
            // Interruption is checked once per field record.
            if (thread.isInterrupted()) {
                throw new InterruptedException();
            }
            field.reset();
            if(valueReader.read(field) > 0){
                for (Term term : field.getTerms()) {
                    // Samples are keyed by makeKey of the text, so texts that share a key are
                    // counted together.
                    String key = FieldSample.makeKey(term.text());
                    FieldSample sample = map.get(key);
                    if(sample == null) {
                        // Caps the map at 1048576 distinct keys. Counts added before the cap is
                        // hit remain in the map.
                        if(map.size() >= EventFinder.MAX_TOP_N)
                            return false;
                        sample = new FieldSample(term.text());
                        map.put(key, sample);
                    }
                    sample.inc(term.count());
                }
            }
        }
        // True only when every field record was read without reaching the cap.
        return true;
    }

    @Override
    public void close() {
        nameReader.close();
        valueReader.close();
    }
}
