/*
 * Tests the Task2 and Task3 grade strategies from a temporary folder holding the submitted query
 * file, an explain.json plan and a result file. The database is a lambda that answers each mysql
 * command by matching its text. submit writes the three files, rows builds the XML result sets the
 * database returns, and each test checks the score map that grade returns. A good submission must
 * earn every rule's full score. The other cases must earn zero, either for one rule or for the
 * whole total.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.model.ExecutionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskGradeStrategiesTest {

    private static final String TASK2_QUERY =
            "SELECT emp_no, first_name, last_name FROM employees e WHERE e.first_name = 'First42' AND e.last_name = 'Last42';";
    private static final String TASK3_QUERY = "SELECT d.emp_no, s.salary FROM dept_emp AS d INNER JOIN salaries s "
            + "ON d.emp_no = s.emp_no WHERE d.dept_no = 'd005' AND s.salary > 159990;";

    @TempDir
    Path folder;

    private Config config() {
        // Config takes six positional arguments, and the first and last here are the temp folder
        // with a trailing slash; the feedback file read later in this class is found in that
        // folder.
        return new Config(new String[] {folder + "/", "x", "feedback", "score", "log", folder + "/"});
    }

    private void submit(String queryFile, String query, String tableAlias, String cost, String result) throws Exception {
        Files.writeString(folder.resolve(queryFile), query);
        // The plan has one select block with a query cost and one nested-loop table with access
        // type ref; the tests vary only the table alias and the cost.
        Files.writeString(folder.resolve("explain.json"), "{\"query_block\": {\"select_id\": 1, \"cost_info\": "
                + "{\"query_cost\": \"" + cost + "\"}, \"nested_loop\": [{\"table\": {\"table_name\": \""
                + tableAlias + "\", \"access_type\": \"ref\"}}]}}");
        // The result file holds the query's output; one test deletes it to grade a submission that
        // lacks it.
        Files.writeString(folder.resolve("result"), result);
    }

    /**
     * Each argument is one row of comma-separated name=value fields, so
     * rows("Field=salary,Type=int") gives one row element with the fields Field and Type. Because
     * of the two splits, a value can't contain a comma or an equals sign.
     */
    private static String rows(String... rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<resultset statement=\"s\">\n");
        for (String row : rows) {
            xml.append("  <row>\n");
            for (String field : row.split(",")) {
                String[] pair = field.split("=");
                xml.append("\t<field name=\"").append(pair[0]).append("\">").append(pair[1]).append("</field>\n");
            }
            xml.append("  </row>\n");
        }
        return xml.append("</resultset>\n").toString();
    }

    /** A database that answers the Task graders' statements: the row count, SHOW INDEXES and DESCRIBE. */
    private static ICmdExecutor database(String rowCount, String indexes, String salaryType) {
        // Every command must start with "mysql ". A COUNT(*) query gets the row count, SHOW
        // INDEXES gets the given index rows, and anything else gets two DESCRIBE rows: emp_no as
        // int(11) and salary as the given type. The exit code is always 0.
        return command -> {
            assertTrue(command.startsWith("mysql "), command);
            String out = command.contains("COUNT(*)") ? rowCount + "\n"
                    : command.contains("SHOW INDEXES") ? indexes
                    : rows("Field=emp_no,Type=int(11)", "Field=salary,Type=" + salaryType);
            return new ExecutionResult(out, "", 0);
        };
    }

    @Test
    void task2PassesEveryRuleOfAGoodSubmission() throws Exception {
        // The second row separates its fields with spaces instead of tabs, yet correctness still
        // gets its full 10, so the comparison doesn't hinge on the kind of whitespace.
        submit("task2.sql", TASK2_QUERY, "e", "2.10", "97042\tFirst42\tLast42\n42 First42  Last42\n194042\tFirst42\tLast42\n"
                + "291042\tFirst42\tLast42\n388042\tFirst42\tLast42\n485042\tFirst42\tLast42\n");
        Task2GradeStrategy strategy = new Task2GradeStrategy(config(), database("489903",
                rows("Key_name=PRIMARY,Column_name=emp_no", "Key_name=name,Column_name=first_name",
                        "Key_name=name,Column_name=last_name"), "int(11)"));

        // The four rules add up to 5 + 15 + 10 + 10 = 40, the Task2 maximum that
        // GradeMetricsUtilTest reads. The values are doubles, so 5.0 must be written, not 5.
        assertEquals(Map.of("rows", 5.0, "indexes", 15.0, "correctness", 10.0, "explain", 10.0), strategy.grade());
        assertTrue(strategy.completed());
    }

    @Test
    void task2IndexCasesAndFailingFiles() throws Exception {
        String primary = "Key_name=PRIMARY,Column_name=emp_no";
        // None of the three sets holds one composite index on first_name and last_name: primary
        // key only, one single-column index, and two separate single-column indexes.
        String[][] indexCases = {
            {primary},
            {primary, "Key_name=first,Column_name=first_name"},
            {primary, "Key_name=first,Column_name=first_name", "Key_name=last,Column_name=last_name"},
        };
        for (String[] indexes : indexCases) {
            submit("task2.sql", TASK2_QUERY, "e", "2.10", "");
            Task2GradeStrategy strategy = new Task2GradeStrategy(config(), database("489903", rows(indexes), "int"));
            assertEquals(0.0, strategy.grade().get("indexes"));
        }
        String feedback = Files.readString(folder.resolve("feedback"));
        assertTrue(feedback.contains("You did not create an index") && feedback.contains("no single composite index"));

        ICmdExecutor database = database("489903", rows(primary, "Key_name=name,Column_name=first_name",
                "Key_name=name,Column_name=last_name"), "int");
        // The alias is not e, the cost is high and the result file is removed, so the total must
        // be zero.
        submit("task2.sql", TASK2_QUERY, "employees; DROP TABLE x", "1000.01", "");
        Files.delete(folder.resolve("result"));
        assertEquals(0.0, GradersUtils.getTotalScore(new Task2GradeStrategy(config(), database).grade()));
        // A truncated plan must still let grade return, with a zero total.
        Files.writeString(folder.resolve("explain.json"), "{\"query_block\": ");
        assertEquals(0.0, GradersUtils.getTotalScore(new Task2GradeStrategy(config(), database).grade()));
    }

    @Test
    void task3PassesEveryRuleOfAGoodSubmission() throws Exception {
        submit("task3.sql", TASK3_QUERY, "d", "52410.35", "36247\t159993\n89284\t159996\n142321\t159999\n");
        Task3GradeStrategy strategy = new Task3GradeStrategy(config(), database("331603",
                rows("Key_name=PRIMARY,Column_name=emp_no", "Key_name=dept,Column_name=dept_no"), "int(11)"));

        // Seven rules adding up to 5 + 10 + 5 + 5 + 5 + 10 + 10 = 50, the seven-rule count that
        // GradeMetricsUtilTest reads for Task3.
        assertEquals(Map.of("rows", 5.0, "indexes", 10.0, "join", 5.0, "data-type", 5.0, "salary-index", 5.0,
                "correctness", 10.0, "performance", 10.0), strategy.grade());
        assertTrue(strategy.completed());
    }

    @Test
    void task3FailsAnIndexedSalaryOfAnotherTypeAndASubquery() throws Exception {
        // Uses an IN subquery instead of a join, an index on salary, a varchar salary and a large
        // row count. The map is passed as the assertion message so a failure shows which rule
        // scored.
        submit("task3.sql", "SELECT emp_no FROM salaries WHERE emp_no IN (SELECT emp_no FROM dept_emp);", "salaries",
                "145000.5", "36247\t159993\n");
        ICmdExecutor database = database("2844047", rows("Key_name=PRIMARY,Column_name=emp_no",
                "Key_name=a,Column_name=salary", "Key_name=b,Column_name=from_date"), "varchar(10)");

        Map<String, Comparable> scores = new Task3GradeStrategy(config(), database).grade();
        assertEquals(0.0, GradersUtils.getTotalScore(scores), scores.toString());
    }
}
