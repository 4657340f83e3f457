package com.norvonex.confluence.quiz.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static helpers that write CSV files.
 */
public class CSVHelper {
    private static final Logger log = LoggerFactory.getLogger(CSVHelper.class);

    /**
     * Writes the header line and the rows to a new temporary file, which the caller deletes.
     * Returns null when the file cannot be written.
     */
    public static File createCSV(String namePrefix, String[] headers, List<List<String>> rows) {
        try {
            File file = File.createTempFile(namePrefix, ".csv");
            // The writer is closed before the file is returned, so every line is on disk by then.
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                writer.write(line(Arrays.asList(headers)));
                for (List<String> row : rows) {
                    writer.write(line(row));
                }
            }
            return file;
        } catch (IOException e) {
            log.error("Failed to create CSV", e);
            return null;
        }
    }

    private static String line(List<String> values) {
        // Fields are joined by commas and every line ends with CR LF, the header line included.
        return values.stream().map(CSVHelper::quote).collect(Collectors.joining(",")) + "\r\n";
    }

    /**
     * Values with a comma, quote or line break are quoted, and their quotes doubled.
     */
    private static String quote(String value) {
        // A null value becomes an empty field.
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // For example, a"b,c becomes "a""b,c".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
