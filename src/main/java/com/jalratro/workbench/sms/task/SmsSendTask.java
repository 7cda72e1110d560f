/*
 * Runs SmsQueue.send on the task's server session with the task's parameters and logs the outcome.
 */
package com.jalratro.workbench.sms.task;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;
import com.jalratro.workbench.sms.intf.SmsQueue;

/**
 * Sends the queued SMS (SYS_SMS, SENT 'F') through the SmsGateway driver of its parameters: "class"
 * names the driver, the other parameters are the driver's settings.
 */
public class SmsSendTask extends Task {
    @Override
    public void run() {
        VariantHolder<Object> sent = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        boolean done = new RMIProxy(getSession()).newStub(SmsQueue.class).send(getParameters(), sent, message);
        // Logs only when something happened. A clean run that sent 0 stays silent; 3 sent logs
        // "SMS sent: 3"; a stop after 2 logs "SMS sent: 2; stopped: ..." flagged as an error.
        if (!done || !Integer.valueOf(0).equals(sent.value)) {
            getOwner().log("SMS sent: " + sent.value + (done ? "" : "; stopped: " + message.value), !done);
        }
    }
}
