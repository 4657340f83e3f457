package com.norvonex.confluence.plugin.tablefilter.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLNormalizer {

    private static final Logger log = LoggerFactory.getLogger(HTMLNormalizer.class);

    /**
     * Reluctant and DOTALL, so each match spans newlines but stops at the first closing tag.
     */
    private static final Pattern table = Pattern.compile("<table[^>]*>.*?</table>", Pattern.DOTALL);
    private static final Pattern tableDetail = Pattern.compile("(<table[^>]*>.*?)(<tbody>.*?</tbody>)(.*?)(<thead>.*?</thead>)(.*?</table>)", Pattern.DOTALL);

    // moves a <thead> that follows the <tbody> in front of it
    public static String normalizeTable(String sourceTable) {
        // The matcher keeps scanning the original input while the rewrites go into sourceTable.
        Matcher tableMatcher = table.matcher(sourceTable);
        while (tableMatcher.find()) {
        	String tableString = tableMatcher.group(0);
            Matcher detailMatcher = tableDetail.matcher(tableString);
            // Only tables whose tbody comes before their thead match. All other tables are left as
            // they are.
            if (detailMatcher.find()) {
            	String tableStart = detailMatcher.group(1);
            	String body = detailMatcher.group(2);
            	String trash = detailMatcher.group(3)==null?"":detailMatcher.group(3);
            	String head = detailMatcher.group(4);
            	String tableEnd = detailMatcher.group(5);
            
            // "<table><tbody>B</tbody>x<thead>H</thead></table>" becomes
            // "<table><thead>H</thead>x<tbody>B</tbody></table>". replace rewrites every identical
            // copy at once.
            sourceTable = sourceTable.replace(tableString, tableStart + head + trash + body + tableEnd);
               
                log.debug("Table normalized successful");
            }
        }

        return sourceTable;
    }

}
