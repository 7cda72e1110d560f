/*
 * A TdDataSet holds one such listener at a time and calls validate during write-back, after
 * copying the keys into its data set's current row and before posting that row.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when a row of a TdDataSet's data set gets new keys (added or re-keyed through the spread
 * view), with the data set positioned on that row: newKeys holds the key columns and the expanded
 * key. The listener fills in what follows from them (for example the product of class, color and
 * spec) in tdDataSet.getDataSet().
 */
public interface TdKeysValidateListener extends EventListener {
    void validate(TdDataSet tdDataSet, ReadWriteRow newKeys);
}
