/*
 * Two file helpers: one lists the regular files directly in a folder whose names end with a
 * suffix, sorted by Path order; the other closes a resource and ignores any IOException that close
 * throws.
 */
package com.ca.gateway.rest.api;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Lists the files of a folder whose names end with the given suffix, in name order.
     *
     * @return a list that the caller may add to.
     * @throws IOException if the folder can't be read ({@link java.nio.file.NoSuchFileException} if it is missing).
     */
    @NotNull
    public static List<Path> getAllPathsFromFolder(@NotNull Path folder, @NotNull String suffix) throws IOException {
        final List<Path> paths = new ArrayList<>();
        // The try-with-resources closes the directory stream even if a check below throws.
        // Subfolders are not descended into.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(suffix)) paths.add(path);
            }
        }
        // Sorting after the walk gives a fixed order, since a directory stream returns entries in
        // no particular order.
        Collections.sort(paths);
        return paths;
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
