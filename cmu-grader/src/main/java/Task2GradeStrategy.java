/*
 * Grades one task 2 submission with four checks run in a fixed order: the row count and the
 * composite indexes of the table the submitted query uses, the result file against a solution, and
 * the cost from the EXPLAIN JSON. Each check reads its rule from metrics loaded from a .yml
 * resource at construction and starts from a failing case key. It switches to a passing key only
 * when its test succeeds, then in a finally block writes that case's feedback and stores its score
 * in the inherited score map. The summary compares those scores with the maximum, so it must run
 * after every check.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.ExecutionResult;
import edu.cmu.scs.cc.grader.model.GradeMetrics;
import edu.cmu.scs.cc.grader.model.Rule;
import edu.cmu.scs.cc.grader.model.RuleCase;
import edu.cmu.scs.cc.grader.strategy.ScoreMapGradeStrategy;
import edu.cmu.scs.cc.grader.util.GradeMetricsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Task2GradeStrategy extends ScoreMapGradeStrategy {
    /**
     * Keys under which updateScore stores each check's score in the inherited map that grade
     * returns.
     */
    public static final String ROWS_COL = "rows";
    public static final String INDEXES_COL = "indexes";
    public static final String CORRECTNESS_COL = "correctness";
    public static final String EXPLAIN_COL = "explain";

    private static final String EXPLAIN_FILE = "/explain.json";
    private static final String RESULT_FILE = "/result";
    private static final String QUERY_FILE = "task2.sql";
    private static final String SOLUTION_FILE = "/Task2Solution";
    private static final String GRADER_METRIC_FILE = "/Task2GraderMetric.yml";
    /**
     * Exact row count the table must hold; any other count, or output that is not an integer,
     * leaves the rule at its invalid case.
     */
    private static final Integer ROWS_COUNT = 489903;
    /**
     * Inclusive upper bound on the reported query cost: 1000.0 passes, 1000.5 does not.
     */
    private static Double QUERY_COST_CUTOFF = 1000d;
    /**
     * Accepts one identifier or a dotted pair of identifiers made of letters, digits, $ and _, so
     * "db.t1" matches while a name with spaces, quotes or semicolons, such as "t1; DROP", is
     * rejected before it is placed into SQL.
     */
    private static final Pattern TABLE_NAME_PATTERN =
            Pattern.compile("[0-9A-Za-z$_]+(\\.[0-9A-Za-z$_]+)?");

    private Config _config;
    private GradeWriter _gradeWriter;
    private GradeMetrics _gradeMetrics;
    private ICmdExecutor _cmdExecutor;

    /**
     * Every check reads its rule from these metrics; an IOException is handed to
     * logUnexpectedExceptionAndQuit.
     */
    public Task2GradeStrategy(Config config) {
        _config = config;
        _gradeWriter = new GradeWriter(_config);
        _cmdExecutor = new CmdExecutorWrapper(_config, _gradeWriter);
        try {
            ObjectMapper mapper = GradeMetricsUtil.getMapper(true);
            _gradeMetrics = mapper.readValue(Task2GradeStrategy.class.getResourceAsStream(GRADER_METRIC_FILE),
                    GradeMetrics.class);
        } catch (IOException e) {
            _gradeWriter.logUnexpectedExceptionAndQuit(e);
        }
    }

    /**
     * Runs the full constructor first, so metrics are loaded and a default executor is built, then
     * replaces that executor with the given one.
     */
    public Task2GradeStrategy(Config config, ICmdExecutor cmdExecutor) {
        this(config);
        _cmdExecutor = cmdExecutor;
    }

    /**
     * Trims before both matching and returning, so surrounding whitespace is tolerated; null or a
     * mismatch throws IllegalArgumentException, which each caller catches and scores as its
     * failing case.
     */
    private static String checkTableName(String tableName) {
        if (tableName == null || !TABLE_NAME_PATTERN.matcher(tableName.trim()).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        return tableName.trim();
    }

    private void checkRows() {
        Rule rule = _gradeMetrics.getRules().get("check-row-count");
        // Stays the result if any step below throws, so a missing file, a bad table name or a
        // failed query all score as invalid.
        String ruleCaseKey = "invalid";

        try {
            String sqlCommand = checkTableName(GradersUtils.getRealTableName(_config.getSubmissionFolder() + QUERY_FILE, GradersUtils.loadJsonFile(
                    _config.getSubmissionFolder() + EXPLAIN_FILE
            )));

            sqlCommand = GradersUtils.wrapMySqlCommand(String.format("SELECT COUNT(*) FROM %s;", sqlCommand),
                    false);
            ExecutionResult result = _cmdExecutor.executeSilently(sqlCommand);
            // Output is trimmed and parsed as a plain integer, so stdout must hold only the count;
            // a NumberFormatException is caught below.
            Integer rowsCount = Integer.parseInt(result.getStdOut().trim());
            if (rowsCount.equals(ROWS_COUNT)) {
                ruleCaseKey = "valid";
            }
        } catch (Exception e) {
            _gradeWriter.writeLogln(e.getMessage(), GradeWriter.InfoType.FAILED);
        } finally {
            // Runs whether the check passed or threw, so every rule always produces feedback and a
            // score entry.
            RuleCase ruleCase = rule.getCases().get(ruleCaseKey);
            _gradeWriter.produceFeedbackWithRuleCase(rule, ruleCase);
            updateScore(ROWS_COL, ruleCase.getScoreGiven());
        }
    }

    private void checkCompositeIndexes() {
        Rule rule = _gradeMetrics.getRules().get("check-indexes");
        String ruleCaseKey = "invalid-index";

        try {
            String sqlCommand = checkTableName(GradersUtils.getRealTableName(_config.getSubmissionFolder() + QUERY_FILE, GradersUtils.loadJsonFile(
                    _config.getSubmissionFolder() + EXPLAIN_FILE
            )));
            sqlCommand = String.format("SHOW INDEXES FROM %s;", sqlCommand);
            sqlCommand = GradersUtils.wrapMySqlCommand(sqlCommand, true);
            String output = _cmdExecutor.executeSilently(sqlCommand).getStdOut();

            Integer indexes = GradersUtils.checkCompositeIndex(GradersUtils.fromXmlString(output));
            // Only a result of 2 passes; 0 maps to no-index-created, and any other value, such as
            // 1 or 3, maps to invalid-index.
            switch (indexes) {
                case 2:
                    ruleCaseKey = "valid";
                    break;
                case 0:
                    ruleCaseKey = "no-index-created";
                    break;
                default:
                    ruleCaseKey = "invalid-index";
            }
        } catch (Exception e) {
            _gradeWriter.writeLogln(e.getMessage(), GradeWriter.InfoType.FAILED);
        } finally {
            RuleCase ruleCase = rule.getCases().get(ruleCaseKey);
            _gradeWriter.produceFeedbackWithRuleCase(rule, ruleCase);
            updateScore(INDEXES_COL, ruleCase.getScoreGiven());
        }
    }

    private void checkCorrectness() {
        Rule rule = _gradeMetrics.getRules().get("check-correctness");
        String ruleCaseKey = "invalid";

        try {
            // Compares the submission's result file with the solution path; a false result or any
            // exception leaves the case invalid.
            Boolean same = GradersUtils.compare(_config.getSubmissionFolder() + RESULT_FILE, SOLUTION_FILE);
            if (same) {
                ruleCaseKey = "valid";
            }
        } catch (Exception e) {
            _gradeWriter.writeLogln(e.getMessage(), GradeWriter.InfoType.FAILED);
        } finally {
            RuleCase ruleCase = rule.getCases().get(ruleCaseKey);
            _gradeWriter.produceFeedbackWithRuleCase(rule, ruleCase);
            updateScore(CORRECTNESS_COL, ruleCase.getScoreGiven());
        }
    }

    private void checkPerformance() {
        Rule rule = _gradeMetrics.getRules().get("check-performance");
        String ruleCaseKey = "invalid";
        // Starts at 0.0 so the feedback line still carries a number when the EXPLAIN JSON cannot
        // be read.
        Double queryCost = 0.0;

        try {
            queryCost = GradersUtils.getQueryCost(GradersUtils.loadJsonFile(_config.getSubmissionFolder() + EXPLAIN_FILE));
            if (queryCost <= QUERY_COST_CUTOFF) {
                ruleCaseKey = "valid";
            }
        } catch (Exception e) {
            _gradeWriter.writeLogln(e.getMessage(), GradeWriter.InfoType.FAILED);
        } finally {
            RuleCase ruleCase = rule.getCases().get(ruleCaseKey);
            _gradeWriter.produceFeedbackWithRuleCase(rule, ruleCase,
                    "Your current query cost: " + queryCost);
            updateScore(EXPLAIN_COL, ruleCase.getScoreGiven());
        }
    }

    private void printSummary() {
        if (completed()) {
            _gradeWriter.writeFeedbackln("Congratulations! Your team has passed all tests for task 2! Please answer the bot's questions to reflect and share insights about the task you have just completed.", GradeWriter.InfoType.INFO);
        } else {
            _gradeWriter.writeFeedbackln("There are some FAILED tests in this task! Please read the feedback carefully and collaborate with your teammates to revise your solution.", GradeWriter.InfoType.INFO);
        }
    }

    /**
     * Each check adds one score entry, and the summary comes last because it tests whether those
     * entries sum to the maximum.
     */
    @Override
    public HashMap<String, Comparable> grade() {
        checkRows();
        checkCompositeIndexes();
        checkCorrectness();
        checkPerformance();

        printSummary();

        return studentScores;
    }

    public Double getMaxScore() {
        return _gradeMetrics.getTask().getMaxScore();
    }

    /**
     * Uses Double.equals, so the summed scores must match the metrics' maximum exactly; a total of
     * 90.0 against a maximum of 100.0 is not completed.
     */
    public Boolean completed() {
        return GradersUtils.getTotalScore(studentScores).equals(getMaxScore());
    }
}
