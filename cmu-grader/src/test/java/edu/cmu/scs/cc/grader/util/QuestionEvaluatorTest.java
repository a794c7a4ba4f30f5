/*
 * Checks each answer type of QuestionEvaluator with at least one match and one miss. The reference
 * is always the first argument and the student's answer the second.
 */
package edu.cmu.scs.cc.grader.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestionEvaluatorTest {

  @TempDir
  Path folder;

  @Test
  void answerTypesCompareByTheirOwnRules() {
    Config config = new Config(new String[] {folder + "/", "x", "feedback", "score", "log", folder + "/"});
    GradeWriter gradeWriter = new GradeWriter(config);
    QuestionEvaluator evaluator = new QuestionEvaluator(new CmdExecutor(config, gradeWriter), gradeWriter);

    // Strings match after trimming surrounding whitespace, but case still counts.
    assertTrue(evaluator.gradeAsString("abc", " abc\n"));
    assertFalse(evaluator.gradeAsString("abc", "ABC"));
    // Lists match in any order and with any amount of whitespace, but every reference item must be
    // present.
    assertTrue(evaluator.gradeAsUnorderedList("a b c", "c\na  b"));
    assertFalse(evaluator.gradeAsUnorderedList("a b c", "a b"));
    // 0x2A is read as hexadecimal 42, while words don't parse and fail.
    assertTrue(evaluator.gradeAsInteger("42", "0x2A"));
    assertFalse(evaluator.gradeAsInteger("42", "forty-two"));
    assertTrue(evaluator.gradeAsDecimal("3.14", "3.140"));
    assertFalse(evaluator.gradeAsDecimal("3.14", "3.15"));
    // The range includes both ends, so 2 passes and 2.01 fails, and a non-number fails rather than
    // throwing.
    assertTrue(evaluator.gradeAsRange("1-2", "1.5") && evaluator.gradeAsRange("1-2", "2"));
    assertFalse(evaluator.gradeAsRange("1-2", "2.01") || evaluator.gradeAsRange("1-2", "x"));
    assertTrue(evaluator.gradeAsRegex("^a+b$", "aaab"));
    // The pattern must match the whole answer, so a line break with an extra b fails.
    assertFalse(evaluator.gradeAsRegex("^a+b$", "ab\nb"));
    assertTrue(evaluator.gradeAsJson("{\"a\": [1, 2]}", "{\"a\":[1,2]}"));
    // JSON compares structure, not spacing, so array order counts, and malformed JSON gives false.
    assertFalse(evaluator.gradeAsJson("{\"a\": [1, 2]}", "{\"a\":[2,1]}") || evaluator.gradeAsJson("{}", "{a:1"));
    // The first line of an indexing answer is a set of words in any order, and the second is a
    // number that must fall within the reference range of 10 to 20.
    assertTrue(evaluator.gradeAsIndexing("x y\n10-20", "y x\n15"));
    assertTrue(evaluator.gradeAsIndexing("x y\n10-20", "y  x\n15"));
    assertFalse(evaluator.gradeAsIndexing("x y\n10-20", "y x\n25") || evaluator.gradeAsIndexing("x y\n10-20", "x y"));
  }
}
