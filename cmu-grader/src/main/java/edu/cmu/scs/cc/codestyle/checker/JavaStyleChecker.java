package edu.cmu.scs.cc.codestyle.checker;

import edu.cmu.scs.cc.codestyle.model.IssueDetail;

import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Checks Java files with checkstyle, whose lines read "[WARN] File.java:3:5: message [Rule]".
 */
public class JavaStyleChecker extends AbstractStyleChecker {
    /**
     * Groups are level, line, optional column, message and rule; when the column is absent, group
     * 3 is null and issue() keeps the column null.
     */
    private static final Pattern ISSUE = Pattern.compile("^\\[(\\w+)\\] .+?:(\\d+):(?:(\\d+):)? (.*) \\[(\\w+)\\]$");

    public JavaStyleChecker(Properties config) {
        super(config, "java.command");
    }

    @Override
    protected List<IssueDetail> parse(String output) {
        // WARN is renamed WARNING; any other level, such as ERROR, passes through unchanged.
        return matchLines(output, ISSUE).map(matcher -> issue("WARN".equals(matcher.group(1)) ? "WARNING"
                : matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(5), matcher.group(4)))
                .collect(Collectors.toList());
    }
}
