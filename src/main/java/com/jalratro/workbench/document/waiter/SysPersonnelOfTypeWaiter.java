/*
 * Looks personnel up by code within one kind by delegating to a fresh SysOwnerPersonnelWaiter's
 * getByCode on the PRSNL_CODE column; its result and message are returned as they are.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.homeintf.SysPersonnelOfTypeHome;

public class SysPersonnelOfTypeWaiter implements SysPersonnelOfTypeHome {
    public boolean get(String personnelCode, String personnelType, VariantHolder<Object> records,
            VariantHolder<String> message) {
        return new SysOwnerPersonnelWaiter().getByCode("PRSNL_CODE", personnelCode, personnelType, records, message);
    }
}
