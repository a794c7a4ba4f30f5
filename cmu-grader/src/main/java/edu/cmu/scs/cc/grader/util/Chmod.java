package edu.cmu.scs.cc.grader.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Sets the permissions of the submission files.
 */
public class Chmod {

  private Chmod() {}

  /**
   * Makes every file under the folder executable, so that scripts such as runner.sh can run.
   *
   * @param folder the folder
   * @throws IOException if the folder can't be read
   */
  public static void setFilePermission(String folder) throws IOException {
    // Walks every depth. Only regular files change, and only for the owner. A false return from
    // setExecutable is ignored.
    try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
      paths.filter(Files::isRegularFile).forEach(path -> path.toFile().setExecutable(true));
    }
  }
}
