/*
 * Replaces a file's contents in one step through a hidden temporary sibling that is moved over the
 * target.
 */
package com.beldezo.gsw.libs.volmlib.util.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

public final class AtomicFileIO {
    private AtomicFileIO() {}

    /** Readers never see a half-written file: a temporary file is moved over the target atomically. */
    public static void writeString(Path file, String content) throws IOException {
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        // The random UUID keeps concurrent writers apart. A sibling in the same folder lets the
        // move be atomic, and CREATE_NEW refuses to reuse an existing file.
        Path temporary = target.resolveSibling("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            // SYNC puts the bytes on disk before the move makes them visible.
            Files.writeString(temporary, content, StandardOpenOption.CREATE_NEW, StandardOpenOption.SYNC);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary only when the write or the move failed; after a successful
            // move it no longer exists.
            Files.deleteIfExists(temporary);
        }
    }
}
