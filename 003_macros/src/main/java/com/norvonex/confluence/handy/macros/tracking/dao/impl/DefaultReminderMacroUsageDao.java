/*
 * Keeps the reminder count and its last send time in Bandana under two fixed keys in one context.
 * Reading a missing count stores 0 and stamps the send time with the current time, and a missing
 * send time is likewise set to now. Updating the send time zeroes the count.
 */
package com.norvonex.confluence.handy.macros.tracking.dao.impl;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.norvonex.confluence.handy.macros.tracking.dao.ReminderMacroUsageDao;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class DefaultReminderMacroUsageDao implements ReminderMacroUsageDao {

    public static final String REMINDERS_NUMBER_STORE_KEY = "com.norvonex.confluence.handy.macros.reminders.number";

    public static final String REMINDERS_LAST_SEND_DATE_STORE_KEY = "com.norvonex.confluence.handy.macros.reminders.last.date";
    private final BandanaManager bandanaManager;
    private final BandanaContext bandanaContext;


    public DefaultReminderMacroUsageDao(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        // Created once and used for every read and write, so both keys always live in the same
        // context.
        this.bandanaContext = new ConfluenceBandanaContext();
    }


    @Override
    public int getRemindersNumber() {
        Integer remindersNumber = (Integer) bandanaManager.getValue(bandanaContext, REMINDERS_NUMBER_STORE_KEY);

        // The first read seeds the count and starts the period at the current time, so a later
        // getRemindersNumberLastSendDate returns that moment.
        if (Objects.isNull(remindersNumber)) {
            bandanaManager.setValue(bandanaContext, REMINDERS_NUMBER_STORE_KEY, 0);
            setCurrentTimeAsLastSendDate();
            return 0;
        }
        return remindersNumber;
    }

    @Override
    public long getRemindersNumberLastSendDate() {
        Long remindersLastSendDate = (Long) bandanaManager.getValue(bandanaContext, REMINDERS_LAST_SEND_DATE_STORE_KEY);
        if (Objects.isNull(remindersLastSendDate)) {
            return setCurrentTimeAsLastSendDate();
        } else {
            return remindersLastSendDate;
        }
    }

    @Override
    public void addRemindersNumber(int remindersNumber) {
        // Read then write: a stored 3 plus 2 stores 5; a missing value is first seeded to 0 and
        // the period start is stamped.
        int currentRemindersNumber = getRemindersNumber();
        int newRemindersNumberValue = currentRemindersNumber + remindersNumber;
        bandanaManager.setValue(bandanaContext, REMINDERS_NUMBER_STORE_KEY, newRemindersNumberValue);
    }

    @Override
    public void updateRemindersLastSendDate(long newSendDate) {
        // The date is written before the count is zeroed, so the count always belongs to the
        // period starting at newSendDate.
        bandanaManager.setValue(bandanaContext, REMINDERS_LAST_SEND_DATE_STORE_KEY, newSendDate);
        //reset reminders number
        bandanaManager.setValue(bandanaContext, REMINDERS_NUMBER_STORE_KEY, 0);
    }

    /**
     * Returns the same millis it stores, so callers report exactly the persisted value.
     */
    private long setCurrentTimeAsLastSendDate() {
        long currentTimeMillis = System.currentTimeMillis();
        bandanaManager.setValue(bandanaContext, REMINDERS_LAST_SEND_DATE_STORE_KEY, currentTimeMillis);
        return currentTimeMillis;
    }
}
