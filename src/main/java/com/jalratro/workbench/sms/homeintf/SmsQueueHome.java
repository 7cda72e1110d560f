/*
 * Server-side home for SmsQueue that adds nothing; SmsQueueWaiter implements it.
 */
package com.jalratro.workbench.sms.homeintf;

import com.jalratro.workbench.sms.intf.SmsQueue;

public interface SmsQueueHome extends SmsQueue {
}
