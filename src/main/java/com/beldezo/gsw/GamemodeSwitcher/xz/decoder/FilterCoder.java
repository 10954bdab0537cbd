package com.beldezo.gsw.GamemodeSwitcher.xz.decoder;

/**
 * Base interface for filter coders.
 */
interface FilterCoder {
    /**
     * Tests if changing the size of the data is possible with the filter.
     */
    boolean changesSize();

    /**
     * Tests if the filter may be the non-last filter in a chain.
     */
    boolean nonLastOK();

    /**
     * Tests if the filter may be the last filter in the chain.
     */
    boolean lastOK();
}
