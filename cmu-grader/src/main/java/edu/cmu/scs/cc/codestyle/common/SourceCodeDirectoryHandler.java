package edu.cmu.scs.cc.codestyle.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists the source files of a folder, or of a .tar.gz file after unpacking it.
 */
public class SourceCodeDirectoryHandler {
    private static final String TAR_GZ = ".tar.gz";
    private static final String[] SOURCE_EXTENSIONS = {".java", ".py", ".sh"};

    private final String directory;
    private final List<String> excludeDirs;
    private final int maxFileSizeKb;
    private final int maxFindDepth;

    public SourceCodeDirectoryHandler(String directory, List<String> excludeDirs) {
        // Defaults to 100 KB per file and a search depth of 15.
        this(directory, excludeDirs, 100, 15);
    }

    public SourceCodeDirectoryHandler(String directory, List<String> excludeDirs, int maxFileSizeKb, int maxFindDepth) {
        this.directory = directory;
        this.excludeDirs = excludeDirs;
        this.maxFileSizeKb = maxFileSizeKb;
        this.maxFindDepth = maxFindDepth;
    }

    /**
     * Lists the source files, leaving out the excluded folders, the files over the size limit
     * and the files deeper than the depth limit.
     *
     * @return the paths of the source files
     * @throws IOException if the folder can't be read or the archive can't be unpacked
     */
    public List<String> extractFiles() throws IOException {
        Path root = Paths.get(directory);
        // A path ending in .tar.gz is unpacked into a new temporary folder, and that folder is
        // searched instead.
        if (directory.endsWith(TAR_GZ)) {
            root = Files.createTempDirectory("style-check");
            // Only standard output comes back, so "echo done" after && makes the output non-empty
            // exactly when tar succeeded.
            String output = SimpleCmdExecutor.execute(String.format("tar xzf '%s' -C '%s' && echo done",
                    new File(directory).getAbsolutePath(), root));
            if (output.isEmpty()) {
                throw new IOException("Failed to unpack " + directory);
            }
        }
        final Path base = root;
        // Files.walk counts the root as depth 0. With depth 15, a file inside 14 nested folders is
        // still found.
        try (Stream<Path> paths = Files.walk(base, maxFindDepth)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> isSourceFile(path.toString()))
                    .filter(path -> !isExcluded(base.relativize(path)))
                    .filter(path -> path.toFile().length() <= maxFileSizeKb * 1024L)
                    .map(Path::toString)
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private boolean isSourceFile(String path) {
        return Stream.of(SOURCE_EXTENSIONS).anyMatch(path::endsWith);
    }

    /**
     * Checks every ancestor folder of the path, both as its full relative path ("a/b") and as its
     * last name ("b"). An entry therefore excludes one path, or every folder of that name at any
     * depth. Files directly in the root are never excluded.
     */
    private boolean isExcluded(Path relativePath) {
        for (Path dir = relativePath.getParent(); dir != null; dir = dir.getParent()) {
            if (excludeDirs.contains(dir.toString()) || excludeDirs.contains(dir.getFileName().toString())) {
                return true;
            }
        }
        return false;
    }
}
