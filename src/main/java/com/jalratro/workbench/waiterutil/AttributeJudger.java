/*
 * Decides feature access from the session owner's licence: isEnabled reads the "attributes"
 * property again on every call, and checkEnabled turns a false answer into an IllogicException
 * worded by the dictionary sentence MSG_ATTRIBUTE_NOT_ENABLED, with the attribute filled in.
 */
package com.jalratro.workbench.waiterutil;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;

import java.text.MessageFormat;

/**
 * Licensed feature attributes (e.g. "FINANCE.GENERAL-LEDGER", "RETAIL.SETTLE"). The licence may list the
 * licensed ones in its property "attributes" (separated by ',' or ';'); then only those are enabled.
 * Like the licence's limits (an absent limit is no limit), a licence without that list restricts none.
 */
public final class AttributeJudger {
    private AttributeJudger() {
    }

    public static boolean isEnabled(String attribute) {
        String list = WaiterFactory.getSession().getOwner().getLicense().getProperty("attributes");
        // A list of only blanks counts as no list and enables everything.
        if (list == null || list.trim().length() == 0) {
            return true;
        }
        // Items are trimmed and compared ignoring case, so "FINANCE.GENERAL-LEDGER ;
        // retail.settle" enables "RETAIL.SETTLE"; a null attribute matches no item here.
        for (String item : list.split("[,;]")) {
            if (item.trim().equalsIgnoreCase(attribute)) {
                return true;
            }
        }
        return false;
    }

    /** Throws when the attribute is not enabled. */
    public static void checkEnabled(String attribute) throws IllogicException {
        if (!isEnabled(attribute)) {
            throw new IllogicException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_ATTRIBUTE_NOT_ENABLED"), attribute));
        }
    }
}
