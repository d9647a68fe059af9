/*
 * Moves one element of a list to another index by shifting the elements in between one step, so
 * their relative order is kept. It works with set and get only and never changes the list's size.
 */
package de.zentelix.simpleutils;

import java.util.List;
import java.util.Locale;

/**
 * Deutsch:
 * Verschiebt einen Wert in der ArrayList von einem Index an einen anderen.
 */
public class ArrayListMove {
    public static <E> void move(List<E> list, int fromIndex, int toIndex) {
        if (fromIndex >= list.size() || fromIndex < 0) {
            throw new IndexOutOfBoundsException(outOfBoundsMsg(fromIndex, list.size()));
        }
        if (toIndex >= list.size() || toIndex < 0) {
            throw new IndexOutOfBoundsException(outOfBoundsMsg(toIndex, list.size()));
        }
        if (fromIndex == toIndex) {
            return;
        }

        E tmp;
        // For example, moving from 1 to 3 in [a,b,c,d] shifts c and d left and gives [a,c,d,b].
        // The first set returns the moved element so it can be kept in tmp.
        if (fromIndex < toIndex) {
            tmp = list.set(fromIndex, list.get(fromIndex+1));
            for(int i = fromIndex+1; i < toIndex; i++) {
                list.set(i, list.get(i+1));
            }
        }
        else {
            tmp = list.set(fromIndex, list.get(fromIndex-1));
            for(int i = fromIndex-1; i > toIndex; i--) {
                list.set(i, list.get(i-1));
            }
        }
        // The moved element goes into the slot left free after the shift.
        list.set(toIndex, tmp);

    }

    private static String outOfBoundsMsg(int index, int size) {
        return String.format(Locale.getDefault(), "Index: %d, Size: %d", index, size);
    }
}
