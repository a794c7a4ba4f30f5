package edu.cmu.scs.cc.grader.util;

import com.fasterxml.jackson.databind.JsonNode;

import edu.cmu.scs.cc.grader.model.Answer;

import java.util.Arrays;
import java.util.List;

/**
 * The YAML utilities.
 */
public class YamlUtils {

    /**
     * Gets the student output type.
     *
     * @param root root
     * @return metadata student output
     */
    public static String getMetadataStudentOutput(JsonNode root) {
        JsonNode metadata = root.get("metadata");
        if (metadata == null) {
            // A project YAML without a metadata section is rejected outright.
            throw new RuntimeException("Missing metadata in project yaml.");
        }

        return getAsNonNullText(metadata, "student_output");
    }

    /** Get a String element from JsonNode
     * @param parentNode parentNode
     * @param key key
     * @return result or null
     */
    public static String getAsNonNullText(JsonNode parentNode, String key) {
        JsonNode node = parentNode.get(key);
        if (node == null) {
            throw new RuntimeException(String.format("Missing %s in the project yaml.", key));
        }
        // Only a missing key throws; a key present with a YAML null value still returns null.
        return node.asText(null);
    }

    /** Get a String element from JsonNode
     * @param parentNode parentNode
     * @param key key
     * @return result or null
     */
    public static String getAsNullableText(JsonNode parentNode, String key) {
        JsonNode node = parentNode.get(key);
        if (node == null) {
            return null;
        }
        // Returns null both when the key is missing and when its value is YAML null.
        return node.asText(null);
    }

    /**
     * Get a boolean element from JsonNode
     * @param parentNode parentNode
     * @param key key
     * @return boolean value of the element if it is not null, o.w. raise exception
     */
    public static boolean getAsBooleanOrQuit(JsonNode parentNode, String key) {
        JsonNode node = parentNode.get(key);
        if (node == null) {
            throw new RuntimeException(String.format("Missing %s in the project yaml.", key));
        }
        // A value that is not a boolean does not throw; asBoolean converts what it can and
        // otherwise returns false.
        return node.asBoolean();
    }

    /**
     * Gets the reference answers of the questions.
     *
     * @param root root
     * @return the answers in the order of the questions
     */
    public static List<Answer> getAnswers(JsonNode root) {
        JsonNode questions = root.get("questions");
        if (questions == null) {
            throw new RuntimeException("Missing questions in the project yaml.");
        }
        // The cached YAML mapper converts the questions node; the returned list keeps the YAML
        // order and is fixed-size, so it cannot be added to or removed from.
        return Arrays.asList(GradeMetricsUtil.getMapper(true).convertValue(questions, Answer[].class));
    }
}
