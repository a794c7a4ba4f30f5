/*
 * Runs one grading pass. The constructor wires one GradeWriter into a CmdExecutor and a
 * QuestionEvaluator. run then calls setup, invokes each strategy's grade in array order, merges
 * the returned score maps into studentScores, and ends with cleanup, which hands every score to
 * GradeWriter.complete. A strategy that throws, or an IOException during extraction or chmod, ends
 * the process through logUnexpectedExceptionAndQuit, so later strategies never run.
 */
package edu.cmu.scs.cc.grader;

import edu.cmu.scs.cc.grader.strategy.GradeStrategy;
import edu.cmu.scs.cc.grader.util.Chmod;
import edu.cmu.scs.cc.grader.util.CmdExecutor;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;

import lombok.Data;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

@Data
public class GradingProcessor {

  public CmdExecutor cmdExecutor;
  public GradeWriter gradeWriter;
  public QuestionEvaluator questionEvaluator;
  public Config config;
  public GradeStrategy[] gradingStrategies;
  // keep the lower score when the same column is graded more than once
  public BinaryOperator<Comparable> mergeFunction = (lhs, rhs) -> ObjectUtils.min(lhs, rhs);
  // store scoreMap, use LinkedHashMap to maintain the order
  public HashMap<String, Comparable> studentScores = new LinkedHashMap<>();

  /**
   * gradingStrategies may be empty; the run then relies only on the default strategies, if they
   * are enabled.
   */
  public GradingProcessor(Config config, GradeStrategy... gradingStrategies) {
    this.config = config;
    GradeWriter gradeWriter = new GradeWriter(config);
    CmdExecutor cmdExecutor = new CmdExecutor(config, gradeWriter);
    QuestionEvaluator questionEvaluator = new QuestionEvaluator(cmdExecutor, gradeWriter);
    this.cmdExecutor = cmdExecutor;
    this.gradeWriter = gradeWriter;
    this.questionEvaluator = questionEvaluator;

    // default strategies are instantiated by class name from the strategy package
    if (config.enableDefaultGradeStrategies) {
      String[] defaultGradeStrategyNames = config.getDefaultGradeStrategyNames();
      int num = defaultGradeStrategyNames.length;
      GradeStrategy[] defaultGradingStrategies = new GradeStrategy[num];

      String packageName = GradingProcessor.class.getPackage().getName();
      for (int i = 0; i < num; ++i) {
        try {
          // Each name is a simple class name under this package's strategy subpackage, and the
          // class needs a public constructor taking Config; any failure quits the run.
          Class<?> clazz = Class.forName(packageName + ".strategy." + defaultGradeStrategyNames[i]);
          Constructor<?> ctor = clazz.getConstructor(Config.class);
          Object object = ctor.newInstance(this.config);

          defaultGradingStrategies[i] = (GradeStrategy) object;
        } catch (Exception e) {
          gradeWriter.logUnexpectedExceptionAndQuit(e);
        }
      }

      // Strategies passed in run first and the default ones after them.
      this.gradingStrategies = ArrayUtils.addAll(gradingStrategies, defaultGradingStrategies);
    } else {
      this.gradingStrategies = gradingStrategies;
    }
  }

  public void setup() {
    // write feedback header
    gradeWriter.writeFeedbackHeader();
    // write grader build info
    gradeWriter.writeGraderBuildInfo();

    if (config.isLocalMode()) {
      // delete existing feedback files
      gradeWriter.deleteFilesIfExists();
      // in local mode
      gradeWriter.writeFeedbackln("You are running the grader in local mode.",
          GradeWriter.InfoType.ALERT);
    }

    if (config.qaMode) {
      gradeWriter.writeFeedbackln("config.qaMode is true, set it to false before the release of the project!",
          GradeWriter.InfoType.ALERT);
    }

    try {
      // The archive is extracted before permissions are set, so the extracted files are covered
      // too.
      if (!config.isLocalMode()) {
        extractStudentSubmission();
      }
      setFilePermission();
      gradeWriter.writeSubmissionTime();
    } catch (IOException e) {
      gradeWriter.logUnexpectedExceptionAndQuit(e);
    }
  }

  public void run() {
    setup();
    for (GradeStrategy strategy : gradingStrategies) {
      try {
        updateScore(strategy.grade());
      } catch (Exception e) {
        gradeWriter.logUnexpectedExceptionAndQuit(e);
      }
    }
    cleanup();
  }

  /**
   * A new key is inserted as is and an existing key is combined via mergeFunction; Map.merge
   * throws on a null score value.
   */
  public void updateScore(Map<String, Comparable> anotherScoreMap) {
    for (Map.Entry<String, Comparable> entry : anotherScoreMap.entrySet()) {
      studentScores.merge(entry.getKey(), entry.getValue(), mergeFunction);
    }
  }

  public void cleanup() {
    gradeWriter.writeLogln("Grading finished");
    gradeWriter.complete(studentScores);
  }

  public void setFilePermission() throws IOException {
    Chmod.setFilePermission(config.getSubmissionFolder());
  }

  public void extractStudentSubmission() throws IOException {
    File submissionFile = new File(config.getSubmissionFolder() + config.getSubmissionFilename());
    // A missing archive is skipped silently; tar extracts into the submission folder itself.
    if (submissionFile.exists()) {
      gradeWriter.writeLogln("Extract student submission files", GradeWriter.InfoType.INFO);
      cmdExecutor.executeSilently(String.format("tar xvf %s -C %s", submissionFile.getAbsolutePath(),
          config.getSubmissionFolder()));
    }

  }

}
