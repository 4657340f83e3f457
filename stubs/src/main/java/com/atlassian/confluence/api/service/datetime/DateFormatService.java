// Stand-in for the Confluence Java API: dates formatted for the current user.
package com.atlassian.confluence.api.service.datetime;

import java.time.LocalDate;

public interface DateFormatService {
    String getFormattedDateByUserLocale(LocalDate date);
}
