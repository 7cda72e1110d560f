/*
 * Imports employee rows into the employee entity, adding or updating one record per input row.
 * generate first checks the EMPLOYEE_LOAD privilege, then holds a passkey for the whole loop. For
 * each input row it looks the employee up by EMPL_ID and OWNER_ID through EmployeeHome, copies the
 * row over the loaded or newly appended record, turns that record into a delta and calls modify or
 * add. The first failing row stops the loop, and any exception becomes a message with a false
 * return.
 */
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeLoadHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

public class EmployeeLoadWaiter implements EmployeeLoadHome {

    /**
     * Expects document to be a RecordSet whose rows carry EMPL_ID, OWNER_ID and the employee
     * columns to copy. Returns true only when every row was stored. When false is returned, rows
     * before the failing one have already been passed to add or modify.
     */
    public boolean generate(Object parameter, Object document, VariantHolder<String> message)
            throws RemoteException {
        try {
            RecordSet dataset = (RecordSet)document;
            SysUserPaHome sysUserPa = WaiterFactory.
                    getWaiter(SysUserPaHome.class);

            // A failed privilege check aborts before any row is touched, and the text validate
            // left in message becomes the exception text.
            if (!sysUserPa.validate(null, "EMPLOYEE_LOAD", Global.UNKNOWN_ID,
                                    message)) {
                throw new Exception(message.value);
            }

            BigDecimal EMPL_ID = null;
            BigDecimal OWNER_ID = null;

            int i = 0;

            VariantHolder vhEmplDataSet = new VariantHolder();

            // Eleven record sets, the same count as the delta sets passed to add and modify. Only
            // the first one, the employee record set, is read below.
            vhEmplDataSet.value = new RecordSet[]
                                  {new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),
                                  new TransientRecordSet(),};

            VariantHolder vhBtyBtmDataSet = new VariantHolder();
            VariantHolder vhBtyTmpDataSet = new VariantHolder();
            RecordSet emplDataSet = new RecordSet();
            DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
            EmployeeHome employeeHome = null;
            boolean exists = false;
            // Remembers whether the passkey was already held, so the finally block revokes only a
            // passkey granted here and leaves a caller's passkey in place.
            boolean passkey = sysUserPa.hasPasskey();
            try {
                sysUserPa.grantPasskey();

                for (i = 0; i < dataset.recordCount(); i++) {
                    if (!dataset.getRecord(i).getField("EMPL_ID").isNull()) {
                        EMPL_ID = dataset.getRecord(i).getField("EMPL_ID").
                                  getNumber();
                    }
                    else {
                        // Reset on every row so that a null EMPL_ID does not inherit the previous
                        // row's value. The null is then passed as part of the key.
                        EMPL_ID = null;
                    }

                    if (dataset.getRecord(i).getField("OWNER_ID").isNull()) {
                        // A row without OWNER_ID falls back to the OWNER_ID topic of the current
                        // session context.
                        OWNER_ID = (BigDecimal)WaiterFactory.getSession().
                                   getContext().
                                   getTopic("OWNER_ID");
                    }
                    else {
                        OWNER_ID = dataset.getRecord(i).getField("OWNER_ID").
                                   getNumber();
                    }

                    employeeHome = WaiterFactory.
                                   getWaiter(EmployeeHome.class);
                    // The same holder is reused for every row. get reports whether an employee
                    // with this key exists, and when it does, the loaded record is read from the
                    // holder's first record set.
                    exists = employeeHome.get(new Object []
                                              {EMPL_ID, OWNER_ID},
                                              vhEmplDataSet, message);
                    if (!exists) {
                        // For a new employee the holder is refilled with the empty structure and a
                        // blank record is appended, so record 0 exists for the copy that follows.
                        if (!employeeHome.getStructure(vhEmplDataSet, message)) {
                            throw new Exception(message.value);
                        }

                        emplDataSet = ( (RecordSet[])vhEmplDataSet.value)[0];
                        emplDataSet.append();
                    }
                    else {
                        emplDataSet = ( (RecordSet[])vhEmplDataSet.value)[0];
                    }

                    //初始員工資料集
                    emplDataSet.getRecord(0).copyFrom(dataset.getRecord(i), null);

                    //構建員工增量資料集
                    deltaRecordSet.clear(emplDataSet.getFormat());
                    // Clearing with the employee format before saving gives each row a fresh
                    // delta, so changes from earlier rows are not sent again. At this point record
                    // 0 holds the input row's values copied over the existing or blank record.
                    RecordSetHelper.saveToDeltaRecordSet(emplDataSet,
                            deltaRecordSet);

                    if (exists) {
                        // Only the first delta set carries changes and the other ten are empty. A
                        // false result aborts the loop with the server's message.
                        if (!employeeHome.modify(new Object []
                                                 {EMPL_ID, OWNER_ID},
                                                 new DeltaRecordSet[]
                                                 {deltaRecordSet,
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet()},
                                                 vhBtyBtmDataSet, vhBtyTmpDataSet,
                                                 message)) {
                            throw new RemoteException(message.value);
                        }
                    }
                    else {
                        if (!employeeHome.add(new Object []
                                              {EMPL_ID, OWNER_ID},
                                              new DeltaRecordSet[]
                                              {deltaRecordSet,
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet(),
                                              new DeltaRecordSet()},
                                              vhBtyBtmDataSet, vhBtyTmpDataSet,
                                              message)) {
                            throw new RemoteException(message.value);
                        }

                    }
                }

            }
            finally {
                // Runs on success and on failure, so an exception inside the loop still drops the
                // passkey granted here.
                if (!passkey) {
                    sysUserPa.revokePasskey();
                }
            }
            return true;
        }
        catch (Exception e) {
            // Every exception ends here, including the RemoteException thrown inside the loop. Its
            // text goes into message, and the caller gets false instead of an exception.
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
