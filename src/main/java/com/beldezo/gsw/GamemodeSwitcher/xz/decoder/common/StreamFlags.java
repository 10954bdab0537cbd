package com.beldezo.gsw.GamemodeSwitcher.xz.decoder.common;

/**
 * Flags of a Stream Header or Stream Footer.
 */
public class StreamFlags {
    /**
     * -1 marks a value not yet set from a header or footer.
     */
    public int checkType = -1;

    public long backwardSize = -1;
}
