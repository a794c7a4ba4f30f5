package edu.cmu.scs.cc.codestyle.checker;

import edu.cmu.scs.cc.codestyle.common.SimpleCmdExecutor;
import edu.cmu.scs.cc.codestyle.model.IssueDetail;
import edu.cmu.scs.cc.codestyle.model.IssueType;
import edu.cmu.scs.cc.codestyle.model.StyleCheckResult;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A style checker of one language: runs the language's tool on a file and maps its output to issues.
 */
public abstract class AbstractStyleChecker {
    private final String command;

    /**
     * @param config the settings
     * @param commandKey the setting that holds the tool's command, to which the file path is appended
     */
    protected AbstractStyleChecker(Properties config, String commandKey) {
        this.command = config.getProperty(commandKey);
    }

    /**
     * Checks a file.
     *
     * @param filePath the file
     * @return the file's issues grouped by type
     */
    public StyleCheckResult check(String filePath) {
        // The path is wrapped in single quotes so that bash passes a path holding spaces to the
        // tool as one argument.
        String output = SimpleCmdExecutor.execute(String.format("%s '%s'", command, filePath));
        // A TreeMap keeps the issue types in their natural order, so the result lists them the
        // same way on every run. Output with no issues gives an empty map.
        Map<IssueType, List<IssueDetail>> issues = parse(output).stream().collect(
                Collectors.groupingBy(IssueDetail::getIssueType, TreeMap::new, Collectors.toList()));
        return new StyleCheckResult(filePath, issues);
    }

    /**
     * Maps the tool's output to issues.
     *
     * @param output the tool's standard output
     * @return the issues
     */
    protected abstract List<IssueDetail> parse(String output);

    /**
     * Matches each line of a tool's output.
     *
     * @param output the tool's standard output
     * @param pattern the pattern of an issue's line
     * @return the matches of the lines that are issues
     */
    protected static Stream<Matcher> matchLines(String output, Pattern pattern) {
        // The pattern has to match the whole line, so headers, summaries and blank lines are
        // dropped.
        return Stream.of(output.split("\n")).map(pattern::matcher).filter(Matcher::matches);
    }

    /**
     * The line must be digits, or Integer.valueOf throws NumberFormatException. The column may be
     * null when the tool reported none.
     */
    protected static IssueDetail issue(String severity, String line, String column, String rule, String message) {
        IssueDetail issueDetail = new IssueDetail();
        issueDetail.setSeverity(severity);
        issueDetail.setLineNum(Integer.valueOf(line));
        issueDetail.setColNum(column == null ? null : Integer.valueOf(column));
        issueDetail.setViolatedRule(rule);
        issueDetail.setMessage(message);
        return issueDetail;
    }
}
