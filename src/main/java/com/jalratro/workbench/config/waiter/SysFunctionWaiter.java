/*
 * Reads one SYS_FUNC row by its id into the caller's record set.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysFunctionHome;
import com.jalratro.workbench.waiterutil.Sql;

public class SysFunctionWaiter implements SysFunctionHome {
    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // An id with no row counts as a failure: the method returns false with the
            // unknown-function message rather than an empty success.
            if (Sql.load(Sql.target(object), "SELECT * FROM SYS_FUNC WHERE FUNC_ID = :FUNC_ID", "FUNC_ID", key)
                    .recordCount() == 0) {
                message.value = Sql.unknown("SYS_FUNC", key);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
