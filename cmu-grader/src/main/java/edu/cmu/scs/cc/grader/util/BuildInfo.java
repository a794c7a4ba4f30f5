/*
 * Reads the build.properties resource from the classpath and turns its version and timestamp into
 * two "key=value" strings, which main prints one per line.
 */
package edu.cmu.scs.cc.grader.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class BuildInfo {

  private static final String BUILD_PROPERTIES = "/build.properties";

  public static List<String> getBuildInfo()
      throws IOException {
    LinkedList<String> buildInfoList = new LinkedList<>();
    try (InputStream is = BuildInfo.class
        .getResourceAsStream(BUILD_PROPERTIES)) {
      Properties prop = new Properties();
      prop.load(is);
      // getProperty returns null for a missing key, and String.format prints that as the text
      // "null", so both lines are still produced.
      buildInfoList.add(String.format(
          "build.version=%s", prop.getProperty("build.version")
      ));
      buildInfoList.add(String.format(
          "build.timestamp=%s", prop.getProperty("build.timestamp")
      ));
    }
    return buildInfoList;
  }

  public static void main(String[] args) throws IOException {
    for (String string : getBuildInfo()) {
      System.out.println(string);
    }
  }

}
