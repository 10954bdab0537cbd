package com.beldezo.gsw.GamemodeSwitcher.xz.decoder;

import java.io.InputStream;

import org.tukaani.xz.ArrayCache;

/**
 * Decoder side of a filter: reports memory needs up front and wraps compressed input as a stream
 * of decoded bytes.
 */
interface FilterDecoder extends FilterCoder {
    /**
     * Gets the memory usage of this filter.
     *
     * @return  expected memory usage
     */
    int getMemoryUsage();

    /**
     * Returns a decoder as a new InputStream to decompress raw data.
     *
     * @param       in input stream containing the compressed data
     * @param       arrayCache cache to be used for allocating large arrays
     *
     * @return      decompressed input
     */
    InputStream getInputStream(
            InputStream in, ArrayCache arrayCache);
}
