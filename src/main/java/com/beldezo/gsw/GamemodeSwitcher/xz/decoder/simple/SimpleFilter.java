package com.beldezo.gsw.GamemodeSwitcher.xz.decoder.simple;

/**
 * This is the instructions filter interface.
 * <p>
 * Simple filters <i>never</i> change the size of the data.
 */
public interface SimpleFilter {
    /**
     * Filters data in a buffer.
     *
     * @param       buf buffer of data to be filtered
     * @param       off start offset of the data
     * @param       len amount of data available to be filtered
     *
     * @return      number of bytes filtered
     */
    int code(byte[] buf, int off, int len);
}
