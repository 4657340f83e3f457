/*
 * Computes a reminder's upcoming dates in epoch milliseconds. getNextDate moves a reminder's next
 * date past a given moment according to its type and amount. It changes the reminder's nextDate,
 * paused and leftDays fields in place, and returns -1 once the reminder has ended.
 * getDatesForPreview calls getNextDate repeatedly to build a short ordered list for display.
 */
package com.norvonex.confluence.handy.macros.macro.reminder;

import com.norvonex.confluence.handy.macros.macro.reminder.dto.ReminderMacroParams;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReminderPreviewHelper {
    public static final Integer RUN_ONCE_TYPE = 0;
    public static final Integer DAILY_TYPE = 1;
    public static final Integer WORKDAY_TYPE = 2;
    public static final Integer WEEKLY_TYPE = 3;
    public static final Integer MONTHLY_TYPE = 4;
    public static final Integer YEARLY_TYPE = 5;

    public static long getNextDate(final ReminderMacroParams reminder, long currentDate) {
        // A reminder that is past its last date, or already paused, is marked paused and reports
        // -1 without advancing.
        if ((reminder.getLastDate() != null && reminder.getLastDate() < currentDate) || reminder.isPaused()) {
            reminder.setPaused(true);
            return -1L;
        }

        final int amount = reminder.getAmount();
        // An amount below 1 would add nothing each step, so the while loops below would never pass
        // currentDate; such reminders are paused instead.
        if (amount < 1) {
            reminder.setPaused(true);
            return -1L;
        }

        // Run-once returns currentDate unchanged and pauses. In a preview, that repeated value is
        // dropped by the set, and the next call returns -1.
        if (RUN_ONCE_TYPE.equals(reminder.getType())) {
            reminder.setPaused(true);
            return currentDate;

        } else if (WEEKLY_TYPE.equals(reminder.getType())) {
            // weeks

            while (reminder.getNextDate() <= currentDate) {
                // This adds fixed 24-hour days, so amount 2 moves the date 14 days per step until
                // it is strictly after currentDate.
                reminder.setNextDate(reminder.getNextDate() + TimeUnit.DAYS.toMillis(7L * amount));
            }

        } else if (MONTHLY_TYPE.equals(reminder.getType())) {
            //months
            final Calendar calendar = new GregorianCalendar();
            // A null day of week keeps the same day of the month. Otherwise the reminder lands on
            // a given weekday occurrence within the month.
            final Integer dayOfWeek = reminder.getDayOfWeek();

            while (reminder.getNextDate() <= currentDate) {
                // Each outer pass moves the date forward by amount months.
                for (int i = 0; i < amount; i++) {
                    calendar.setTime(new Date(reminder.getNextDate()));

                    if (dayOfWeek == null) {
                        final int currentMonth = calendar.get(Calendar.MONTH);
                        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                        // leftDays holds days cut off by an earlier clamp and is added back once.
                        // For example, starting on a 31st before a 28-day February, step one
                        // clamps to the 28th and stores 3. Step two adds 28+3=31 days, which
                        // returns the date to the 31st.
                        if (reminder.getLeftDays() != null) {
                            daysInMonth += reminder.getLeftDays();
                            reminder.setLeftDays(0);
                        }

                        calendar.add(Calendar.DAY_OF_YEAR, daysInMonth);

                        final int nextMonth = calendar.get(Calendar.MONTH);
                        // A month change of more than one (allowing for the December to January
                        // wrap) means the day overflowed a shorter month. The overflow is then
                        // stored and subtracted, so the date lands on that month's last day.
                        if ((currentMonth < nextMonth && nextMonth - currentMonth > 1)
                                || (currentMonth > nextMonth && currentMonth - nextMonth < 11)) {
                            reminder.setLeftDays(calendar.get(Calendar.DAY_OF_MONTH));
                            daysInMonth -= calendar.get(Calendar.DAY_OF_MONTH);
                        }

                        // The step is applied as a count of 24-hour days to the stored millis, not
                        // as the calendar's own result.
                        reminder.setNextDate(reminder.getNextDate() + TimeUnit.DAYS.toMillis(daysInMonth));
                    } else {
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                        // Calendar treats DAY_OF_WEEK_IN_MONTH -1 as the last such weekday, so any
                        // day number above 4 means the last occurrence in the month.
                        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, reminder.getDayNumber() > 4 ? -1 : reminder.getDayNumber());
                        reminder.setNextDate(calendar.getTimeInMillis());
                    }
                }
            }
        } else if (DAILY_TYPE.equals(reminder.getType())) {
            // days
            while (reminder.getNextDate() <= currentDate) {
                // Each step adds amount times 24 hours.
                reminder.setNextDate(reminder.getNextDate() + TimeUnit.DAYS.toMillis(amount));
            }

        } else if (WORKDAY_TYPE.equals(reminder.getType())) {
            // workdays

            final Calendar calendar = new GregorianCalendar();
            while (reminder.getNextDate() <= currentDate) {
                for (int i = 0; i < amount; i++) {
                    calendar.setTime(new Date(reminder.getNextDate()));

                    final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    int days = 1;
                    // From Friday, the date moves 3 days and from Saturday 2 days, both reaching
                    // Monday; every other day moves 1. For example, amount 2 from a Thursday gives
                    // Friday and then Monday.
                    if (dayOfWeek == Calendar.FRIDAY) {
                        days = 3;
                    } else if (dayOfWeek == Calendar.SATURDAY) {
                        days = 2;
                    }

                    reminder.setNextDate(reminder.getNextDate() + TimeUnit.DAYS.toMillis(days));
                }
            }

        } else if (YEARLY_TYPE.equals(reminder.getType())) {
            final GregorianCalendar calendar = new GregorianCalendar();
            while (reminder.getNextDate() <= currentDate) {
                for (int i = 0; i < amount; i++) {
                    calendar.setTime(new Date(reminder.getNextDate()));

                    int daysInYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
                    final int currentMonth = calendar.get(Calendar.MONTH);
                    // After February, the next February lies in the following year, so its leap
                    // status decides whether the step is 366 or 365 days.
                    if (currentMonth > Calendar.FEBRUARY) {
                        daysInYear = calendar.isLeapYear(calendar.get(Calendar.YEAR) + 1) ? 366 : 365;
                    }
                    if (reminder.getLeftDays() != null) {
                        daysInYear += reminder.getLeftDays();
                        reminder.setLeftDays(0);
                    }

                    calendar.add(Calendar.DAY_OF_YEAR, daysInYear);
                    final int nextMonth = calendar.get(Calendar.MONTH);
                    // A month change means a 29 February start rolled into March. The date is
                    // pulled back to 28 February, and 1 is carried so that a later leap year
                    // restores the 29th.
                    if (nextMonth != currentMonth) {
                        reminder.setLeftDays(1);
                        daysInYear--;
                    }

                    reminder.setNextDate(reminder.getNextDate() + TimeUnit.DAYS.toMillis(daysInYear));
                }
            }
        }

        // Advancing past the last date ends the reminder: it is paused and reports -1.
        if (reminder.getLastDate() != null && reminder.getLastDate() < reminder.getNextDate()) {
            reminder.setPaused(true);
            return -1L;
        }

        // The returned value is also stored on the reminder, so the next call continues from it.
        return reminder.getNextDate();
    }

    public static Set<Long> getDatesForPreview(final ReminderMacroParams reminder) {
        final Set<Long> dates = new LinkedHashSet<>();

        // When the stored next date is already past, the current time is the first entry.
        long nextDate = Math.max(System.currentTimeMillis(), reminder.getNextDate());

        // A reminder that has ended or is paused gives an empty set.
        if ((reminder.getLastDate() != null && reminder.getLastDate() < nextDate) || reminder.isPaused()) {
            return dates;
        }
        dates.add(nextDate);

        // At most 16 dates follow the first, 17 in all. Each call starts from the previous date,
        // and the LinkedHashSet keeps their order while dropping a repeated value.
        for (int i = 0; i < 16; i++) {
            nextDate = getNextDate(reminder, nextDate);
            if (nextDate > 0) {
                dates.add(nextDate);
            } else {
                break;
            }
        }
        return dates;
    }

}
