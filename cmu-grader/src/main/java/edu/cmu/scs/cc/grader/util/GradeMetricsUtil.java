package edu.cmu.scs.cc.grader.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import edu.cmu.scs.cc.grader.model.GradeMetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Utility class to deal with GradeMetrics file and the schema file
 *
 */
public class GradeMetricsUtil {
    /**
     * The schema is loaded from the classpath, not from the file system, so it must be packaged
     * under this path.
     */
    private static final String SCHEMA_FILE_NAME = "grading-metrics-schema.json";
    private static final String SCHEMA_PATH = "/grader-metrics/" + SCHEMA_FILE_NAME;
    static class ValidationFailureException extends Exception{}

    //Lazily initialized static singletons of the JSON and YAML mappers
    private static ObjectMapper mapper = null;
    private static ObjectMapper mapperYaml = null;

    /**
     * Parse Grade Metrics file in Json/Yaml format. Json format is also compatible with Yaml parsing
     * @param instanceFilePath instance file in Json/Yaml format
     * @return parsed instance
     */
    public static GradeMetrics parseGradeMetrics(String instanceFilePath) throws IOException, ValidationFailureException {

        // The YAML mapper is used because it also reads JSON, so one parse path serves both
        // formats.
        ObjectMapper mapper = getMapper(true);

        GradeMetrics metrics;
        try(InputStream instanceStream = new FileInputStream(instanceFilePath);
            InputStream schemaStream = GradeMetricsUtil.class.getResourceAsStream(SCHEMA_PATH)) {

            // The file is read into a string once because it is needed twice, for schema
            // validation and then for mapping; a stream could be read only once.
            String instanceContent = IOUtils.toString(instanceStream, "UTF-8");
            // Validation runs before mapping, so an instance that breaks the schema never reaches
            // readValue and surfaces as ValidationFailureException.
            boolean result = validateInstance(schemaStream, instanceContent, true);
            if (result) {
                metrics = mapper.readValue(instanceContent, GradeMetrics.class);
            } else {
                throw new ValidationFailureException();
            }
        }

        return metrics;
    }


    /**
     * Validate an schema input stream against an instance
     * @return true if no validation failures found against the instance
     */
    static boolean validateInstance(InputStream schemaInputStream,
                                           String instanceContent, boolean supportYAML) throws IOException {
        return validateInstance(schemaInputStream, instanceContent, null, supportYAML);
    }
        /**
         * Validate an schema input stream against an instance storing the validation message
         * @param validateMsg a set of validation messages where invalid items would be added to, may be null.
         * @return true if no validation failures found against the instance
         */
    static boolean validateInstance(InputStream schemaInputStream,
                             String instanceContent, Set<ValidationMessage> validateMsg, boolean supportYAML) throws IOException {
        ObjectMapper mapper = getMapper(supportYAML);
        // The factory is given the same mapper so the schema stream is parsed with the same JSON
        // or YAML reader as the instance.
        JsonSchemaFactory factory =
            JsonSchemaFactory.builder(
                JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7))
                .objectMapper(mapper).build();
        JsonSchema schema = factory.getSchema(schemaInputStream);
        JsonNode jsonNode = mapper.readTree(instanceContent);
        Set<ValidationMessage> localValidateMsg = schema.validate(jsonNode);
        // Messages are copied into the caller's set before the check; passing null means the
        // caller only wants the boolean.
        if (validateMsg!=null) validateMsg.addAll(localValidateMsg);
        return validationMsgCheck(localValidateMsg);
    }

    /**
     * Checks if the schema file is a valid schema Json
     * @return resturns true if it is a valid schema Json
     */
    static boolean validateSchemaAgainstV7(InputStream schemaInputStream){
        ObjectMapper mapper = getMapper(false);
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
        // The schema file itself is checked against the draft-07 meta-schema, loaded by its URI.
        String schemaUri = "https://json-schema.org/draft-07/schema";
        boolean result = false;
        try{
            URI theURI = new URI(schemaUri);
            JsonSchema schema = factory.getSchema(theURI);
            JsonNode jsonNode = mapper.readTree(schemaInputStream);
            Set<ValidationMessage> validateMsg = schema.validate(jsonNode);
            result = validationMsgCheck(validateMsg);
        }catch(IOException | URISyntaxException e){
            // An I/O or URI failure is only printed, and the method then returns false.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prints out the message if a json file fails to comply with the schema
     * @return true if there are no validation messages
     */
    private static boolean validationMsgCheck(Set<ValidationMessage> validateMsg){
        // Every message is printed to standard output; the result is true only when the set is
        // empty.
        boolean flag = false;
        if (validateMsg.isEmpty()) {
            System.out.println("Valid Instance");
            flag = true;
        }else{
            for (ValidationMessage validationMessage : validateMsg) {
                System.out.println(validationMessage.getMessage());
            }
        }
        return flag;
    }

    /**
     * Two separate instances are cached, one per format; each call returns the instance created on
     * the first call for that format.
     */
    public static ObjectMapper getMapper(boolean supportYAML){
        if (supportYAML) {
            if (mapperYaml == null) {
                mapperYaml = new ObjectMapper(new YAMLFactory());
            }
            return mapperYaml;
        }else{
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
            return mapper;
        }
    }
}
