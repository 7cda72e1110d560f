/*
 * Server-side home for Sms that adds nothing; SmsWaiter implements it.
 */
package com.jalratro.workbench.sms.homeintf;

import com.jalratro.workbench.sms.intf.Sms;

public interface SmsHome extends Sms {
}
