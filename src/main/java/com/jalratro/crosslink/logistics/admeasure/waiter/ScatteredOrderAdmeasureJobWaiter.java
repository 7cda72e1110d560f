/*
 * Runs one pass of automatic allocation over the orders chosen by a parameter map. It builds a
 * condition tree from an optional subtask split, an optional RCC_ID list and a fixed AUTO_ADM =
 * 'T' test. It then asks ScatteredOrderAdmeasureHome.listTask for the matching records and calls
 * autoAdmeasure on each one with a single shared option map. The first record that fails is marked
 * in CUO, and the exception that follows stops the loop. A passkey and the session USER_ID topic
 * are set around this work and undone in a finally block, and every error ends as false with a
 * message in output_.
 */
package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.ScatteredOrderAdmeasureHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.ScatteredOrderAdmeasureJobHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class ScatteredOrderAdmeasureJobWaiter implements
        ScatteredOrderAdmeasureJobHome {
    /**
     * subtParam_ must be a HashMap with String keys; any other type fails the cast, and the call
     * returns false.
     */
    public boolean execute(Object subtParam_, VariantHolder<String> output_) {
        try {
            HashMap<String, Object> params = (HashMap<String, Object>) subtParam_;
            String subtaskId = (String) params.get("SUB_TASK_ID");
            String rccId = (String) params.get("RCC_ID");
            String filter = (String) params.get("FILTER");
            // MAX_ROWS, MEET_BY_SGL_WAREH and MEET_ALL fall back to 0 and false when absent; a
            // value of the wrong type throws ClassCastException, which the outer catch handles.
            int maxRows = 0;
            if (params.containsKey("MAX_ROWS")) {
                maxRows = (Integer) params.get("MAX_ROWS");
            }
            String warehScope = (String) params.get("WAREH_SCP");
            boolean meetBySglWareh = false;
            if (params.containsKey("MEET_BY_SGL_WAREH")) {
                meetBySglWareh = (Boolean) params.get("MEET_BY_SGL_WAREH");
            }
            boolean meetAll = false;
            if (params.containsKey("MEET_ALL")) {
                meetAll = (Boolean) params.get("MEET_ALL");
            }
            // userId stays null when no USER is given, and that null is still passed on in
            // autoParams.
            BigDecimal userId = null;
            String user = (String) params.get("USER");
            if (user != null) {
                userId = WaiterFactory
                        .getWaiter(SysPersonnelHome.class).getId(user);
            }
            
            HashMap<String, Object> listParams = new HashMap<String, Object>();
            ConditionTree bound = new ConditionTree();
            bound.setRoot(new ConditionJointNode("AND"));
            if (subtaskId != null && subtaskId.length() > 0) {
                // Sub task id is "remainder@modulus", applied to the last four digits of DOC_NUM.
                int i = subtaskId.indexOf('@');
                // Without an '@' the subtask adds no condition. For example, "3@8" gives id 3 and
                // count 8, so a DOC_NUM ending in 0011 is kept because 11 mod 8 is 3. Non-numeric
                // parts throw NumberFormatException, and the job returns false.
                if (i >= 0) {
                    int id = Integer.parseInt(subtaskId.substring(0, i));
                    int count = Integer.parseInt(subtaskId.substring(i + 1));
                    ConditionLeafNode condNode = new ConditionLeafNode(
                            Integer.toString(id), 101, "=");
                    condNode.setExpression("$MOD$($STRTONUMBER$($RIGHT$(DOC_NUM, 4)), "
                            + count + ")");
                    bound.addChildLast(bound.getRoot(), condNode);
                }
            }
            if (rccId != null && rccId.length() > 0) {
                // Several RCC ids are separated by ';', so "A;B" becomes RCC_ID IN (A, B).
                String[] rccIds = rccId.split(";");
                ConditionLeafNode condNode = new ConditionLeafNode("RCC_ID",
                        22, "IN");
                condNode.setStringList(rccIds);
                bound.addChildLast(bound.getRoot(), condNode);
            }
            // This leaf is added on every run, so only rows whose AUTO_ADM is 'T' are listed; a
            // row set to 'F' below no longer matches.
            ConditionLeafNode condNode = new ConditionLeafNode("AUTO_ADM",
                    22, "=");
            condNode.setString("T");
            bound.addChildLast(bound.getRoot(), condNode);
            bound.shear();
            if (!bound.isEmpty()) {
                listParams.put("bound", bound);
            }
            if (filter != null && filter.length() > 0) {
                ConditionTree f = new ConditionTree();
                f.decode(filter);
                listParams.put("filter", f);
            }
            // maxRows is passed only when positive; the default 0 leaves the key out.
            if (maxRows > 0) {
                listParams.put("maxRows", maxRows);
            }

            // The option map is built once and reused for every record in the loop.
            HashMap<String, Object> autoParams = new HashMap<String, Object>();
            autoParams.put("WAREH_SCP", warehScope);
            autoParams.put("MEET_BY_SGL_WAREH", meetBySglWareh);
            autoParams.put("MEET_ALL", meetAll);
            autoParams.put("FST_FTR", (String) params.get("FST_FTR"));
            autoParams.put("USER_ID", userId);

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // The passkey state is read before granting, so the finally block revokes only a
            // passkey that this call added.
            boolean hasPasskey = sysUserPa.hasPasskey();
            try {
                sysUserPa.grantPasskey();

                ScatteredOrderAdmeasureHome home = WaiterFactory
                        .getWaiter(ScatteredOrderAdmeasureHome.class);
                // records starts as an empty TransientRecordSet and is read back as a RecordSet
                // after listTask; a false result from listTask turns output_ into an exception.
                VariantHolder records = new VariantHolder();
                records.value = new TransientRecordSet();
                if (!home.listTask(listParams, records, output_)) {
                    throw new Exception(output_.value);
                }
                RecordSet rs = (RecordSet) records.value;

                // docAdmed and admMsg are reused for every record and are not read in this method.
                VariantHolder docAdmed = new VariantHolder();
                VariantHolder admMsg = new VariantHolder();
                // USER_ID is set to Global.HQ_ID for the loop and reset to null in the finally
                // block, even when a call throws.
                WaiterFactory.getSession().getContext()
                        .registerTopic("USER_ID", Global.HQ_ID);
                for (int i = 0; i < rs.recordCount(); i++) {
                    Record r = rs.getRecord(i);
                    if (!home.autoAdmeasure(r.getField("DOC_TYPE").getString(),
                            Global.GLOBAL_ID, r.getField("DOC_NUM").getString(),
                            autoParams, docAdmed, admMsg, output_)) {
                        // On failure the CUO row gets AUTO_ADM 'F', ADM_TIMES raised by one (null
                        // counts as 0) and LAST_ADM_TIME set to now, through the current TxUnit
                        // connection.
                        NamedStatement ns = new NamedStatement(
                                TxUnit.getConnection());
                        ns.prepare("UPDATE CUO SET AUTO_ADM = :AUTO_ADM, ADM_TIMES = $IIF$(ADM_TIMES IS NULL, 0, ADM_TIMES) + 1, LAST_ADM_TIME = $NOW$() WHERE CUO_NUM = :CUO_NUM");
                        ns.setString("AUTO_ADM", "F");
                        ns.setString("CUO_NUM", r.getField("DOC_NUM")
                                .getString());
                        ns.executeUpdate();
                        ns.close();
                        // The message becomes the document type's caption, then "[" + DOC_NUM +
                        // "]\t", then the original text; the throw that follows skips all
                        // remaining records.
                        output_.value = DataModel
                                .getDefault()
                                .getCaption(r.getField("DOC_TYPE").getString())
                                .concat("[" + r.getField("DOC_NUM").getString()
                                        + "]\t").concat(output_.value);
                        throw new Exception(output_.value);
                    }
                }
                // true is returned only when every listed record succeeded, and also when the list
                // is empty.
                return true;
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext()
                        .registerTopic("USER_ID", null);
            }
        } catch (Exception e) {
            // Every exception, including those raised above with output_ text, is passed to
            // ExceptionFormat with output_ and reported as false.
            ExceptionFormat.format(e, output_);
            return false;
        }
    }
}
