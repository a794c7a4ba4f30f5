package edu.cmu.scs.cc.codestyle.checker;

import edu.cmu.scs.cc.codestyle.model.IssueDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks Python files with pycodestyle, whose lines read "file.py:3:5: E225 message".
 */
public class PythonStyleChecker extends AbstractStyleChecker {
    private static final Pattern ISSUE = Pattern.compile("^.+?:(\\d+):(\\d+): ([A-Z]\\d+) (.*)$");

    public PythonStyleChecker(Properties config) {
        super(config, "python.command");
    }

    @Override
    protected List<IssueDetail> parse(String output) {
        List<IssueDetail> issues = new ArrayList<>();
        for (String line : output.split("\n")) {
            Matcher matcher = ISSUE.matcher(line);
            if (matcher.matches()) {
                String level = matcher.group(3).startsWith("W") ? "WARNING" : "ERROR";
                issues.add(issue(level, matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4)));
            }
        }
        return issues;
    }
}
