/*
 * Static helpers that read a whole file as UTF-8 and parse it with Gson, returning the result as a
 * generic element, an object or an array.
 */
package edu.cmu.scs.cc.grader.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class JsonUtils {

  private JsonUtils() {}

  /**
   * Gson's getAsJsonObject throws IllegalStateException when the file's top-level value is not an
   * object; getJsonArrayFromFile does the same for arrays.
   */
  public static JsonObject getJsonObjectFromFile(String fileName)
      throws IOException, JsonSyntaxException, IllegalStateException {
    return getJsonElementFromFile(fileName).getAsJsonObject();
  }

  public static JsonArray getJsonArrayFromFile(String fileName)
      throws IOException, JsonSyntaxException, IllegalStateException {
    return getJsonElementFromFile(fileName).getAsJsonArray();
  }

  public static JsonElement getJsonElementFromFile(String fileName)
      throws IOException, JsonSyntaxException {
    try (InputStream is =
        new FileInputStream(fileName)) {
      return new JsonParser().parse(IOUtils.toString(is, "UTF-8"));
    }
  }

}
