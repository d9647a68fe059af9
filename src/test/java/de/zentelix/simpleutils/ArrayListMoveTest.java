/*
 * Checks the expected behaviour of ArrayListMove.move. It takes the element at one index out,
 * inserts it at another, shifts the elements in between, and throws for indexes outside the list.
 */
package de.zentelix.simpleutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArrayListMoveTest {

    /**
     * A fresh mutable copy on each call, because List.of is immutable and move changes the list in
     * place.
     */
    private static List<String> list() {
        return new ArrayList<>(List.of("a", "b", "c", "d", "e"));
    }

    @Test
    void movesForwardAndBackwardShiftingTheRest() {
        List<String> forward = list();
        // Moving 1 to 3 takes "b" out, shifts "c" and "d" left by one, and puts "b" at index 3.
        ArrayListMove.move(forward, 1, 3);
        assertEquals(List.of("a", "c", "d", "b", "e"), forward);

        List<String> backward = list();
        // Moving the last element to the front shifts every other element right by one.
        ArrayListMove.move(backward, 4, 0);
        assertEquals(List.of("e", "a", "b", "c", "d"), backward);

        List<String> same = list();
        ArrayListMove.move(same, 2, 2);
        assertEquals(list(), same);
    }

    @Test
    void indexOutOfRangeThrows() {
        // Index 5 is one past the end of a five-element list, and -1 is before its start.
        assertThrows(IndexOutOfBoundsException.class, () -> ArrayListMove.move(list(), 5, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> ArrayListMove.move(list(), 0, -1));
    }
}
