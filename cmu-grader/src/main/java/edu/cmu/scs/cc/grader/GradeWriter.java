/*
 * Collects grading output into three streams (student feedback, internal log and scores) plus a
 * completion marker, and sends every write through persist. When the grading document API is
 * enabled, feedback and log text pile up in the static buffers and are sent together with the
 * scores in complete. Otherwise each write is appended at once to its own file in the submission
 * folder. The formatting helpers (banners, tagged lines, rule results, mistake explanations) all
 * end in writeFeedback or writeLog, so the same routing applies to them.
 */
package edu.cmu.scs.cc.grader;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import edu.cmu.scs.cc.grader.model.Answer;
import edu.cmu.scs.cc.grader.model.Rule;
import edu.cmu.scs.cc.grader.model.RuleCase;
import edu.cmu.scs.cc.grader.util.BuildInfo;
import edu.cmu.scs.cc.grader.util.GradingDocumentServiceUtil;
import edu.cmu.scs.cc.grader.util.MaxLengthStringBuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is to write feedback, scores and log
 */
public class GradeWriter {

  private Config config;
  /**
   * Static, so it is shared by every instance; when true, each log line is also copied into the
   * feedback stream.
   */
  public static boolean dumpLog = false;

  private static final String SUCCESS = "_SUCCESS";
  private static final String UNEXPECTED_EXCEPTION_MSG =
      "Error occurred in grading. Please contact teaching staff to check it ASAP.";

  private static final int LINE_SEPARATOR_LEN = 70;
  private static final int SPACE_FULL_OFFSET = 8;
  private static final int SPACE_HALF_OFFSET = 4;

  /**
   * Shared by every GradeWriter instance; these buffers are filled only in grading document API
   * mode and are read once, by complete.
   */
  public static MaxLengthStringBuffer feedback = new MaxLengthStringBuffer();
  public static MaxLengthStringBuffer log = new MaxLengthStringBuffer();

  public GradeWriter(Config config) {
    this.config = config;
  }

  /**
   * Only the score, feedback and log files are removed, not the _SUCCESS marker; an IO failure is
   * printed and the loop stops without rethrowing.
   */
  public void deleteFilesIfExists() {
    try {
      for (String file : new String[]{
          config.getScoreFile(),
          config.getFeedbackFile(),
          config.getLogFile()
      }) {
        // Paths are joined by plain concatenation, so the submission folder value must already end
        // with a separator.
        Files.deleteIfExists(Paths.get(config.getSubmissionFolder() + file));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void writeEmptyLine() {
    writeFeedbackln("");
  }

  public void generateBlockComment(String comment) {
    generateBlockComment(Arrays.asList(comment));
  }

  public void generateBlockComment(List<String> comments) {
    // rightPad("##", 68, '#') gives 68 hashes, and the extra "##" makes a 70-character line
    // matching LINE_SEPARATOR_LEN.
    writeFeedbackln(StringUtils.rightPad("##", LINE_SEPARATOR_LEN - 2, '#') + "##");
    comments.forEach(comment -> writeFeedbackln(generateBlockCommentContent(comment)));
    writeFeedbackln(StringUtils.rightPad("##", LINE_SEPARATOR_LEN - 2, '#') + "##");
  }

  private String generateBlockCommentContent(String text) {
    String content = "  " + text + "  ";
    // For a 10-character text, content is 14 long and size is (70-8+10)/2 = 36, so leftPad adds 22
    // spaces; rightPad fills to 66, and the two "##" ends give 70. Text longer than 62 characters
    // is not padded and overflows the frame.
    int size = (LINE_SEPARATOR_LEN - SPACE_FULL_OFFSET + text.length()) / 2;
    return "##" +
        StringUtils.rightPad(
            StringUtils.leftPad(content, size, ' '),
            LINE_SEPARATOR_LEN - SPACE_HALF_OFFSET,
            ' ')
            + "##";
  }

  public void produceFeedbackWithRuleCase(Rule rule, RuleCase ruleCase) {
    produceFeedbackWithRuleCase(rule, ruleCase, Collections.emptyList());
  }

  public void produceFeedbackWithRuleCase(Rule rule, RuleCase ruleCase, String additionalLine) {
    produceFeedbackWithRuleCase(rule, ruleCase, Collections.singletonList(additionalLine));
  }

  /**
   * Null feedback or hint is skipped, and a null or empty extra list adds nothing. Extra lines are
   * written untagged after a blank line, and a blank line always closes the block.
   */
  public void produceFeedbackWithRuleCase(Rule rule, RuleCase ruleCase, List<String> additionalFeedback) {
    writeFeedbackln(String.format("Rule: %s", rule.getDescription()), InfoType.INFO);
    if (ruleCase.isStatus()) {
      writeFeedbackln("Success", InfoType.SUCCESS);
    } else {
      writeFeedbackln("Failed", InfoType.FAILED);
    }
    // Scores are shown to one decimal place, e.g. 7.5/10.0.
    writeFeedbackln(String.format("Your score: %.1f/%.1f", ruleCase.getScoreGiven(), rule.getMaxScore()),
        InfoType.INFO);
    if (ruleCase.getFeedback() != null) {
      writeFeedbackln(ruleCase.getFeedback(), InfoType.INFO);
    }
    if (ruleCase.getHint() != null) {
      writeFeedbackln(ruleCase.getHint(), InfoType.HINT);
    }
    if (additionalFeedback != null && !additionalFeedback.isEmpty()) {
      writeEmptyLine();
      for (String line : additionalFeedback) {
        writeFeedbackln(line);
      }
    }
    writeEmptyLine();
  }

  /**
   * In local mode the text is echoed to stdout as well as persisted; no newline is added here.
   */
  public void writeFeedback(String line) {
    if (config.isLocalMode()) {
      System.out.print(line);
    }
    persist(line, EntryType.FEEDBACK);
  }

  public void writeFeedbackln(String line) {
    writeFeedback(line + "\n");
  }

  public void writeFeedbackln(Object object) {
    writeFeedback(object.toString() + "\n");
  }

  /**
   * Only the start of the text gets the tag, so multi-line text carries a single prefix.
   */
  public void writeFeedback(String line, InfoType infoType) {
    switch (infoType) {
      case INFO:
        writeFeedback("[INFO] " + line);
        break;
      case SUCCESS:
        writeFeedback("[SUCCESS] " + line);
        break;
      case FAILED:
        writeFeedback("[FAILED] " + line);
        break;
      case ALERT:
        writeFeedback("[ALERT] " + line);
        break;
      case HINT:
        writeFeedback("[HINT] " + line);
        break;
      default:
        writeFeedback(line);
        break;
    }
  }

  public void writeFeedbackln(String line, InfoType infoType) {
    writeFeedback(line + "\n", infoType);
  }

  /**
   * With dumpLog on, the line goes through writeFeedback, so it is also echoed in local mode, and
   * it is still persisted to the log.
   */
  public void writeLog(String line) {
    if (dumpLog) {
      writeFeedback(line);
    }
    persist(line, EntryType.LOG);
  }

  public void writeLogln(String line) {
    writeLog(line + "\n");
  }

  /**
   * HINT has no case here, so hint lines fall to the default branch and carry no prefix in the
   * log.
   */
  public void writeLog(String line, InfoType infoType) {
    switch (infoType) {
      case INFO:
        writeLog("[INFO] " + line);
        break;
      case SUCCESS:
        writeLog("[SUCCESS] " + line);
        break;
      case FAILED:
        writeLog("[FAILED] " + line);
        break;
      case ALERT:
        writeLog("[ALERT] " + line);
        break;
      default:
        writeLog(line);
        break;
    }
  }

  public void writeLogln(String line, InfoType infoType) {
    writeLog(line + "\n", infoType);
  }

  /**
   * Score lines are "column<TAB>score<NEWLINE>"; in API mode persist drops them, so scores reach
   * the service only through complete.
   */
  public void writeScore(String colName, String score) {
    persist(colName + "\t" + score + "\n", EntryType.SCORE);
  }

  /**
   * Each entry binds to writeScore(String, Comparable); order follows the map's iteration, which
   * is insertion order for the LinkedHashMap that GradingProcessor passes.
   */
  public void writeScore(HashMap<String, Comparable> scoreMap) {
    scoreMap.forEach(this::writeScore);
  }

  public void writeScore(String colName, Comparable score) {
    persist(colName + "\t" + score + "\n", EntryType.SCORE);
  }

  public void writeScore(int colId, int score) {
    persist(colId + "\t" + score + "\n", EntryType.SCORE);
  }

  public void writeScore(int colId, String score) {
    persist(colId + "\t" + score + "\n", EntryType.SCORE);
  }

  /**
   * In API mode the buffered feedback and log go to the document service with the scores.
   * Otherwise the scores are appended to the score file, and an empty _SUCCESS file is created or
   * appended as a marker; in API mode that marker write does nothing.
   */
  public void complete(HashMap<String, Comparable> studentScores) {
    if (config.isGradingDocumentApiEnabled()) {
      GradingDocumentServiceUtil serviceUtil = new GradingDocumentServiceUtil();
      serviceUtil.updateGradingDocument(config.getDocId(), config.getTpzUserName(),
              feedback.getBuffer(), log.getBuffer(), studentScores);
    } else {
      writeScore(studentScores);
    }
    persist("", EntryType.SUCCESS);
  }

  public void writeElapsedTime(Stopwatch stopwatch) {
    writeFeedbackln("Elapsed Time:\t" + stopwatch.elapsed(TimeUnit.SECONDS) + " s", InfoType.INFO);
    writeEmptyLine();
  }

  public void writeExceptionTrace(Exception e) {
    writeLogln(e.getMessage());
    writeLogln(Throwables.getStackTraceAsString(e));
  }

  /**
   * Trace goes to the log and a generic message to the student, then complete runs with no scores
   * so output and marker are still produced; exit status 1 means the caller never resumes.
   */
  public void logUnexpectedExceptionAndQuit(Exception e) {
    writeExceptionTrace(e);
    writeFeedbackln(UNEXPECTED_EXCEPTION_MSG);
    complete(new HashMap<>());
    System.exit(1);
  }

  /**
   * Unlike the unexpected case, the exception message is shown to the student; it has no trailing
   * newline, since writeFeedback adds none.
   */
  public void logStudentExceptionAndQuit(Exception e) {
    writeFeedback("Exception:\t" + e.getMessage());
    writeExceptionTrace(e);
    complete(new HashMap<>());
    System.exit(1);
  }

  /**
   * Equal string forms mean the answers differ only in type or size.
   */
  public void explainStudentMistake(Object refAnswer, Object stuAnswer) {
    // Objects.toString turns null into "null", so null answers are compared and shown as that
    // text.
    final String ref = Objects.toString(refAnswer);
    final String stu = Objects.toString(stuAnswer);
    writeFeedbackln("Your answer\t(Length: " + stu.length() + "):\t" + stu);
    // The reference answer is revealed only in qaMode.
    if (config.qaMode) {
      writeFeedbackln("Reference answer(Length: " + ref.length() + "):\t" + ref);
    }
    if (ref.equals(stu)) {
      writeFeedbackln("Your answer does not deeply equal to the reference answer. " +
          "Please check the type and/or size of the returned value.");
    }
  }

  public void explainStudentMistake(Answer referenceAnswer, String referenceStdOut, String studentStdOut,
      boolean showReferenceAnswer) {
    // studentStdOut must not be null; the hint line appears only if the hint is not blank.
    writeFeedbackln("Your answer\t(Length: " + studentStdOut.length() + "):\t" + studentStdOut);
    if (showReferenceAnswer) {
      writeFeedbackln("Reference answer(Length: " + referenceStdOut.length() + "):\t" + referenceStdOut);
    }
    if (StringUtils.isNotBlank(referenceAnswer.getHint())) {
      writeFeedbackln("Hint:\t" + referenceAnswer.getHint());
    }
  }

  public void writeFeedbackHeader() {
    // No newline here, so this call and the next one form one line.
    writeFeedback("\u2601 If the cloud character on the left does not display correctly, ");
    writeFeedbackln("set the encoding of the web page to UTF-8.");
    writeFeedbackln("Browsers, such as Chrome, will guess the charset and you must not rely on them.");
    writeEmptyLine();
  }

  /**
   * Build lines go to the log while the blank line goes to feedback; a read failure ends the run.
   */
  public void writeGraderBuildInfo() {
    try {
      for (String line : BuildInfo.getBuildInfo()) {
        writeLogln(line);
      }
      writeEmptyLine();
    } catch (IOException e) {
      logUnexpectedExceptionAndQuit(e);
    }
  }

  public void writeSubmissionTime() {
    // A new formatter on each call; the time is always in America/New_York whatever the host zone,
    // and the extra "\n" leaves a blank line after it.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    String time = dateFormat.format(new Date());
    writeFeedbackln("Submission Time:\t" + time + "\n");
  }

  private void persist(String line, EntryType entryType) {
    // In API mode only FEEDBACK and LOG are kept in the buffers; SCORE and SUCCESS entries stop
    // here.
    if (config.isGradingDocumentApiEnabled()) {
      if (entryType == EntryType.FEEDBACK) {
        feedback.append(line);
      } else if (entryType == EntryType.LOG) {
        log.append(line);
      }
    } else {
      String fileName;
      switch (entryType) {
        case FEEDBACK:
          fileName = config.getFeedbackFile();
          break;
        case LOG:
          fileName = config.getLogFile();
          break;
        case SCORE:
          fileName = config.getScoreFile();
          break;
        case SUCCESS:
        default:
          fileName = SUCCESS;
      }
      writeFile(line, fileName);
    }
  }

  private void writeFile(String line, String fileName) {
    try {
      // Each call opens, appends and closes the file; CREATE with APPEND makes the first write
      // create it.
      Files.write(Paths.get(config.getSubmissionFolder() + fileName),
          line.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    } catch (Exception e) {
      // Any write failure prints the trace and exits with status 1 without calling complete.
      e.printStackTrace();
      System.exit(1);
    }
  }

  private void writeFile(List<String> lines, String fileName) {
    try {
      // Each element is followed by the platform line separator.
      Files.write(Paths.get(config.getSubmissionFolder() + fileName), lines, StandardCharsets.UTF_8,
          StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  public static void setDumpLog(boolean dumpLog) {
    GradeWriter.dumpLog = dumpLog;
  }

  public enum EntryType {
    LOG, FEEDBACK, SCORE, SUCCESS
  }

  public enum InfoType {
    INFO, SUCCESS, FAILED, ALERT, HINT
  }
}
