/*
 * Checks that parseGradeMetrics reads the Task2 metric file, with a maximum score of 40, and the
 * Task3 file, with 7 rules, from paths relative to the module folder. It also checks that a small
 * file whose case has the status "yes please" is refused with ValidationFailureException instead
 * of being parsed.
 */
package edu.cmu.scs.cc.grader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradeMetricsUtilTest {

  @Test
  void parseGradeMetricsAcceptsTheTaskMetricsAndRefusesOneThatBreaksTheSchema(@TempDir Path folder)
      throws Exception {
    assertEquals(40.0, GradeMetricsUtil.parseGradeMetrics("src/main/resources/Task2GraderMetric.yml")
        .getTask().getMaxScore());
    assertEquals(7, GradeMetricsUtil.parseGradeMetrics("src/main/resources/Task3GraderMetric.yml")
        .getRules().size());

    Path broken = folder.resolve("broken.yml");
    Files.writeString(broken, "task: {slug: t, maxScore: 5}\nrules:\n  r:\n    description: d\n    maxScore: 5\n"
        + "    cases: {valid: {status: yes please, scoreGiven: 5}}\n");
    assertThrows(GradeMetricsUtil.ValidationFailureException.class,
        () -> GradeMetricsUtil.parseGradeMetrics(broken.toString()));
  }
}
