/*
 * Splits a collection into consecutive batches of at most batchSize elements, keeping iteration
 * order.
 */
package com.norvonex.confluence.handy.macros.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionUtil {

    private CollectionUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Returns an empty list for empty input or a non-positive size, and returns the source itself,
     * not a copy, when it fits in one batch.
     */
    public static <T> List<Collection<T>> splitCollection(final Collection<T> sourceCollection,
                                                          final int batchSize) {

        if (sourceCollection.isEmpty() || batchSize <= 0) {
            return Collections.emptyList();
        }

        if (sourceCollection.size() <= batchSize) {
            return Collections.singletonList(sourceCollection);
        }

        final List<Collection<T>> batches = new ArrayList<>();
        // currentBatch and count both start one ahead: currentBatch of the elements in the open
        // batch, count of the elements seen so far.
        int currentBatch = 1;
        int count = 1;
        List<T> tempList = new ArrayList<>(batchSize * 2);

        for (final T entry : sourceCollection) {
            tempList.add(entry);
            currentBatch++;
            count++;

            // A batch closes when it is full or the last element has been added: five elements
            // with size 2 give [a,b], [c,d], [e].
            if (currentBatch > batchSize || count > sourceCollection.size()) {
                currentBatch = 1;
                // A copy is added because tempList is cleared and reused for the next batch.
                batches.add(new ArrayList<>(tempList));
                tempList.clear();
            }
        }

        return batches;
    }
}
