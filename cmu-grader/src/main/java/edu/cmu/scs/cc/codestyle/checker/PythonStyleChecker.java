/*
 * Turns pycodestyle output into issues, one for each matching line, taking the line, column, code
 * and message from the pattern's groups.
 */
package edu.cmu.scs.cc.codestyle.checker;

import edu.cmu.scs.cc.codestyle.model.IssueDetail;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Checks Python files with pycodestyle, whose lines read "file.py:3:5: E225 message".
 */
public class PythonStyleChecker extends AbstractStyleChecker {
    /**
     * Groups are line, column, a code such as E225, and the message; lines in any other form are
     * skipped.
     */
    private static final Pattern ISSUE = Pattern.compile("^.+?:(\\d+):(\\d+): ([A-Z]\\d+) (.*)$");

    public PythonStyleChecker(Properties config) {
        super(config, "python.command");
    }

    @Override
    protected List<IssueDetail> parse(String output) {
        // Codes starting with W become WARNING and all others ERROR; the code itself is stored as
        // the violated rule.
        return matchLines(output, ISSUE).map(matcher -> issue(matcher.group(3).startsWith("W") ? "WARNING" : "ERROR",
                matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4)))
                .collect(Collectors.toList());
    }
}
