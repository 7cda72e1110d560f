/*
 * Calls the shop retail report's rank once in a server session as SA at the HQ owner, with mode 2
 * and criteria ranking on TTL_VAL, and checks the result with DocFixture.ok. It then asks for a
 * rollback before returning, so nothing the call writes stays in the database.
 */
package com.jalratro.crosslink.retail.achievement.waiter;

import com.jalratro.crosslink.retail.achievement.homeintf.ShopRetailReportHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The shop ranking over the lower units (mode bit 2) by the day's value. Rolled back.
 */
public class ShopRetailReportWaiterTest {

    @Test
    public void rankWithLowerUnits() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            ShopRetailReportHome report = WaiterFactory.getWaiter(ShopRetailReportHome.class);
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("ROWS", new BigDecimal(10));
            criteria.put("RANGES", "D");
            criteria.put("RANK_SCP", "C");
            criteria.put("RANK_FLD", "TTL_VAL");
            VariantHolder<String> m = new VariantHolder<String>();
            // Mode 2 is the lower-units bit named in the class comment. The second map is empty
            // and the result holder starts empty. m collects the call's messages for
            // DocFixture.ok.
            DocFixture.ok(m, report.rank(2, criteria, new HashMap<String, Object>(), new VariantHolder<Object>(), m));
            // The session was opened in COMMIT mode, so this rollback request is what leaves the
            // data untouched.
            TxUnit.setRollback();
            return null;
        });
    }
}
