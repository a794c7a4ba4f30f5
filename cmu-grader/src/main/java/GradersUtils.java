import com.fasterxml.jackson.databind.JsonNode;

import edu.cmu.scs.cc.grader.util.GradeMetricsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Helpers of the Task graders: the submitted files, the mysql client and what it prints.
 */
public class GradersUtils {
    private static final String DATABASE = "employees";
    private static final String PRIMARY_KEY = "PRIMARY";
    /**
     * Group 1 is the table after FROM or JOIN, maybe schema-qualified, without backquotes. Group 2
     * is the optional alias, with or without AS. "FROM employees.salaries AS s" gives
     * "employees.salaries" and "s". Group 2 also takes any following word, such as WHERE, so it is
     * only compared and never returned.
     */
    private static final Pattern TABLE_REFERENCE = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+`?([0-9A-Za-z$_.]+)`?(?:\\s+(?:AS\\s+)?`?([0-9A-Za-z$_]+)`?)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Load a JSON file, such as explain.json.
     *
     * @param path path of the file
     * @return the JSON tree
     * @throws IOException if the file can't be read or parsed
     */
    public static JsonNode loadJsonFile(String path) throws IOException {
        return GradeMetricsUtil.getMapper(false).readTree(new File(path));
    }

    /**
     * Load the submitted query.
     *
     * @param path path of the query file
     * @return the query
     * @throws IOException if the file can't be read
     */
    public static String loadSqlCommand(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Map the first table that the query plan reads, named by its alias, to the real table of the query.
     *
     * @param queryFile path of the query file
     * @param explain the output of EXPLAIN FORMAT=JSON in MySQL's format
     * @return the real table name, or null if the query names no such table
     * @throws IOException if the query file can't be read
     */
    public static String getRealTableName(String queryFile, JsonNode explain) throws IOException {
        // findValue searches depth first and stops at the first match. When a plan has several
        // tables, only the first one listed is mapped.
        JsonNode tableName = explain.findValue("table_name");
        if (tableName == null) {
            throw new IllegalArgumentException("No table_name in the query plan");
        }
        Matcher matcher = TABLE_REFERENCE.matcher(loadSqlCommand(queryFile));
        while (matcher.find()) {
            // The plan names a table by its alias when the query gives one, so both the table and
            // the alias are tried, ignoring case. The first FROM or JOIN reference that matches
            // wins.
            if (tableName.asText().equalsIgnoreCase(matcher.group(1))
                    || tableName.asText().equalsIgnoreCase(matcher.group(2))) {
                return matcher.group(1);
            }
        }
        // A null here is rejected later by Task2GradeStrategy.checkTableName.
        return null;
    }

    /**
     * Get the cost of the query plan, query_block.cost_info.query_cost.
     *
     * @param explain the output of EXPLAIN FORMAT=JSON in MySQL's format
     * @return the query cost
     */
    public static Double getQueryCost(JsonNode explain) {
        // at() returns a missing node rather than null, so the check is isMissingNode.
        JsonNode cost = explain.at("/query_block/cost_info/query_cost");
        if (cost.isMissingNode()) {
            throw new IllegalArgumentException("No query_block.cost_info.query_cost in the query plan");
        }
        // asText reads the cost whether the plan stores it as a string or a number. Non-numeric
        // text throws NumberFormatException.
        return Double.valueOf(cost.asText());
    }

    /**
     * Make the mysql client's command line that runs a statement in the course database.
     *
     * @param sql the statement
     * @param xml true for XML output, false for bare values without column names
     * @return the command line
     */
    public static String wrapMySqlCommand(String sql, boolean xml) {
        // The statement goes between double quotes on the shell line, so it must hold none itself.
        // "--batch --skip-column-names" prints bare tab-separated values, so COUNT(*) prints only
        // the number.
        return String.format("mysql %s %s -e \"%s\"", xml ? "--xml" : "--batch --skip-column-names", DATABASE, sql);
    }

    /**
     * Parse what mysql --xml prints.
     *
     * @param xml the output
     * @return the XML document
     * @throws Exception if the output is not XML
     */
    public static Document fromXmlString(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Check the indexes a student created, from the rows of SHOW INDEXES.
     *
     * @param doc the rows of SHOW INDEXES
     * @return 0 when no index was created, the number of columns of the index when one was, else -1
     */
    public static Integer checkCompositeIndex(Document doc) {
        // SHOW INDEXES gives one row per column of each index. A composite index on (a, b) gives
        // {idx=2}, two created indexes give -1, and none gives 0.
        Map<String, Long> columnsByIndex = createdIndexes(doc);
        if (columnsByIndex.size() > 1) {
            return -1;
        }
        return columnsByIndex.values().stream().findFirst().orElse(0L).intValue();
    }

    /**
     * Count the indexes a student created, the primary key aside.
     *
     * @param doc the rows of SHOW INDEXES
     * @return the number of indexes
     */
    public static Integer countIndexes(Document doc) {
        // Counts distinct Key_name values, not rows, so a two-column index counts once.
        return createdIndexes(doc).size();
    }

    /**
     * Whether an index covers the column.
     *
     * @param doc the rows of SHOW INDEXES
     * @param column the column
     * @return true if an index covers it
     */
    public static Boolean isIndexed(Document doc, String column) {
        // Looks at every row, the primary key included.
        return rows(doc).stream().anyMatch(row -> column.equalsIgnoreCase(row.get("Column_name")));
    }

    /**
     * Get the name of a column's data type, such as int for int(11).
     *
     * @param doc the rows of DESCRIBE
     * @param column the column
     * @return the type's name in lower case, or null if there is no such column
     */
    public static String getColumnDataType(Document doc, String column) {
        // Splitting on "(" or a space keeps the bare type name. "int(11) unsigned" gives "int" and
        // "varchar(14)" gives "varchar".
        return rows(doc).stream().filter(row -> column.equalsIgnoreCase(row.get("Field")))
                .map(row -> row.get("Type").split("[( ]")[0].toLowerCase()).findFirst().orElse(null);
    }

    /**
     * Whether the result file holds the same rows as the solution, in any order.
     *
     * @param resultFile path of the submitted result
     * @param solutionResource the solution resource
     * @return true if the rows are the same
     * @throws IOException if either can't be read
     */
    public static Boolean compare(String resultFile, String solutionResource) throws IOException {
        // The solution is a classpath resource, and the result is a file path.
        try (InputStream solution = GradersUtils.class.getResourceAsStream(solutionResource)) {
            return normalizeRows(Files.readAllLines(Paths.get(resultFile)))
                    .equals(normalizeRows(IOUtils.readLines(solution, StandardCharsets.UTF_8)));
        }
    }

    /**
     * Sum the scores.
     *
     * @param scores the scores by column
     * @return the total score
     */
    public static Double getTotalScore(Map<String, Comparable> scores) {
        // Entries that aren't numbers are left out of the sum.
        return scores.values().stream().filter(score -> score instanceof Number)
                .mapToDouble(score -> ((Number) score).doubleValue()).sum();
    }

    /**
     * Trims each line, collapses runs of whitespace, drops blank lines and sorts. Row order and
     * spacing then don't matter, so "a  b" equals "a\tb". Duplicate rows are kept, so how often a
     * row appears still counts.
     */
    private static List<String> normalizeRows(List<String> lines) {
        return lines.stream().map(line -> line.trim().replaceAll("\\s+", " "))
                .filter(line -> !line.isEmpty()).sorted().collect(Collectors.toList());
    }

    private static Map<String, Long> createdIndexes(Document doc) {
        // Every non-primary row must carry Key_name, as groupingBy throws on a null key.
        return rows(doc).stream().filter(row -> !PRIMARY_KEY.equals(row.get("Key_name")))
                .collect(Collectors.groupingBy(row -> row.get("Key_name"), Collectors.counting()));
    }

    /**
     * Reads mysql --xml output, <row><field name="...">value</field></row>, into one map per row.
     * An empty field reads as an empty string.
     */
    private static List<Map<String, String>> rows(Document doc) {
        List<Map<String, String>> rows = new ArrayList<>();
        NodeList rowNodes = doc.getElementsByTagName("row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            Map<String, String> row = new HashMap<>();
            NodeList fields = ((Element) rowNodes.item(i)).getElementsByTagName("field");
            for (int j = 0; j < fields.getLength(); j++) {
                Element field = (Element) fields.item(j);
                row.put(field.getAttribute("name"), field.getTextContent());
            }
            rows.add(row);
        }
        return rows;
    }
}
