/*
 * Maps a wheel index to minValue plus that index; for example, with minValue 1990, index 25 gives
 * 2015.
 */
package com.su.wheelview;

/**
 * The numbers minValue..maxValue as wheel items, each formatted with format (e.g. "%02d").
 */
public class NumericWheelAdapter implements NewWheelAdapter {
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        // An index outside 0..count-1 gives null.
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Both ends are included, so 1..12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        // The widest text is counted, plus one for a minus sign; for example, -5..12 gives 12,
        // which has 2 digits, plus 1, so 3.
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        int len = Integer.toString(max).length();
        if (minValue < 0) {
            len++;
        }
        return len;
    }
}
