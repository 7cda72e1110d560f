/*
 * Calls BOMWaiter's calculate and add directly through its home interface, with BOM, BOM_DTL and
 * BOM_CALC rows inserted in the same session transaction. Calculation results are read back from
 * BOM_CALC and from the BOM's CALCULATED flag. Each test ends by marking the transaction for
 * rollback, so its rows never persist.
 */
package com.jalratro.crosslink.material.document.waiter;

import com.jalratro.crosslink.material.document.homeintf.BOMHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Calculating a bill of materials (BOMWaiter.calculate as its frame calls it): a material needs its
 * quantity times its parent part's, each with its waste rate, and a sub-BOM brings its calculated
 * needs; a BOM whose sub-BOM is not calculated yet is refused. Adding a BOM as its screen sends it:
 * a top-level part has no parent, and its material is saved under the part's new id. Rolled back.
 */
public class BOMWaiterTest {

    @Test
    public void materialNeedsAreCalculated() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // BOM 991402 is already calculated with one need, 4 of material 991412. In BOM 991401,
            // part 991401 (quantity 2, waste 0.1) holds material 991411 (quantity 3), and
            // component 991403 brings sub-BOM 991402. BOM 991403 in turn uses the uncalculated BOM
            // 991404.
            DocFixture.sql("INSERT INTO BOM (UNIT_ID, BOM_ID, CALCULATED) VALUES (1, 991401, 'F'), (1, 991402, 'T'), "
                    + "(1, 991403, 'F'), (1, 991404, 'F')",
                    "INSERT INTO BOM_CALC (UNIT_ID, BOM_ID, LINE_NUM, MTRL_ID, COMP_QTY, REQD_QTY) VALUES (1, 991402, 1, 991412, 4, 4)",
                    "INSERT INTO BOM_DTL (UNIT_ID, BOM_ID, COMP_ID, PARN_COMP_ID, COMP_TYPE, MTRL_ID, SUB_BOM_ID, COMP_QTY, WST_RATE) "
                    + "VALUES (1, 991401, 991401, NULL, 'P', NULL, NULL, 2, 0.1), (1, 991401, 991402, 991401, 'M', 991411, NULL, 3, 0), "
                    + "(1, 991401, 991403, NULL, 'B', NULL, 991402, 1, 0), (1, 991403, 991404, NULL, 'B', NULL, 991404, 1, 0)");
            BOMHome boms = WaiterFactory.getWaiter(BOMHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, boms.calculate(new BigDecimal(991401), m));
            // Material 991411 needs 3 × 2 × (1 + 0.1) = 6.6, and material 991412 needs the
            // sub-BOM's 4 × 1 = 4.0.
            assertEquals("991411:6.6 991412:4.0", Sql.string("SELECT GROUP_CONCAT(CONCAT(MTRL_ID, ':', ROUND(REQD_QTY, 1)) "
                    + "ORDER BY MTRL_ID SEPARATOR ' ') FROM BOM_CALC WHERE UNIT_ID = 1 AND BOM_ID = 991401"));
            // A successful calculate sets the BOM's CALCULATED flag to T.
            assertEquals("T", Sql.string("SELECT CALCULATED FROM BOM WHERE UNIT_ID = 1 AND BOM_ID = 991401"));
            // BOM 991403 is refused because its sub-BOM 991404 is still uncalculated.
            assertFalse(boms.calculate(new BigDecimal(991403), m));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void subBomNeedsAreScaledByItsComponent() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The only component is sub-BOM 991406, with quantity 2 and waste 0.5.
            DocFixture.sql("INSERT INTO BOM (UNIT_ID, BOM_ID, CALCULATED) VALUES (1, 991405, 'F'), (1, 991406, 'T')",
                    "INSERT INTO BOM_CALC (UNIT_ID, BOM_ID, LINE_NUM, MTRL_ID, COMP_QTY, REQD_QTY) VALUES (1, 991406, 1, 991412, 4, 4)",
                    "INSERT INTO BOM_DTL (UNIT_ID, BOM_ID, COMP_ID, PARN_COMP_ID, COMP_TYPE, MTRL_ID, SUB_BOM_ID, COMP_QTY, WST_RATE) "
                    + "VALUES (1, 991405, 991405, NULL, 'B', NULL, 991406, 2, 0.5)");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((BOMHome) WaiterFactory.getWaiter(BOMHome.class)).calculate(new BigDecimal(991405), m));
            // The sub-BOM's need of 4 scales to 4 × 2 × (1 + 0.5) = 12.0.
            assertEquals("12.0", Sql.string("SELECT ROUND(REQD_QTY, 1) FROM BOM_CALC WHERE UNIT_ID = 1 AND BOM_ID = 991405"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void topLevelPartAndItsMaterialAreAdded() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            BOMHome boms = WaiterFactory.getWaiter(BOMHome.class);
            RecordSet[] sets = DocFixture.structure(boms, 2);
            DocFixture.row(sets[0], "BOM_NUM", "T992105", "DESCRIPTION", "Chair");
            // Negative COMP_IDs identify rows only within this send; the material names its part
            // through PARN_COMP_ID -1, and the part has no parent.
            DocFixture.row(sets[1], "COMP_ID", -1, "COMP_TYPE", "S", "COMP_NAME", "Frame", "COMP_LVL", 1, "COMP_QTY", 1,
                    "BOM_QTY_BASE", "S");
            DocFixture.row(sets[1], "COMP_ID", -2, "PARN_COMP_ID", -1, "COMP_TYPE", "M", "MTRL_ID", 992115, "COMP_NAME", "Tube",
                    "COMP_LVL", 2, "COMP_QTY", 3, "BOM_QTY_BASE", "S");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, boms.add(null, DocFixture.deltas(sets), key, new VariantHolder<Object>(), m));
            // The join matches the material to a top-level part through PARN_COMP_ID, within the
            // BOM whose id add put in the key.
            assertEquals("Tube under Frame", Sql.string("SELECT CONCAT(A.COMP_NAME, ' under ', B.COMP_NAME) FROM BOM_DTL A "
                    + "INNER JOIN BOM_DTL B ON (A.PARN_COMP_ID = B.COMP_ID) WHERE A.BOM_ID = :B AND B.PARN_COMP_ID IS NULL",
                    "B", key.value));
            TxUnit.setRollback();
            return null;
        });
    }
}
