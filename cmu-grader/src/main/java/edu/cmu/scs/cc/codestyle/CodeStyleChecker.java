/*
 * Runs per-language style checks over source files and turns the results into pass/fail feedback
 * and a score. Building an instance first confirms that the external tools exist, then loads a
 * properties resource whose enabledLanguages list, or a caller's override, builds the
 * StyleCheckerSelector that check uses to route each file path. main parses options, extracts
 * files through SourceCodeDirectoryHandler, checks each one, keeps only results with issues, and
 * writes feedback, score and logs to files or standard output. checkFile and checkDirectory run
 * the same steps for callers, but throw instead of printing.
 */
package edu.cmu.scs.cc.codestyle;

import edu.cmu.scs.cc.codestyle.checker.AbstractStyleChecker;
import edu.cmu.scs.cc.codestyle.common.SimpleCmdExecutor;
import edu.cmu.scs.cc.codestyle.common.SourceCodeDirectoryHandler;
import edu.cmu.scs.cc.codestyle.common.StyleCheckerSelector;
import edu.cmu.scs.cc.codestyle.model.StyleCheckResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CodeStyleChecker {
    private static Logger logger = Logger.getLogger("root");
    private static final String ENABLED_LANGUAGES_STR = "enabledLanguages";

    private final String configFileName;
    private final String enabledLanguagesSeparator;
    /**
     * Null or empty means setup uses the config file's enabledLanguages; otherwise this value
     * replaces that list.
     */
    private String enabledLanguages;

    private Properties config;
    /**
     * Both this and config are filled by setup during construction, and check relies on this
     * selector being non-null.
     */
    private StyleCheckerSelector styleCheckerSelector;

    public CodeStyleChecker() {
        this("defaultConfig.properties", ",", null);
    }

    public CodeStyleChecker(String enabledLanguages) {
        this("defaultConfig.properties", ",", enabledLanguages);
    }

    public CodeStyleChecker(String configFileName, String enabledLanguagesSeparator) {
        this(configFileName, enabledLanguagesSeparator, null);
    }

    /**
     * Fields are assigned before checkRequiredTools and setup because setup reads all three; any
     * failure throws a RuntimeException, so no partly built instance is returned.
     */
    public CodeStyleChecker(String configFileName, String enabledLanguagesSeparator, String enabledLanguages) {
        this.configFileName = configFileName;
        this.enabledLanguagesSeparator = enabledLanguagesSeparator;
        this.enabledLanguages = enabledLanguages;

        logger.info(String.format("Set configFileName=%s, enabledLanguagesSeparator=%s and enabledLanguages=%s.",
                this.configFileName, this.enabledLanguagesSeparator, this.enabledLanguages));

        checkRequiredTools();
        setup();
    }

    private void checkRequiredTools() throws RuntimeException{
        String shellToolInfo = SimpleCmdExecutor.execute("which shellcheck");
        if (StringUtils.isEmpty(shellToolInfo)) {
            throw new RuntimeException("shellcheck is not found, install command:\n" +
                    "Ubuntu: sudo apt-get install -y shellcheck\n" +
                    "MacOS: brew install shellcheck");
        }

        String pythonToolInfo = SimpleCmdExecutor.execute("which pycodestyle");
        if (StringUtils.isEmpty(pythonToolInfo)) {
            throw new RuntimeException("pycodestyle is not found, install command:\n" +
                    "Ubuntu: sudo pip3 install pycodestyle\n" +
                    "MacOS: brew install pycodestyle");
        }

        if (!Files.exists(Paths.get("checkstyle.jar"))) {
            try {
                Files.createSymbolicLink(Paths.get("checkstyle.jar"), Paths.get("/checkstyle.jar"));
            } catch (Exception e) {
                throw new RuntimeException("checkstyle.jar is not found, install command:\n" +
                        "wget https://downloads.example/utils/checkstyle/checkstyle.jar");
            }
        }
    }

    public static void main(String[] args) {
        CommandLineParser parser = new DefaultParser();
        Options options = new Options();
        // Both -l and -d are required, so parse throws ParseException when either is missing.
        options.addRequiredOption("l", "languages", true, "enabled language checkers(delimiter: ,)");
        options.addRequiredOption("d", "directory", true, "directory to be checked, it could be a .tar.gz file");
        options.addOption("exclude_dirs", true, "folders to be excluded, use comma(,) to separate these folders");
        options.addOption("max_file_size_kb", true, "source code file max size, default: 100KB");
        options.addOption("max_file_num", true, "maximum checked file numbers, default: 300");
        options.addOption("max_find_depth", true, "maximum find file depth, default: 15");
        options.addOption("feedback_file", true, "file path to append feedback");
        options.addOption("score_file", true, "file path to append score");
        options.addOption("log_file", true, "file path to append log");

        String enabledLanguages;
        String directory;
        String excludeDirs;
        Integer maxFileSizeKb;
        Integer maxFileNum;
        Integer maxFindDepth;
        String feedbackFilePath;
        String scoreFilePath;
        String logFilePath;
        try {
            CommandLine line = parser.parse(options, args);
            enabledLanguages = line.getOptionValue("l");
            directory = line.getOptionValue("d");
            excludeDirs = line.getOptionValue("exclude_dirs", "");
            maxFileSizeKb = Integer.valueOf(line.getOptionValue("max_file_size_kb", "100"));
            maxFileNum = Integer.valueOf(line.getOptionValue("max_file_num", "300"));
            maxFindDepth = Integer.valueOf(line.getOptionValue("max_find_depth", "15"));
            feedbackFilePath = line.getOptionValue("feedback_file", "");
            scoreFilePath = line.getOptionValue("score_file", "");
            logFilePath = line.getOptionValue("log_file", "");
        } catch (ParseException | NumberFormatException e) {
            System.err.println("Failed to parse the command line. See help:");
            new HelpFormatter().printHelp("ant", options);
            return;
        }

        List<String> excludeDirsList = new ArrayList<>();
        // An empty option yields an empty list rather than [""]; otherwise entries are split on
        // commas without trimming, so "build, lib" gives "build" and " lib".
        if (StringUtils.isNotEmpty(excludeDirs)) {
            excludeDirsList = Arrays.asList(excludeDirs.split(","));
        }

        // The size and depth limits go to the handler, while the file-count limit is applied
        // below.
        SourceCodeDirectoryHandler scdHandler = new SourceCodeDirectoryHandler(directory, excludeDirsList, maxFileSizeKb, maxFindDepth);
        List<String> files;
        try {
            files = scdHandler.extractFiles();
        } catch (IOException e) {
            logger.error(String.format("Exception when try to extract files from : %s , e: %s%n", directory, e));
            return;
        }
        // The comparison is strict, so exactly maxFileNum files still pass; with the default 300,
        // a directory of 301 files stops here.
        if (files.size() > maxFileNum) {
            System.err.println(String.format("File number(%d) is exceed max_file_num(%d)", files.size(), maxFileNum));
            return;
        }

        // The instance is built only after extraction succeeds, so tool checks and config loading
        // run later; the required -l value always overrides the config list.
        CodeStyleChecker codeStyleChecker = new CodeStyleChecker(enabledLanguages);
        // Results without issues are dropped, so the list holds only failing files and an empty
        // list means the run passed.
        List<StyleCheckResult> styleCheckResults = files.stream().map(codeStyleChecker::check).filter(x -> !x.getIssues().isEmpty()).collect(Collectors.toList());

        boolean passed = styleCheckResults.isEmpty();
        List<String> feedback = produceFeedback(styleCheckResults);

        if (!StringUtils.isEmpty(feedbackFilePath)) {
            try {
                // CREATE plus APPEND adds to an existing feedback file across runs; a write error
                // is only printed, and the score step still runs.
                Files.write(Paths.get(feedbackFilePath), feedback, StandardCharsets.UTF_8, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            } catch (Exception e) {
                System.err.println(String.format("Write to feedback file e: %s", e));
            }
        } else {
            feedback.forEach(System.out::println);
        }

        // The score line is wrapped in line separators, with a tab between label and value: 5 when
        // no file had issues, else 0, e.g. "%nstyle-check-score\t5%n".
        String scoreInfo = String.format("%nstyle-check-score\t%d%n", passed ? 5 : 0);
        if (!StringUtils.isEmpty(scoreFilePath)) {
            try {
                Files.write(Paths.get(scoreFilePath), scoreInfo.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            } catch (IOException e) {
                System.err.println(String.format("Write to score file e: %s", e));
            }
        } else {
            System.out.println(scoreInfo);
        }

        // copy style-check info.log & error.log to the log_file
        if (!StringUtils.isEmpty(logFilePath)) {
            // Both writes share one try, so if reading info.log fails, error.log is not copied;
            // the contents are appended in order, info then error.
            try {
                FileUtils.writeStringToFile(new File(logFilePath),
                        FileUtils.readFileToString(new File("info.log")),
                        StandardCharsets.UTF_8, true);

                FileUtils.writeStringToFile(new File(logFilePath),
                        FileUtils.readFileToString(new File("error.log")),
                        StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                System.err.println("Write to copy log file e: " + e);
            }
        }

        // Only found issues give a non-zero exit; -1 shows as status 255 on POSIX shells, while
        // parse, extraction and file-count failures return normally.
        if (!styleCheckResults.isEmpty()) {
            System.exit(-1);
        }
    }

    /**
     * Produces the feedback of a style check, as the command writes it.
     *
     * @param styleCheckResults the results of the files that have issues
     * @return the feedback lines
     */
    public static List<String> produceFeedback(List<StyleCheckResult> styleCheckResults) {
        List<String> feedback = new ArrayList<>();
        // The header line is always first, so the list is never empty.
        feedback.add("#[INFO] StyleChecker's Feedback\n");

        if (styleCheckResults.isEmpty()) {
            feedback.add("Style check passed.\n");
        } else {
            feedback.add("Style check failed.\n");
            feedback.add("Audit summary\n");
            // This line uses %n while the others embed \n; since Files.write also ends each
            // element with a separator, the output gets blank lines between entries.
            feedback.add(String.format("%d files to fix: %n", styleCheckResults.size()));
            styleCheckResults.forEach(styleCheckResult -> feedback.add(styleCheckResult.getFilePath()));

            feedback.add("Detailed report\n");
            // The summary lists only paths; the detailed report repeats each path, then its issues
            // grouped by type in the issue map's iteration order.
            styleCheckResults.forEach(styleCheckResult -> {
                feedback.add(String.format("File: %s", styleCheckResult.getFilePath()));
                styleCheckResult.getIssues().forEach(
                        (issueType, issueDetails) -> {
                            feedback.add(String.format("IssueType: %s\n", issueType));
                            issueDetails.forEach(issueDetail -> feedback.add(issueDetail.toString()));
                        }
                );
            });
        }
        return feedback;
    }

    private void setup() throws RuntimeException {
        logger.debug("Start setup process within CodeStyleChecker.");

        config = new Properties();
        // getResourceAsStream returns null for a missing resource, and Properties.load(null) then
        // throws NullPointerException, which is why that exception is caught and turned into the
        // same RuntimeException as an IOException.
        try (InputStream in = CodeStyleChecker.class.getClassLoader().getResourceAsStream(configFileName)) {
            config.load(in);
        } catch (IOException | NullPointerException e) {
            String str = String.format("Invalid configFileName: %s, e: %s", configFileName, e);
            logger.error(str);
            throw new RuntimeException(str);
        }
        // The config must contain a non-empty enabledLanguages even when an override is given,
        // because this check runs first.
        if (StringUtils.isEmpty(config.getProperty(ENABLED_LANGUAGES_STR))) {
            String str = String.format("Invalid %s in %s!", ENABLED_LANGUAGES_STR, configFileName);
            logger.error(str);
            throw new RuntimeException(str);
        }

        if (StringUtils.isNotEmpty(enabledLanguages)) {
            logger.info(String.format("Overwrite enabledLanguages by command line argument: %s", enabledLanguages));
        }
        // String.split treats the separator as a regular expression; with "," the value
        // "java,python" gives ["java", "python"].
        String[] enabledLanguageArray = StringUtils.isEmpty(enabledLanguages) ?
                config.getProperty(ENABLED_LANGUAGES_STR).split(enabledLanguagesSeparator) :
                enabledLanguages.split(enabledLanguagesSeparator);

        logger.debug(String.format("Successfully load & parse configuration file: %s.", configFileName));

        styleCheckerSelector = new StyleCheckerSelector(enabledLanguageArray, config);
    }

    private StyleCheckResult check(String filePath) throws RuntimeException {
        logger.debug("Start check process!");
        logger.info(String.format("Check %s ...", filePath));

        // An empty path, like a path no checker handles, returns an empty issue map, so callers
        // that filter on issues count it as passing.
        if (filePath.isEmpty()) {
            logger.warn("Skip checking process, since filepath is empty!");
            return new StyleCheckResult(filePath, new TreeMap<>());
        }

        // select returns null when no enabled checker fits the path, for example when its
        // extension matches no enabled language.
        AbstractStyleChecker abstractStyleChecker = styleCheckerSelector.select(filePath);
        if (abstractStyleChecker == null) {
            logger.info(String.format("Skip checking process, since no suitable style checker for filepath(%s)", filePath));
            return new StyleCheckResult(filePath, new TreeMap<>());
        }

        return abstractStyleChecker.check(filePath);
    }

    /**
     * Unlike checkDirectory, the result is returned even when it has no issues.
     */
    public StyleCheckResult checkFile(String filePath) throws RuntimeException {
        return check(filePath);
    }

    public List<StyleCheckResult> checkDirectory(String directory, Integer maxFileNum) throws RuntimeException {
        return checkDirectory(directory, Collections.emptyList(), maxFileNum);
    }

    public List<StyleCheckResult> checkDirectory(String directory, List<String> excludeDirs, Integer maxFileNum) throws RuntimeException {
        // The two-argument handler is used, so main's file-size and depth options don't apply
        // here.
        SourceCodeDirectoryHandler scdHandler = new SourceCodeDirectoryHandler(directory, excludeDirs);
        List<String> files;
        try {
            files = scdHandler.extractFiles();
        } catch (IOException e) {
            logger.error(String.format("Exception when try to extract files from : %s , e: %s%n", directory, e));
            throw new RuntimeException(String.format("Extract files from directory: %s failed!", directory));
        }
        // Unlike main, too many files or a failed extraction throws a RuntimeException whose
        // message is meant for the submitter, e.g. "Max: 300. Yours: 301".
        if (files.size() > maxFileNum) {
            logger.warn(String.format("File number(%d) is exceed max_file_num(%d)", files.size(), maxFileNum));
            throw new RuntimeException(String.format("You exceeded the number of submitted files. Max: %s. Yours: %s",
                    maxFileNum, files.size()));
        }

        return files.stream().map(this::check).filter(x -> !x.getIssues().isEmpty()).collect(Collectors.toList());
    }
}
