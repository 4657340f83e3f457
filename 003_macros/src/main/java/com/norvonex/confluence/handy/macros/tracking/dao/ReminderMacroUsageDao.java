/*
 * Persists reminder macro usage: a running count and the time it was last sent.
 */
package com.norvonex.confluence.handy.macros.tracking.dao;

public interface ReminderMacroUsageDao {

    int getRemindersNumber();

    long getRemindersNumberLastSendDate();

    void addRemindersNumber(int newRemindersNumber);

    void updateRemindersLastSendDate(long newLastSendDate);


}
