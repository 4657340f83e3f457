/*
 * Turns a byte stream of delimited text into an iterator of rows, each row a String array. The
 * character encoding is guessed from the stream's bytes, and the parser settings detect delimiter
 * and quoting. Callers therefore pass raw input without format hints.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CSVParser {

    private CsvParserSettings settings;

    public CSVParser() {
        settings = new CsvParserSettings();
        // Delimiter, quote and line separator are inferred from the input; a column longer than
        // 10000 characters raises a parsing error.
        settings.detectFormatAutomatically();
        settings.setMaxCharsPerColumn(10000);
    }

    public ResultIterator<String[], ParsingContext> parse(InputStream stream) {
        CsvParser parser = new CsvParser(settings);
        if (stream != null) {
            // Buffering gives the detector a stream it can mark and reset, so the bytes it samples
            // remain for the parser.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
            CharsetDetector detector = new CharsetDetector();
            // UTF-8 stays the charset when detection finds no match or reading the sample fails.
            Charset charset = StandardCharsets.UTF_8;
            try {
                detector.setText(bufferedInputStream);
                CharsetMatch match = detector.detect();
                if (match != null) {
                    String name = match.getName();
                    charset = Charset.forName(name);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return parser.iterate(bufferedInputStream, charset).iterator();
        }
        // A null stream yields null rather than an empty iterator.
        return null;
    }
}
