/*
 * Wraps an input stream so that close() does nothing, leaving the wrapped stream open for whoever
 * owns it.
 */
package com.beldezo.gsw.GamemodeSwitcher.xz.decoder;

import java.io.FilterInputStream;
import java.io.InputStream;

public class CloseIgnoringInputStream extends FilterInputStream {
    public CloseIgnoringInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // Do nothing
    }
}
