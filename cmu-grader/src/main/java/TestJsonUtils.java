import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Handling the test JSON progress file, one JSON event per line.
 */
public class TestJsonUtils {

    /**
     * Parse the progress file.
     * Collects the "Milestone" of every event whose "End" field is true.
     *
     * @param progressFilePath path of the progress file
     * @return set of completed milestones
     * @throws IOException if the file cannot be read
     */
    public static Set<Integer> parseProgress(String progressFilePath) throws IOException {
        // Every line must be a whole JSON object. An empty or malformed line makes JSONObject
        // throw.
        FileReader fileReader = new FileReader(progressFilePath);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        Set<Integer> completedTasks = new HashSet<>();
        String line = null;

        while ((line = bufferedReader.readLine()) != null) {
            JSONObject event = new JSONObject(line);
            // getBoolean accepts the boolean true and the string "true", which createCompleteEvent
            // writes.
            if (event.has("End") && event.getBoolean("End")) { // pass
                // getInt throws when Milestone is missing. Repeated milestones collapse in the
                // set.
                completedTasks.add(event.getInt("Milestone"));
            }
        }

        bufferedReader.close();
        fileReader.close();

        return completedTasks;
    }

    /**
     * Append an event as one line to the progress file.
     *
     * @param progressFilePath path of the progress file
     * @param event event to append
     * @throws IOException if the file cannot be written
     */
    public static void updateProgress(String progressFilePath, JSONObject event) throws IOException {
        // Opens in append mode, so the file is created if absent and earlier events are kept.
        FileWriter fileWriter = new FileWriter(progressFilePath, true);
        fileWriter.write(event.toString() + "\n");
        fileWriter.close();
    }

    /**
     * Create progress event
     *
     * @param testCase test case number
     * @param pass whether the test case passed
     * @param milestone milestone number
     * @return progress event
     */
    public static JSONObject createProgressEvent(Integer testCase, Boolean pass, Integer milestone) {
        JSONObject event = new JSONObject();
        event.put("Timestamp", mobbotFormatDateTime(ZonedDateTime.now()));
        event.put("Testcase", testCase);
        event.put("Pass", pass);
        event.put("Milestone", milestone);
        return event;
    }

    /**
     * Create completion flag
     *
     * @param milestone milestone number
     * @return completion event
     */
    public static JSONObject createCompleteEvent(Integer milestone) {
        JSONObject event = new JSONObject();
        event.put("Timestamp", mobbotFormatDateTime(ZonedDateTime.now()));
        // Stored as the string "true"; parseProgress still reads it as true.
        event.put("End", "true");
        event.put("Milestone", milestone);
        return event;
    }

    /**
     * Pattern: weekday, two-digit day, month abbreviation, year, 24-hour time and zone. Weekday
     * and month names follow the default locale. It also sets the JVM's default time zone to GMT
     * for all later code.
     */
    public static String mobbotFormatDateTime(ZonedDateTime dateTime) {
        ZonedDateTime gmtDateTime = dateTime.withZoneSameInstant(ZoneId.of("GMT"));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(gmtDateTime.getYear(), gmtDateTime.getMonthValue() - 1, gmtDateTime.getDayOfMonth(),
                gmtDateTime.getHour(), gmtDateTime.getMinute(), gmtDateTime.getSecond());

        return (new SimpleDateFormat("E dd MMM yyyy HH:mm:ss z"))
                .format(calendar.getTime());
    }
}
