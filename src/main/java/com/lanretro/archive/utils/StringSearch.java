/*
 * Finds a pattern inside a text by comparing collation elements from the default-locale collator
 * instead of chars, so strings the collator ranks equal at the chosen strength match. Each element
 * is masked to the strength's bits before comparing, and search slides the pattern start over
 * every char offset of the text, returning the first that matches.
 */
package com.lanretro.archive.utils;

import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;

// ----------------------------------------------------------------------------
public final class StringSearch 
{
    private static final RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();
    private final int mask;

    public StringSearch()
    {
        this(Collator.PRIMARY);
    }

    public StringSearch(int weight)
    {
        mask = getMask(weight);
    }

    private final static int getMask(int weight)
    {
        switch (weight) {
        case Collator.PRIMARY:
            // Collation elements hold the primary order in the high 16 bits, secondary in the next
            // 8 and tertiary in the low 8; PRIMARY keeps only the first, SECONDARY the first two,
            // and any other weight all 32 bits.
            return 0xFFFF0000;
        case Collator.SECONDARY:
            return 0xFFFFFF00;
        default:
            return 0xFFFFFFFF;
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    public final static CollationElementIterator getCollationElementIterator(String source) {
        return collator.getCollationElementIterator(source);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private final static boolean match(CollationElementIterator text, CollationElementIterator pattern, int mask)
    {
        while (true) {
            // Note: ignoring the low 16 bits means ignoring differences in case and accents.
            int patternElement = pattern.next() & mask;
            int targetElement = text.next() & mask;
            // An exhausted pattern returns NULLORDER, which is -1, and -1 & mask equals mask, so
            // reaching this means every pattern element matched.
            if (patternElement == mask) {
                return true;
            }
            if (patternElement != targetElement) {
                // Mismatch. This substring doesn't start the full match.
                return false;
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public final int search(String text, String pattern)
    {
        CollationElementIterator iterator = collator.getCollationElementIterator(pattern);
        final CollationElementIterator textIter = collator.getCollationElementIterator(text);

        final int mask = this.mask;

        // Offsets run from 0 to length-1, so an empty text gives -1 even for an empty pattern,
        // while an empty pattern matches any non-empty text at 0. At primary strength, "Café au
        // lait" searched for "CAFE" returns 0.
        for (int i = 0; i < text.length(); i++) {
            textIter.setOffset(i);
            iterator.reset();
            if (match(textIter, iterator, mask)) return i;
        }
        return -1;
    }

    public final int search(String text, CollationElementIterator patIter)
    {
        final CollationElementIterator textIter = collator.getCollationElementIterator(text);
        final int mask = this.mask;

        for (int i = 0; i < text.length(); i++) {
            textIter.setOffset(i);
            patIter.reset();
            if (match(textIter, patIter, mask)) return i;
        }
        return -1;
    }
}
