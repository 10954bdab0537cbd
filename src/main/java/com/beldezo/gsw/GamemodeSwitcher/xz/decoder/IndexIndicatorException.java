package com.beldezo.gsw.GamemodeSwitcher.xz.decoder;

/**
 * Thrown when an Index indicator is found instead of a Block Header.
 */
class IndexIndicatorException extends Exception {
    /**
     * Fixed serialization ID; this exception adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
