// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the settings of the one simulated receiver, read from system properties "welvavex.jssi.<key>" or else from the file stubs/gnss-receiver.properties (relative to the working directory).
package welvavex.jssi.simulated;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

final class ReceiverConfig {
    static final String FILE = "stubs/gnss-receiver.properties";
    private static final String SYSTEM_PREFIX = "welvavex.jssi.";

    private final Properties properties = new Properties();

    private ReceiverConfig() {
    }

    /** Reads the settings afresh, so edits to the file or the system properties show on the next read. */
    static ReceiverConfig load() {
        ReceiverConfig config = new ReceiverConfig();
        File file = new File(FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                config.properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(SYSTEM_PREFIX)) {
                config.properties.setProperty(name.substring(SYSTEM_PREFIX.length()), System.getProperty(name));
            }
        }
        return config;
    }

    String text(String key) {
        String value = properties.getProperty(key);
        return value == null || value.isBlank() ? null : value.trim();
    }

    Double number(String key) {
        String value = text(key);
        return value == null ? null : Double.valueOf(value);
    }

    /** The whitespace-separated numbers of a key, or null when it is not set. */
    double[] numbers(String key) {
        String value = text(key);
        if (value == null) {
            return null;
        }
        String[] parts = value.split("\\s+");
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i]);
        }
        return numbers;
    }

    Boolean flag(String key) {
        String value = text(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    /** A date written yyyy-MM-dd. */
    static Date date(String value) {
        try {
            return value == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a yyyy-MM-dd date in " + FILE + ": " + value, e);
        }
    }

    /** The keys "<prefix>.<name>" with their values, by name. */
    TreeMap<String, String> group(String prefix) {
        TreeMap<String, String> group = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix + ".") && text(name) != null) {
                group.put(name.substring(prefix.length() + 1), text(name));
            }
        }
        return group;
    }
}
