/*
 * Iterates the integers named by comma-separated values and inclusive ranges, so "9090-9092,9200"
 * gives 9090, 9091, 9092, 9200.
 */
package com.jalnolix.stylevision.fopserver;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class IntRanges implements Iterable<Integer> {

    private final String strVal;
    static final Pattern re = Pattern.compile("(\\d+)(-(\\d+))?(,|$)");

    public IntRanges(String strVal) { this.strVal = strVal;  }

    private class IntIterator implements Iterator<Integer>
    {
        private final Matcher matcher;
        private Integer current = null;
        private Integer last = null;

        IntIterator(IntRanges int_ranges)
        {
            matcher = re.matcher(int_ranges.strVal);
        }

        /**
         * Reads the next match only after the current range is used up, so repeated calls don't
         * skip values.
         */
        public boolean hasNext()
        {

            if (current == null) {
                if (matcher.find()) {
                    current = Integer.parseInt(matcher.group(1));
                    last = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : current;
                }
            }

            return (current != null) && (last != null);
        }

        @Override
        public Integer next()
        {
            Integer ret = current;

            // Passing the upper bound clears both fields so that hasNext moves on. A range written
            // high to low, such as 9-5, yields only 9.
            if (++current > last) {
                current = last = null;
            }

            return ret;
        }
    }

    @Override
    public Iterator<Integer> iterator() { return new IntIterator(this); }
}
