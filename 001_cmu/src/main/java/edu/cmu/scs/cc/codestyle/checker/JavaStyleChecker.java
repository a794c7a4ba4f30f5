package edu.cmu.scs.cc.codestyle.checker;

import edu.cmu.scs.cc.codestyle.model.IssueDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks Java files with checkstyle, whose lines read "[WARN] File.java:3:5: message [Rule]".
 */
public class JavaStyleChecker extends AbstractStyleChecker {
    private static final Pattern ISSUE = Pattern.compile("^\\[(\\w+)\\] .+?:(\\d+):(?:(\\d+):)? (.*) \\[(\\w+)\\]$");

    public JavaStyleChecker(Properties config) {
        super(config, "java.command");
    }

    @Override
    protected List<IssueDetail> parse(String output) {
        List<IssueDetail> issues = new ArrayList<>();
        for (String line : output.split("\n")) {
            Matcher matcher = ISSUE.matcher(line);
            if (matcher.matches()) {
                String level = "WARN".equals(matcher.group(1)) ? "WARNING" : matcher.group(1);
                issues.add(issue(level, matcher.group(2), matcher.group(3), matcher.group(5), matcher.group(4)));
            }
        }
        return issues;
    }
}
