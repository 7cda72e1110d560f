/*
 * Answers server-side clock and licence questions: now() is the current instant, date() is the
 * start of the current day, and isAttributeEnabled hands over to AttributeJudger.
 */
package com.jalratro.workbench.waiter;

import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.util.Calendar;
import java.util.Date;

public class SysInformationWaiter implements SysInformationHome {
    public Date now() {
        return new Date();
    }

    public Date date() {
        // The fields are cleared on a calendar in the JVM's default time zone, so the result is
        // local midnight of the current day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public boolean isAttributeEnabled(String attribute) {
        return AttributeJudger.isEnabled(attribute);
    }
}
