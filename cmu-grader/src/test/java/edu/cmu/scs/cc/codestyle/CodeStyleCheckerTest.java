/*
 * Tests the style checker from end to end and per language: the command-line run on a tar.gz
 * archive, the issue type each checker gives a rule id, and the limits of the directory handler.
 * rulesByType writes one file, checks it and reduces the result to a map from issue type to
 * violated rule names, so each test can compare the whole map.
 */
package edu.cmu.scs.cc.codestyle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.scs.cc.codestyle.common.SourceCodeDirectoryHandler;
import edu.cmu.scs.cc.codestyle.model.IssueDetail;
import edu.cmu.scs.cc.codestyle.model.IssueType;
import edu.cmu.scs.cc.codestyle.model.StyleCheckResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeStyleCheckerTest {

    @TempDir
    Path folder;

    private Map<IssueType, List<String>> rulesByType(String fileName, String content) throws Exception {
        Path file = folder.resolve(fileName);
        Files.writeString(file, content);
        StyleCheckResult result = new CodeStyleChecker().checkFile(file.toString());
        // The keys come from a map, so toMap meets no duplicates; within a type, rule names keep
        // the order the result lists them.
        return result.getIssues().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().map(IssueDetail::getViolatedRule).collect(Collectors.toList())));
    }

    @Test
    void commandPassesACleanArchiveAndWritesItsFiles() throws Exception {
        Path clean = Files.createDirectory(folder.resolve("clean"));
        Files.writeString(clean.resolve("Hello.java"), "/** A greeting. */\npublic final class Hello {\n"
                + "  private Hello() {}\n}\n");
        Files.writeString(clean.resolve("hello.py"), "print('hello')\n");
        Files.writeString(clean.resolve("hello.sh"), "#!/bin/bash\necho \"$1\"\n");
        // tar runs inside clean on "." so the archive holds relative paths. It is written to the
        // parent folder so it doesn't pack itself. waitFor makes sure the archive is complete
        // before main reads it.
        new ProcessBuilder("tar", "czf", "../clean.tar.gz", ".").directory(clean.toFile()).start().waitFor();

        CodeStyleChecker.main(new String[] {"-l", "java,python,shell", "-d", folder.resolve("clean.tar.gz").toString(),
            "-feedback_file", folder + "/feedback", "-score_file", folder + "/score", "-log_file", folder + "/log"});
        assertTrue(Files.readString(folder.resolve("feedback")).contains("Style check passed."));
        // A clean archive gives a score file with exactly one column, style-check-score, worth 5,
        // after a leading newline.
        assertEquals("\nstyle-check-score\t5\n", Files.readString(folder.resolve("score")));
        assertTrue(Files.readString(folder.resolve("log")).contains("hello.sh ..."));
    }

    @Test
    void javaCheckerMapsCheckstyleLevels() throws Exception {
        // The one field name that breaks naming conventions must give a single MemberName warning
        // and nothing else.
        assertEquals(Map.of(IssueType.WARNING, List.of("MemberName")),
                rulesByType("Bad.java", "public class Bad {\n  private int X_y;\n}\n"));
    }

    @Test
    void pythonCheckerMapsErrorAndWarningCodes() throws Exception {
        // Two imports on one line give error E401, and the trailing space gives warning W291.
        assertEquals(Map.of(IssueType.ERROR, List.of("E401"), IssueType.WARNING, List.of("W291")),
                rulesByType("bad.py", "import os, sys \n"));
    }

    @Test
    void shellCheckerMapsShellcheckLevels() throws Exception {
        // The unquoted $1 gives info 2086, and the cd with no exit on failure gives warning 2164.
        assertEquals(Map.of(IssueType.INFO, List.of("2086"), IssueType.WARNING, List.of("2164")),
                rulesByType("bad.sh", "#!/bin/bash\ncd foo\necho $1\n"));
    }

    @Test
    void directoryHandlerObeysItsLimits() throws Exception {
        Path deep = Files.createDirectories(folder.resolve("a/b"));
        Files.createDirectories(folder.resolve("vendor"));
        for (Path file : List.of(folder.resolve("top.py"), folder.resolve("a/mid.sh"), deep.resolve("deep.java"),
                folder.resolve("vendor/lib.py"), folder.resolve("notes.txt"))) {
            Files.writeString(file, "x = 1\n");
        }
        Files.writeString(folder.resolve("big.py"), "#".repeat(2049));

        // The expected list keeps only top.py and a/mid.sh. a/b/deep.java lies a level deeper,
        // vendor is excluded, notes.txt is not a source file, and big.py differs from top.py only
        // in its size of 2049 bytes.
        assertEquals(List.of(folder + "/a/mid.sh", folder + "/top.py"),
                new SourceCodeDirectoryHandler(folder.toString(), List.of("vendor"), 2, 2).extractFiles());
        // Checking the same folder with the argument 4 must throw.
        assertThrows(RuntimeException.class, () -> new CodeStyleChecker().checkDirectory(folder.toString(), 4));
    }
}
