/*
 * Looks up units by code and type by handing the call to a new SysOwnerUnitWaiter's getByCode on
 * UNIT_CODE; its result and message pass straight through.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.homeintf.SysUnitOfTypeHome;

public class SysUnitOfTypeWaiter implements SysUnitOfTypeHome {
    public boolean get(String unitCode, String unitType, VariantHolder<Object> records, VariantHolder<String> message) {
        return new SysOwnerUnitWaiter().getByCode("UNIT_CODE", unitCode, unitType, records, message);
    }
}
