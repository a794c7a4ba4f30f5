package edu.cmu.scs.cc.codestyle.common;

import edu.cmu.scs.cc.codestyle.checker.AbstractStyleChecker;
import edu.cmu.scs.cc.codestyle.checker.JavaStyleChecker;
import edu.cmu.scs.cc.codestyle.checker.PythonStyleChecker;
import edu.cmu.scs.cc.codestyle.checker.ShellStyleChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Selects the style checker of a file by its language.
 */
public class StyleCheckerSelector {
    /**
     * Keyed by the file extension without its dot.
     */
    private final Map<String, AbstractStyleChecker> checkersByExtension = new HashMap<>();

    /**
     * @param enabledLanguages the languages to check: java, python and/or shell
     * @param config the settings the checkers read
     */
    public StyleCheckerSelector(String[] enabledLanguages, Properties config) {
        for (String language : enabledLanguages) {
            // Names match after trimming and lowercasing, so " Java" works. A repeated language
            // replaces the checker, and an unknown one throws.
            switch (language.trim().toLowerCase()) {
                case "java":
                    checkersByExtension.put("java", new JavaStyleChecker(config));
                    break;
                case "python":
                    checkersByExtension.put("py", new PythonStyleChecker(config));
                    break;
                case "shell":
                    checkersByExtension.put("sh", new ShellStyleChecker(config));
                    break;
                default:
                    throw new RuntimeException(String.format("Unsupported language: %s", language));
            }
        }
    }

    /**
     * @param filePath the file
     * @return the checker of the file's language, or null when the language is not enabled
     */
    public AbstractStyleChecker select(String filePath) {
        // Looks up the text after the last dot. A path with no dot looks up the whole path. An
        // extension whose language is not enabled gives null.
        return checkersByExtension.get(filePath.substring(filePath.lastIndexOf('.') + 1));
    }
}
