package edu.cmu.scs.cc.grader.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.Answer;
import edu.cmu.scs.cc.grader.model.ExecutionResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.validator.routines.RegexValidator;

/** The class for answer checking. The `grade` methods checks if the student output StdOut is the same as the reference answer. */
public class QuestionEvaluator {

    /** The command executor. */
    private CmdExecutor cmdExecutor;

    /** The grade writer. */
    private GradeWriter gradeWriter;

    /**
     * The type of reference StdOut.
     */
    public enum ReferenceType {
        /** Reference is from code execution */
        CODE,
        /** Reference is from the yaml file */
        ANSWER,
        /** Reference secret is from the yaml file */
        SECRET
    }

    /** Instantiates a new Question evaluator.
     *
     * @param cmdExecutor command executor
     * @param gradeWriter grade writer
     */
    public QuestionEvaluator(CmdExecutor cmdExecutor, GradeWriter gradeWriter) {

        this.cmdExecutor = cmdExecutor;
        this.gradeWriter = gradeWriter;
    }

    /**
     * Gets the reference StdOut. Reference StdOut is either the executed code result or prewritten (secret) answers.
     *
     * @param referenceAnswer the reference answer
     * @param type            reference type
     * @return the reference StdOut
     */
    public String getReferenceStdOut(Answer referenceAnswer, ReferenceType type) {
        String referenceStdOut = "";
        switch (type) {
            case ANSWER:
                referenceStdOut = referenceAnswer.getAnswer();
                break;
            case SECRET:
                referenceStdOut = referenceAnswer.getSecret();
                break;
            case CODE:
                try {
                    ExecutionResult referenceResult = cmdExecutor.executeSilently(referenceAnswer.getCode());
                    // trimToEmpty turns a null stdout into an empty string, so the emptiness check
                    // also covers a reference that printed nothing.
                    referenceStdOut = StringUtils.trimToEmpty(referenceResult.getStdOut());

                    /* If the reference code produced no output */
                    if (StringUtils.isEmpty(referenceStdOut)) {
                        gradeWriter.writeLogln("Reference answer is empty. This is likely that the student solution modifies the grading environment. " +
                                "Please check the methods such as setup() in the runner.sh submitted by the student", GradeWriter.InfoType.ALERT);
                        gradeWriter.writeFeedbackln("Your submitted solution tempers the grading. " +
                                "Please post privately to contact the teaching staff ASAP so that you can continue on the project."
                                , GradeWriter.InfoType.ALERT);
                        referenceStdOut = "";
                    }
                } catch (IOException e) {
                    // null is returned only if logUnexpectedExceptionAndQuit returns instead of
                    // ending the run.
                    referenceStdOut = null;
                    gradeWriter.writeLogln("Failed to execute reference answer.", GradeWriter.InfoType.FAILED);
                    gradeWriter.logUnexpectedExceptionAndQuit(e);
                }
                break;
            default:
                referenceStdOut = null;
                gradeWriter.logUnexpectedExceptionAndQuit(new RuntimeException("Unsupported ReferenceType."));
        }

        return referenceStdOut;
    }

    /**
     * Grades the answer by reference type.
     *
     * @param referenceAnswer the reference answer
     * @param type            reference type
     * @param studentStdOut   student std out
     * @return the boolean
     */
    public boolean gradeByType(Answer referenceAnswer, ReferenceType type, String studentStdOut) {
        // With type CODE this runs the reference code before comparing.
        return gradeByType(referenceAnswer, getReferenceStdOut(referenceAnswer, type), studentStdOut);
    }

    /**
     * Grades a question by the answer's type, explains a wrong answer to the student and gives the score earned.
     *
     * @param referenceAnswer the reference answer
     * @param type            reference type; the reference is shown with a wrong answer unless it is a secret
     * @param studentStdOut   student std out
     * @return the answer's score if the answer is right, else 0
     */
    public double gradeQuestion(Answer referenceAnswer, ReferenceType type, String studentStdOut) {
        // The reference is computed once and reused for grading and for the explanation, so
        // reference code is executed only once per question.
        String referenceStdOut = getReferenceStdOut(referenceAnswer, type);
        boolean correct = gradeByType(referenceAnswer, referenceStdOut, studentStdOut);
        double score = correct ? referenceAnswer.getScore() : 0;
        gradeWriter.writeFeedbackln(String.format("Question %s: %.1f/%.1f", referenceAnswer.getId(), score,
                referenceAnswer.getScore()), correct ? GradeWriter.InfoType.SUCCESS : GradeWriter.InfoType.FAILED);
        if (!correct) {
            gradeWriter.explainStudentMistake(referenceAnswer, referenceStdOut, studentStdOut,
                    type != ReferenceType.SECRET);
        }
        return score;
    }

    /**
     * Generic grader that compares the reference StdOut with the student StdOut.
     *
     * @param referenceStdOut the reference output
     * @param studentStdOut   the student output
     * @param biPredicate the predicate performs grading
     * @return True if the `studentStdOut` matches `referenceStdOut` according to the predicate.
     */
    public boolean grade(String referenceStdOut, String studentStdOut, BiPredicate<String, String> biPredicate) {
        return biPredicate.test(referenceStdOut, studentStdOut);
    }

    /**
     * Generic grader that compares the reference StdOut with the student StdOut.
     *
     * @param referenceAnswer the reference answer
     * @param referenceStdOut the reference stdout
     * @param studentStdOut   the student std out
     * @return True if the student output matches the reference according to the answer type.
     */
    public boolean gradeByType(Answer referenceAnswer, String referenceStdOut, String studentStdOut) {
        boolean result;
        // Type names match case-sensitively; an unknown type is logged through
        // logUnexpectedExceptionAndQuit and counts as wrong.
        switch (referenceAnswer.getType()) {
            case "String":
                result = gradeAsString(referenceStdOut, studentStdOut);
                break;
            case "UnorderedList":
                result = gradeAsUnorderedList(referenceStdOut, studentStdOut);
                break;
            case "Int":
                result = gradeAsInteger(referenceStdOut, studentStdOut);
                break;
            case "Decimal":
                result = gradeAsDecimal(referenceStdOut, studentStdOut);
                break;
            case "Range":
                result = gradeAsRange(referenceStdOut, studentStdOut);
                break;
            case "Regex":
                result = gradeAsRegex(referenceStdOut, studentStdOut);
                break;
            case "Json":
                result = gradeAsJson(referenceStdOut, studentStdOut);
                break;
            case "Indexing":
                result = gradeAsIndexing(referenceStdOut, studentStdOut);
                break;
            default:
                gradeWriter.logUnexpectedExceptionAndQuit(new RuntimeException(String.format("Unsupported reference answer type: %s.",referenceAnswer.getType())));
                result = false;
        }
        return result;
    }

    /** Grades an answer as a string.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsString(String ref, String stu) {
        // Leading and trailing whitespace is ignored, and null is treated the same as an empty
        // string.
        String referenceStdOut = StringUtils.trimToEmpty(ref);
        String studentStdOut = StringUtils.trimToEmpty(stu);
        return StringUtils.equals(referenceStdOut, studentStdOut);
    }

    /** Grades an answer as an unordered list.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsUnorderedList(String ref, String stu) {
        Set<String> refList = new TreeSet<>();
        // Tokens are split on any whitespace and collected into a set, so order and repeats are
        // ignored: "a b a" equals "b a".
        refList.addAll(Arrays.asList(StringUtils.trimToEmpty(ref).split("\\s+")));

        Set<String> stuList = new TreeSet<>();
        stuList.addAll(Arrays.asList(StringUtils.trimToEmpty(stu).split("\\s+")));
        return refList.equals(stuList);
    }

    /** Grades an answer as an integer.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsInteger(String ref, String stu) {
        BigInteger refBigInteger;
        BigInteger stuBigInteger;
        // The reference is parsed outside the try, so a malformed reference throws to the caller,
        // while a malformed student answer only yields false.
        refBigInteger = NumberUtils.createBigInteger(ref);
        try {
            stuBigInteger = NumberUtils.createBigInteger(stu);
            return refBigInteger.compareTo(stuBigInteger) == 0;
        } catch (Exception e) {
            gradeWriter.writeExceptionTrace(e);
            return false;
        }
    }

    /** Grades an answer as a big decimal.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsDecimal(String ref, String stu) {
        BigDecimal refBigDecimal;
        BigDecimal stuBigDecimal;
        refBigDecimal = NumberUtils.createBigDecimal(ref);
        try {
            stuBigDecimal = NumberUtils.createBigDecimal(stu);
            // compareTo ignores scale, so "1.0" matches "1.00", which BigDecimal.equals would
            // reject.
            return refBigDecimal.compareTo(stuBigDecimal) == 0;
        } catch (Exception e) {
            gradeWriter.writeExceptionTrace(e);
            return false;
        }
    }

    /** Grades an answer as a range.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsRange(String ref, String stu) {
        BigDecimal refBigDecimalLo;
        BigDecimal refBigDecimalHi;
        // The reference must be "lo-hi", for example "10-20"; any '-' splits the text, so a
        // negative bound gives more than two parts and is rejected.
        String[] range = ref.split("-");
        if (range.length != 2) {
            gradeWriter.logUnexpectedExceptionAndQuit(new RuntimeException(
                    "Invalid range reference answer, \"lo-hi\" expected."));
        }
        try {
            refBigDecimalLo = NumberUtils.createBigDecimal(range[0]);
            refBigDecimalHi = NumberUtils.createBigDecimal(range[1]);
        } catch (NumberFormatException e) {
            gradeWriter.logUnexpectedExceptionAndQuit(e);
            return false;
        }

        BigDecimal answer;
        try {
            // A student answer that is not a number counts as wrong and does not stop the run.
            answer = NumberUtils.createBigDecimal(stu);
        } catch (NumberFormatException e) {
            return false;
        }
        // Both bounds are inclusive: with "10-20", both 10 and 20 pass.
        return ((refBigDecimalLo.compareTo(answer) <= 0) && (answer.compareTo(refBigDecimalHi) <= 0));
    }

    /** Grades an answer as a database indexing question.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsIndexing(String ref, String stu) {
        // The reference is one or more result lines followed by a last "lo-hi" line. For "a
        // b\nc\n1-5", split gives 3 parts and numOfRes is 2; trailing newlines add no parts.
        int numOfRes = ref.split("\\n").length - 1;
        if (numOfRes < 1) {
            gradeWriter.logUnexpectedExceptionAndQuit(new RuntimeException(
                    "Invalid MySQL indexing reference answer, " +
                    "query_results_separated_by_newline_character\\n\"lo-hi\" expected."));
        }
        // The student answer must have exactly as many lines as the reference, counted the same
        // way.
        if (stu.split("\\n").length != (numOfRes+1)) {
            return false;
        }
        int lastLF = ref.lastIndexOf("\n");
        int stuLastLF = stu.lastIndexOf("\n");
        // Everything before the last newline is compared as one unordered token set, and the last
        // line is checked as a range.
        return gradeAsUnorderedList(ref.substring(0, lastLF), stu.substring(0, stuLastLF))
                && gradeAsRange(ref.substring(lastLF+1, ref.length()), stu.substring(stuLastLF+1, stu.length()));
    }

    /** Grades an answer as a regular expression.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsRegex(String ref, String stu) {
        // The reference is the pattern; the whole student answer must match it, not just part of
        // it.
        RegexValidator rv = new RegexValidator(ref);
        return rv.isValid(stu);
    }

    /** Grades an answer as JSON.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsJson(String ref, String stu) {
        JsonElement refNode;
        JsonElement stuNode;
        try {
            // A reference that is not strict JSON is a grading setup error and goes through
            // logUnexpectedExceptionAndQuit; a malformed student answer is only counted as wrong.
            refNode = nonLenientParse(ref);
        } catch (Exception e) {
            gradeWriter.logUnexpectedExceptionAndQuit(e);
            return false;
        }
        try {
            stuNode = nonLenientParse(stu);
            // JsonElement equality is structural: object key order does not matter, but array
            // order does.
            return refNode.equals(stuNode);
        } catch (Exception e) {
            gradeWriter.writeExceptionTrace(e);
            return false;
        }
    }

    /** Grades an answer as an object.
     *
     * @param ref reference
     * @param stu student answer
     * @return boolean same or not
     */
    public boolean gradeAsObject(Object ref, Object stu) {
        // deepEquals compares arrays element by element rather than by reference.
        return Objects.deepEquals(ref, stu);
    }

    /** Parse a JSON string into JsonElement object in Strict mode. Will throw JsonSyntaxException while parsing nonJSON data.
     *
     * @param json JSON string
     * @return JsonElement
     */
    public JsonElement nonLenientParse(String json) {
        Gson gson = new Gson();
        try {
            // Parsing goes through the type adapter, whose reader stays strict, so unquoted keys
            // or single-quoted strings fail; Gson.fromJson would switch the reader to lenient.
            return gson.getAdapter(JsonElement.class).fromJson(json);
        } catch (IOException e) {
            // Read errors are wrapped in an unchecked JsonSyntaxException so callers handle one
            // exception type.
            throw new JsonSyntaxException(e);
        }
    }
}
