/*
 * Adapts an array for a wheel picker, giving each item's toString text by index and reporting a
 * caller-chosen maximum length that defaults to the array's size.
 */
package com.su.wheelview;

public class NewArrayWheelAdapter<T> implements NewWheelAdapter {
    public static final int DEFAULT_LENGTH = -1;

    private T[] items;
    private int length;

    public NewArrayWheelAdapter(T[] items, int length) {
        this.items = items;
        this.length = length;
    }

    public NewArrayWheelAdapter(T[] items) {
        this(items, items.length);
    }

    @Override
    public String getItem(int index) {
        // Indexes outside the array give null rather than an exception; length does not bound
        // them.
        if (index >= 0 && index < items.length) {
            return items[index].toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }

}
