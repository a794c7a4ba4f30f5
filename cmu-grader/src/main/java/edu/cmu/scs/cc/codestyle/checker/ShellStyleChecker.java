/*
 * Reads shellcheck's JSON array straight into IssueDetail objects by field name, then maps
 * shellcheck's lower-case levels onto this grader's severities.
 */
package edu.cmu.scs.cc.codestyle.checker;

import com.google.gson.Gson;

import edu.cmu.scs.cc.codestyle.model.IssueDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Checks shell scripts with shellcheck's JSON output, whose levels are error, warning, info and style.
 */
public class ShellStyleChecker extends AbstractStyleChecker {

    public ShellStyleChecker(Properties config) {
        super(config, "shell.command");
    }

    @Override
    protected List<IssueDetail> parse(String output) {
        // Empty output makes Gson return null, which the next line turns into an empty list;
        // malformed JSON throws instead.
        IssueDetail[] details = new Gson().fromJson(output, IssueDetail[].class);
        List<IssueDetail> issues = details == null ? new ArrayList<>() : Arrays.asList(details);
        for (IssueDetail issue : issues) {
            String level = issue.getSeverity();
            // error becomes ERROR and warning becomes WARNING; info, style, any other level and a
            // null level all become INFO.
            issue.setSeverity("error".equals(level) ? "ERROR" : "warning".equals(level) ? "WARNING" : "INFO");
        }
        return issues;
    }
}
