package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * The servant(so the so-called waiter) implemented 
 * <code>SalesReturnContractHome</code>.
 * 
 * @see SalesReturnContractHome
 */

public class SalesReturnContractWaiter implements SalesReturnContractHome {

    /**
     * redos a sales return contract.
     * 
     * @param input an array of objects. Its first two elements are
     * UNIT_ID and SRC_NUM.
     * @param resultHolder output parameter. Put the return value into it. When
     * it is null, no return value will be fetched.
     * @param errorHolder output parameter receiving the error message.
     * @return true on success, false otherwise
     * @throws RemoteException
     */

    public boolean redo(Object input, VariantHolder<Object> resultHolder,
	    VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // Gets the input values.

            BigDecimal unitId = (BigDecimal) ((Object[]) input)[0];
            String srcNum = (String) ((Object[]) input)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // Locks the contract and checks that it is not suspended.

            statement.prepare(
                    "UPDATE SRC SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID "
                            + "AND SRC_NUM = :SRC_NUM "
                            + "AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SRC_NUM", srcNum);
            statement.setString("SUSPENDED", "F");
            // The no-op UPDATE both takes a row lock on the contract for the rest of the
            // transaction and proves it exists and is not suspended; zero rows means it is missing
            // or suspended.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
                        .getDefault().getCaption("SRC"), srcNum));
            }

            // Checks the priviledge.

            statement.prepare(
                    "SELECT A.RTC_NUM, B.PRC_AUTO_GEN, B.PRC_GEN, "
                            + "B.VENDEE_ID, C.PRC_NUM, "
                            + "B.ITMD_RTC_NUM, B.EXEC_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, "
                            + "B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID, "
                            + "B.VENDER_ID, B.VDR_WAREH_ID "
                            + "FROM ((SRC A "
                            + "INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
                            + "LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID "
                            + "AND A.SRC_NUM = :SRC_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SRC_NUM", srcNum);
            ResultSet rs = statement.executeQuery();
            // The contract row was just locked and found, so next() is not checked; a missing RTC
            // row would make the getters below throw and land in the rollback path.
            rs.next();
            String rtcNum = rs.getString("RTC_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
            String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
            String execRtcNum = rs.getString("EXEC_RTC_NUM");
            String stRtcNum = rs.getString("ST_RTC_NUM");
            String endRtcNum = rs.getString("END_RTC_NUM");
            rs.close();

            // The privilege check runs after the lock so it is evaluated against the locked row's
            // data.
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String privilegeField = sysParameterHome
                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            // The parameter is compared directly, so a null value throws here and the redo fails
            // through the catch block.
            if (privilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                        "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder))
                    throw new Exception(errorHolder.value);
            } else if (privilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "SALES_RETURN_CONTRACT_REDO", vdrWarehId, errorHolder))
                    throw new Exception(errorHolder.value);
            } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                // Both privileges are required; the second check runs only if the first passes, so
                // errorHolder carries the message of whichever check failed.
                if (!sysUserPaHome.validate(null,
                        "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder)
                        || !sysUserPaHome.validate(null,
                                "SALES_RETURN_CONTRACT_REDO", vdrWarehId,
                                errorHolder))
                    throw new Exception(errorHolder.value);
            } else {
                // Default rule when the parameter matches none of the named modes: either
                // privilege suffices, so the error is thrown only when both checks fail;
                // errorHolder then holds the message of the second check.
                if (!sysUserPaHome.validate(null,
                        "SALES_RETURN_CONTRACT_REDO", vendeeId, errorHolder)
                        && !sysUserPaHome.validate(null,
                                "SALES_RETURN_CONTRACT_REDO", vdrWarehId,
                                errorHolder))
                    throw new Exception(errorHolder.value);
            }

            // Sets the related RTC back in progress.

            statement
                    .prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE RTC_NUM = :RTC_NUM "
                            + "AND PROGRESS = :PROGRESS "
                            + "AND CANCELLED = :CANCELLED");
            statement.setString("RTC_NUM", rtcNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "PG");
            // The short-circuit matters: any non-null downstream contract number (intermediate,
            // execution, settlement or end) rejects the redo before the UPDATE runs, so RTC
            // progress changes only when none of them is set and the row is still confirmed ("CN")
            // and not cancelled.
            if ((itmdRtcNum != null) || (execRtcNum != null)
                    || (stRtcNum != null) || (endRtcNum != null)
                    || (statement.executeUpdate() == 0)) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
                        .getDefault().getCaption("SRC"), srcNum));
            }

            // Confirm the related rcr.

            if (srcDocType != null && srcDocType.equals("RCR")) {
                // A return request this contract came from is set back to confirmed; no progress
                // condition is checked, so any existing row counts as success and only a missing
                // one fails.
                statement
                        .prepare("UPDATE RCR SET PROGRESS = :NEW_PROGRESS "
                                + "WHERE UNIT_ID = :UNIT_ID "
                                + "AND RCR_NUM = :RCR_NUM ");
                statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                statement.setString("RCR_NUM", srcDocNum);
                statement.setString("NEW_PROGRESS", "CN");
                if (statement.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("RCR"), srcDocNum));
            }

            // Checks if can redo the related vender's rgo.
            if (srcDocType != null && srcDocUnitId != null
                    && srcDocUnitId.compareTo(venderId) == 0
                    && srcDocType.equals("RGO")) {
                // Only applies when the source document is a return order of the vender itself; if
                // that order is still confirmed, the redo is refused.
                statement
                        .prepare("SELECT PROGRESS FROM RGO "
                                + "WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM");
                statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                statement.setString("RGO_NUM", srcDocNum);
                ResultSet rgoRs = statement.executeQuery();
                rgoRs.next();
                String progress = rgoRs.getString("PROGRESS");
                // A missing RGO row makes getString throw instead of passing this check.
                if (progress.equals("CN"))
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                            DataModel.getDefault().getCaption("SRC"), srcNum));

            }

            //Run the wedge.
            WedgeManager.run(
                    SalesReturnContractWaiter.class.getName() + ".redo",
                    input);

            // Gets the result.

            return (resultHolder == null) ? true : ((SalesReturnContractHome) WaiterFactory
                    .getWaiter(SalesReturnContractHome.class)).get(input,
                    resultHolder, errorHolder);
        } catch (Exception ex) {
            // Every failure, including privilege and state checks, is reported through errorHolder
            // and marks the transaction for rollback, undoing the lock update and any progress
            // changes made so far.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
}
