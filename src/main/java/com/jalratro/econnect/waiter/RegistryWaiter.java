/*
 * Logs a user in through the SysUserHome waiter and, on success, registers every value the login
 * returned, plus DOMAIN_ID when a domain is given, as a topic of the session context, handing the
 * same map back in receipt. Failures come back as false with the message in the holder instead of
 * an exception.
 */
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserHome;

import java.util.HashMap;
import java.util.Map;

public class RegistryWaiter implements RegistryHome {
    @SuppressWarnings("unchecked")
    public boolean bindUser(HashMap<String, Object> params, VariantHolder<Object> receipt, VariantHolder<String> message) {
        try {
            VariantHolder<Object> login = new VariantHolder<Object>();
            if (!WaiterFactory.getWaiter(SysUserHome.class).login((String) params.get("user"),
                (String) params.get("password"), login, message)) {
                return false;
            }
            // Copying the login map keeps the DOMAIN_ID added below out of the map the login
            // returned.
            HashMap<String, Object> topics = new HashMap<String, Object>((Map<String, Object>) login.value);
            if (params.get("domain") != null) {
                // A given domain overrides any DOMAIN_ID the login returned.
                topics.put("DOMAIN_ID", params.get("domain"));
            }
            Context context = WaiterFactory.getSession().getContext();
            for (Map.Entry<String, Object> topic : topics.entrySet()) {
                context.registerTopic(topic.getKey(), topic.getValue());
            }
            receipt.value = topics;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
