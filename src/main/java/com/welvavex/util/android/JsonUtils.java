package com.welvavex.util.android;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.EntityResolverModule;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON utility methods.
 */
public class JsonUtils {

	static {
		// Construct Jackson exception types eagerly during class initialization
		new JsonMappingException("test");
		new JsonMappingException.Reference("test");
	}
	
    /**
     * Builds a new mapper on each call. Dates are written as ISO strings, not epoch numbers;
     * unknown JSON properties are ignored; NaN and Infinity literals are accepted on read.
     */
    public static ObjectMapper createTmpObjectMapper() {
		ObjectMapper tmpObjectMapper = new ObjectMapper();
		tmpObjectMapper.registerModule(new EntityResolverModule("SimpleJson entity resolver", Version.unknownVersion()));
		tmpObjectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		tmpObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		tmpObjectMapper.configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature(), true);		

		// Null-valued fields are left out of the output. generateFormJsonNode copies the settings
		// above without this line so that nulls are kept; change the two together.
		tmpObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		return tmpObjectMapper;		
    }
    
	/**
	 * A plain Codehaus mapper with default settings and none of the options above. A new one is
	 * created on each call.
	 */
	public static org.codehaus.jackson.map.ObjectMapper createCodehausObjectMapper() {
		return new org.codehaus.jackson.map.ObjectMapper();		
    }
	
	/**
	 * Built once when the class loads and shared by every method here that reads or writes JSON.
	 */
	private static final ObjectMapper gObjectMapper = createTmpObjectMapper();
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String TELOG_JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String CITYWORKS_COMMENTS_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String CITYWORKS_JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String CITYWORKS_QA_JSON_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    private static final String CITYWORKS_COMMENTS_DATE_DISPLAY_FORMAT_STRING = "MM/dd/yyyy hh:mm:ss aa";
    private static final String JSON_DATE_FORMAT_READ = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * SimpleDateFormat is not thread-safe. Every method that uses these shared instances is
     * synchronized on the class. They format and parse in the JVM default time zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(JSON_DATE_FORMAT);
    private static final DateFormat CITYWORKS_DATE_FORMAT = new SimpleDateFormat(CITYWORKS_JSON_DATE_FORMAT);
    private static final DateFormat CITYWORKS_QA_DATE_FORMAT = new SimpleDateFormat(CITYWORKS_QA_JSON_DATE_FORMAT);
    private static final DateFormat CITYWORKS_COMMENTS_DATE_FORMAT = new SimpleDateFormat(CITYWORKS_COMMENTS_DATE_FORMAT_STRING);
    private static final DateFormat CITYWORKS_COMMENTS_DATE_DISPLAY_FORMAT = new SimpleDateFormat(CITYWORKS_COMMENTS_DATE_DISPLAY_FORMAT_STRING);
    /**
     * Order matters: parseDate returns the first pattern that succeeds. DateFormat.parse(String)
     * does not have to consume the whole text. If the zoneless Cityworks pattern came earlier, it
     * would accept the prefix of an ISO string and drop its offset.
     */
    private static final String[] dateFormats = new String[] {
            JSON_DATE_FORMAT,
            TELOG_JSON_DATE_FORMAT,
            CITYWORKS_JSON_DATE_FORMAT,
            CITYWORKS_QA_JSON_DATE_FORMAT
    };
    
    
    /**
     * Returns the shared ObjectMapper.
     * 
     * @return the shared object mapper
     */
    public static ObjectMapper getSharedObjectMapper() {
		// The same instance every time. Reconfiguring it changes behaviour for every caller.
		return gObjectMapper;
    }
    
    /**
     * Convert an input Json String into a Json Node
     * @param inputStr String to convert
     */
    public static JsonNode toJsonNode(String inputStr) {
        // Null or empty input gives null, not an exception.
        if (TextUtils.isEmpty(inputStr)) {
            return null;
        }
        
        ObjectMapper tmpObjectMapper = getSharedObjectMapper();
        try {
            return tmpObjectMapper.readTree(inputStr);
        } catch (IOException e) {
            LogUtils.e("IOException reading JSON tree from string", e);
            return null;
        }
    }
    
    /**
     * Convert an input Json String into a Json Node
     * @param inputStr String to convert
     */
    public static org.codehaus.jackson.JsonNode toCodehausJsonNode(String inputStr) {
        if (TextUtils.isEmpty(inputStr)) {
            return null;
        }
        
        org.codehaus.jackson.map.ObjectMapper tmpObjectMapper = createCodehausObjectMapper();
        try {
        	return tmpObjectMapper.readTree(inputStr);
        } catch (IOException e) {
            LogUtils.e("IOException reading JSON tree from string", e);
            return null;
        }
    }
    
    /**
     * Write an object as a JSON string.
     * 
     * @param object the object to serialize
     * @return the serialized string
     * @throws IOException if serialization fails
     */
    public static String generateJson(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        ObjectMapper mapper = getSharedObjectMapper();
        try {
            mapper.writeValue(writer, object);
            writer.flush();
            return writer.getBuffer().toString();
        } finally {
            writer.close();
        }
    }
    
    /**
     * Generate a JSON node for a given object.
     * 
     * @param obj the object to serialize
     */
    public static JsonNode generateJsonNode(Object obj) throws IOException {
        // Serializes to text and parses it back. The node therefore follows the shared mapper's
        // settings, such as omitted nulls and string dates.
        ObjectMapper objectMapper = getSharedObjectMapper();
        JsonFactory jsonFactory = new MappingJsonFactory(objectMapper);
        StringWriter out = new StringWriter();
        try (JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(out) ) {
            jsonGenerator.writeObject(obj);
        }
        String jsonStr = out.toString();
        return toJsonNode(jsonStr);
    }
    
    /**
     * Generate a JSON node for a given object using a separately configured mapper
     * that does not omit null values.
     * 
     * @param obj the object to serialize
     */
    public static JsonNode generateFormJsonNode(Object obj) throws IOException {
    	// A private mapper built on each call. It has the same settings as createTmpObjectMapper
    	// except that null fields stay in the output.
    	ObjectMapper tmpObjectMapper = new ObjectMapper();
		tmpObjectMapper.registerModule(new EntityResolverModule("SimpleJson entity resolver", Version.unknownVersion()));
		tmpObjectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		tmpObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		tmpObjectMapper.configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature(), true);		
    	
        JsonFactory jsonFactory = new MappingJsonFactory(tmpObjectMapper);
        StringWriter out = new StringWriter();
        try (JsonGenerator jsonGenerator = jsonFactory.createJsonGenerator(out)) {
            jsonGenerator.writeObject(obj);
        }
        String jsonStr = out.toString();
        return toJsonNode(jsonStr);
    }
    
    /**
     * Parse a JSON tree node into the specified type.
     * 
     * @param node the JSON node to parse
     * @param cls the type to parse into
     * @return the parsed object
     * @throws IOException
     *         If the JSON is invalid or can't be parsed.
     */
    public static <T> T parseSingleObject(JsonNode node, Class<T> cls) throws IOException {
        JsonParser parser = node.traverse();

        return parseSingleObject(parser, cls);
    }

    /**
     * Parse a JSON parser to a single object of the specified class.
     * 
     * @param parser the parser to read from
     * @param cls the class to parse into
     * @return the parsed object
     * @throws IOException
     *         If the JSON is invalid or can't be parsed.
     */
    public static <T> T parseSingleObject(JsonParser parser, Class<T> cls) throws IOException {
        ObjectMapper mapper = getSharedObjectMapper();
        return mapper.readValue(parser, cls);
    }
    
    /**
     * Parse a JSON node as an array of objects of the specified type.
     * 
     * @param node the JSON node to parse
     * @param componentCls the type of the array elements
     * @throws IOException
     *         If the JSON is invalid or can't be parsed.
     */
    public static <T> List<T> parseObjectArray(JsonNode node, Class<T> componentCls)
            throws IOException {
        JsonParser parser = node.traverse();

        return parseObjectArray(parser, componentCls);
    }

    /**
     * Parse a JSON parser as an array of objects of the specified type.
     * 
     * @param parser the parser to read from
     * @param componentCls the type of the array elements
     * @throws IOException
     *         If the JSON is invalid or can't be parsed.
     */
    public static <T> List<T> parseObjectArray(JsonParser parser, Class<T> componentCls)
            throws IOException {
        /*
         * This method can throw WebServiceExceptions.
         */

        ObjectMapper mapper = getSharedObjectMapper();
        List<T> result = new ArrayList<T>();
        
        // The first token must open an array. Anything else, including an empty input or an
        // object, is rejected as a permanent error.
        JsonToken token = parser.nextToken();
        if (token != JsonToken.START_ARRAY) {
	        throw new WebServiceException(WebServiceException.ErrorStatus.ERROR_PERMANENT,
	        		"Unexpected JSON token "+token+" at start of input");        	
        }

        // Reading stops at END_ARRAY or at the first element that is not an object. Later elements
        // are not read. An empty array gives an empty list.
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            T jsonObject = mapper.readValue(parser, componentCls);
            result.add(jsonObject);
        }
        
        return result;
    }
    
    public static <T> Map<String, List<T>> parseMapOfObjectArray(JsonParser parser, 
            Class<T> componentCls) throws IOException {
        ObjectMapper mapper = getSharedObjectMapper();
        Map<String, List<T>> results = new HashMap<String, List<T>>();
        // Reads the whole value as a tree. It is expected to be an object whose fields each hold
        // an array.
        JsonNode parent = mapper.readTree(parser);

        // A missing value or a JSON null gives an empty map, never null.
        if ((parent == null) || parent.isNull()) {
            return results;
        }
        
        for (Iterator<String> jsonFieldIt = parent.fieldNames(); jsonFieldIt.hasNext();) {
            String key = jsonFieldIt.next();
            // Fields with an empty name or a null value are skipped and do not appear in the map.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            JsonNode child = parent.get(key);
            
            if ((child == null) || child.isNull()) {
                continue;
            }
            
            List<T> theData = null;
            // A key whose value fails to parse is logged and skipped, so the other keys are still
            // returned.
            try {
                theData = parseObjectArray(child, componentCls);
            } catch (IOException e) {
                LogUtils.e("Cannot parse JSON for key '" + key + "' as class " + componentCls.getName()
                        + ": " + e.getMessage(), e);
                continue;
            }
            
            if (theData == null) {
                LogUtils.e("Cannot parse JSON for key '" + key + "' as class " + componentCls.getName());
                continue;
            }

            // If a key already has a list, the first list is kept.
            if (results.get(key) != null) {
                LogUtils.w("Ignoring duplicate JSON key '" + key + "' for class " + componentCls.getName());
                continue;
            }
            results.put(key, theData);
        }
        return results;
    }
    
    /**
     * Parses a date from a string.
     * 
     * @param dataStr the date string to parse
     * @return the parsed date, or null if the input is null
     * @throws ParseException
     *             if the date string can't be parsed
     */
    public synchronized static Date parseDate(String dataStr) throws ParseException {

        // A null date is ok, empty or non-null isn't
        if (dataStr == null) {
            return null;
        }

        String dateStr = dataStr;
        // Pattern letter Z expects a numeric offset. "2021-03-04T05:06:07.123Z" becomes
        // "2021-03-04T05:06:07.123+0000".
        if (dataStr.endsWith("Z")) {
            dateStr = dataStr.replace("Z", "+0000");
        } else {
        	// Trim colon in timezone offset if present
        	Matcher colMatcher = COLON_TIMEZONE_OFFSET.matcher(dateStr);
        	// "+05:30" becomes "+0530". This must run before the two-digit step, which needs a
        	// sign followed by exactly two final digits and so leaves "+0530" alone.
        	dateStr = colMatcher.replaceAll("$1$2$3");
        	
        	// Expand a 2-digit timezone offset (ie. -05) to four digits
        	Matcher twoDigitMatcher = TWO_DIGIT_TIMEZONE_OFFSET.matcher(dateStr);
        	// "-05" becomes "-0500".
        	dateStr = twoDigitMatcher.replaceAll("$1$200");
        }
        
        // Cache last exception result
        ParseException lastExc = null;
        
        // An empty string matches no pattern and ends in the last ParseException. Only null
        // returns null.
        for (String dateFormatStr: dateFormats) {
            try {
                lastExc = null;
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);

                return dateFormat.parse(dateStr);
            } catch (ParseException e) {
                // If the parsing failed, try with another core java date format
                lastExc = e;
            }
        }
        if (lastExc != null) {
            LogUtils.e("Date Parsing Exception " + lastExc.getMessage() + " for String " + dataStr);
            throw lastExc;
        }
        return null;
    }
    
    private static final Pattern COLON_TIMEZONE_OFFSET = Pattern.compile("([-+])([0-9][0-9]):?([0-9][0-9])$");
    private static final Pattern TWO_DIGIT_TIMEZONE_OFFSET = Pattern.compile("([-+])([0-9][0-9])$");    

    /**
     * Generate a JSON date string
     * @param date Date Object
     * @return a JSON Date String
     */
    public synchronized static String formatDate(Date date) {
        if (date == null) {
            return null;
        }

        // The offset is written without a colon, for example "2021-03-04T05:06:07.123-0500" in a
        // UTC-5 zone.
        return DATE_FORMAT.format(date);
    }
    
    /**
     * Get CityWorks Date format
     * @param date Date Object
     * @return a JSON Date String
     */
    public synchronized static String changeToCityworksFormat(Date date) {
        // Output has no offset. It is local time in the JVM default zone.
        return CITYWORKS_DATE_FORMAT.format(date);
    }
    
    /**
     * Convert from Cityworks Date format to ISO format
     * @param inputDateString Date String input
     * @return a converted JSON Date String
     */
    public synchronized static String convertFromCityworksDateFormat(String inputDateString) {
        String returnDateString = "";
        if (inputDateString != null) {
            try {    
                // The input is read as local time in the default zone. Null or unparseable input
                // gives "", never null.
                Date date = CITYWORKS_DATE_FORMAT.parse(inputDateString);
                returnDateString = DATE_FORMAT.format(date);
            } catch (ParseException e) {
                LogUtils.e("Error on parsing date for Cityworks - " + e.getMessage());
            }
        } else {
            LogUtils.e("Unexpected datestring null for cityworks date ");
        }
        return returnDateString;
    }
    
    /**
     * Convert to Cityworks Date format
     * @param inputDateString Date String input
     * @return a converted JSON Date String
     */
    public synchronized static String convertToCityworksDateFormat(String inputDateString) {
        String returnDateString = "";
        try {
            if (!TextUtils.isEmpty(inputDateString)) {
                // Any format parseDate accepts can be given. The result is in device local time,
                // and the original offset is not kept.
                Date date = parseDate(inputDateString);
                returnDateString = CITYWORKS_DATE_FORMAT.format(date);
            }
        } catch (ParseException e) {
            LogUtils.e("Error on parsing date for Cityworks - " + e.getMessage());
        }
        return returnDateString;
    }
    
    /**
     * Convert to Cityworks QA Date format
     * @param inputDateString Date String input
     * @return a converted QA JSON Date String
     */
    public synchronized static String convertToCityworksQAFormat(String inputDateString) {
        String returnDateString = "";
        try {
            if (!TextUtils.isEmpty(inputDateString)) {
                // Only the full ISO form with milliseconds and an offset is accepted. Other forms
                // log an error and give "".
                Date date = DATE_FORMAT.parse(inputDateString);
                returnDateString = CITYWORKS_QA_DATE_FORMAT.format(date);
            }
        } catch (ParseException e) {
            LogUtils.e("Error on parsing date for Cityworks QA - " + e.getMessage());
        }
        return returnDateString;
    }
    
    /**
     * Convert from Cityworks Comments Date format to its display format
     * @param inputDateString Date String input
     * @return a converted display Date String
     */
    public synchronized static String convertFromCityworksGenericCommentsDateFormat(String inputDateString) {
        String returnDateString = "";
        try {
            if (!TextUtils.isEmpty(inputDateString)) {
                String timeStr = inputDateString;
                // Only a trailing "Z" is rewritten. A colon offset such as "+05:30" is not
                // normalized here and fails to parse.
                if (inputDateString.endsWith("Z")) {
                    timeStr = inputDateString.replace("Z", "+0000");
                }
                Date date = CITYWORKS_COMMENTS_DATE_FORMAT.parse(timeStr);
                returnDateString = CITYWORKS_COMMENTS_DATE_DISPLAY_FORMAT.format(date);
            }
        } catch (ParseException e) {
            LogUtils.e("Error on parsing date for Cityworks Comments - " + e.getMessage());
        }
        return returnDateString;
    }    
    
    /**
     * Convert To ISO format from Cityworks QA Date format
     * @param inputDateString Date String input
     * @return a converted ISO Date String
     */
    public synchronized static String convertCityworksQAFormatToISOFormat(String inputDateString) {
        String returnDateString = "";
        try {
            if (!TextUtils.isEmpty(inputDateString)) {
                // "03/04/2021 05:06:07" is read in the default zone. In UTC-5 it becomes
                // "2021-03-04T05:06:07.000-0500".
                Date date = CITYWORKS_QA_DATE_FORMAT.parse(inputDateString);
                returnDateString = DATE_FORMAT.format(date);
            }
        } catch (ParseException e) {
            LogUtils.e("Error on parsing date for Cityworks to ISO - " + e.getMessage());
        }
        return returnDateString;
    }
    
}
