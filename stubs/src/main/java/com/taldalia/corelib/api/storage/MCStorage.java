// Stand-in for the core library's storage: one text file a mod id and key, under the folder that the system
// property mcstorage.dir names (default: storage).
package com.taldalia.corelib.api.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class MCStorage {
    private final Path folder;

    public MCStorage(String modId) {
        folder = Path.of(System.getProperty("mcstorage.dir", "storage"), modId);
    }

    /** Returns null where nothing was saved under the key. */
    public String loadString(String key) {
        try {
            Path file = folder.resolve(key);
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a whole file and then moves it in place, so a reader never sees half of it. */
    public synchronized void saveString(String key, String value) {
        try {
            Files.createDirectories(folder);
            Path written = Files.writeString(folder.resolve(key + ".tmp"), value);
            Files.move(written, folder.resolve(key), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
