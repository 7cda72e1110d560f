package com.jalratro.crosslink.sales.fair.waiter;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Server-side implementation of SalesFairHome. Every database step runs on TxUnit's transaction
 * connection, so all writes are undone together when a method fails.
 */
public class SalesFairWaiter implements SalesFairHome {

	/**
	 * Saves spec-percentage deltas for one participant row of a trade fair document. Returns false
	 * and rolls back on any failure, with the formatted error in _returnMessage_.
	 */
	public boolean flushParticipantSpecPercentage(Object tfrNum, String ptpType,
            BigDecimal ptpId, String ordType, Object deltas,
            VariantHolder<Object> return_, VariantHolder<String> _returnMessage_) {
        boolean _return;

        try {
            String num = (String) tfrNum;
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // The parameter is a ';'-separated list of table names that stay editable after the
            // document is checked. A null value would throw here and end in the rollback branch.
            String value = sysParameterHome
                    .getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");

            String[] updatableDatas = value.split(";");
            ArrayList<String> updatableDataList = new ArrayList<String>();

            for (String str : updatableDatas) {
                updatableDataList.add(str);
            }

            boolean tfrPtpSpctUpdatable = updatableDataList
                    .contains("TFR_PTP_SPCT");

            // This no-op update (CHECKED = CHECKED) takes a row lock on the TFR header, so other
            // writers of the same document wait until this transaction ends.
            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());

            // 相关单据的锁定方法
            statement
                    .prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM");
            statement.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID"));
            statement.setString("TFR_NUM", num);

            // Exactly one row must match the owner and number; otherwise the document is reported
            // as not existing.
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("TFR"), num));
            }

            SalesFairHome salesFairHome = (SalesFairHome) WaiterFactory
                    .getWaiter(SalesFairHome.class);

            VariantHolder tfrRecords = new VariantHolder();
            tfrRecords.value = new TransientRecordSet();

            // The document is read through the home interface after the lock, so the CHECKED value
            // seen here cannot change before commit.
            boolean getTfr = salesFairHome.get(num, tfrRecords, _returnMessage_);

            if (!getTfr) {
                throw new Exception((String) _returnMessage_.value);
            } else {
                boolean isChecked = BoolStr.getBoolean(((RecordSet) tfrRecords.value).getRecord(0).getField("CHECKED").getString());
                // The expected flag is "T" only when the document is checked and TFR_PTP_SPCT is
                // listed as updatable. A checked document without that entry expects "F", so the
                // next update matches nothing and is rejected.
                String checked = "F";
                if (isChecked){
                	if (tfrPtpSpctUpdatable){
                		checked = "T";
                	}else{
                		checked = "F";
                	}
                }

                // 校验单据状态(未删除、未关闭、审核标志符合)
                statement
                        .prepare("UPDATE TFR SET CHECKED = CHECKED WHERE VENDER_ID = :VENDER_ID AND TFR_NUM = :TFR_NUM AND DELETED = :DELETED AND CHECKED = :CHECKED AND CLOSED = :CLOSED");
                statement
                        .setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory
                                .getSession().getContext().getTopic(
                                        "OWNER_ID"));
                statement.setString("TFR_NUM", num);
                statement.setString("DELETED", "F");
                statement.setString("CHECKED", checked);
                statement.setString("CLOSED", "F");

                // A deleted or closed document, or one whose CHECKED flag differs from the
                // expected value, leaves zero rows updated and fails as not valid.
                if (statement.executeUpdate() != 1) {
                    throw new IllogicException(MessageFormat.format(DataModel
                            .getDefault()
                            .getSentence("MSG_DOC_IS_NOT_VALID"),
                            DataModel.getDefault().getCaption("TFR"), num));
                }
            }

            statement.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP " +
                          "WHERE TFR_NUM = :TFR_NUM " +
                          "AND PTP_TYPE = :PTP_TYPE " +
                          "AND PTP_ID = :PTP_ID " +
                          "AND ORD_TYPE = :ORD_TYPE");
            statement.setString("TFR_NUM", num);
            statement.setString("PTP_TYPE", ptpType);
            statement.setBigDecimal("PTP_ID", ptpId);
            statement.setString("ORD_TYPE", ordType);

            ResultSet rs = statement.executeQuery();
            // If the count query returns no row, no error is raised and processing continues.
            if (rs.next()) {
                if (rs.getInt("CNT") <= 0){
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_DOC_IS_NOT_VALID"),
                            new Object[] {
                                    DataModel.getDefault().getCaption("TFR_PTP"),
                                    ptpId }));
                }
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "TFR_PTP_SPCT";
            helper.option = 1;
            DeltaRecordSet deltaRecordSet = (DeltaRecordSet) deltas;
            String flag = "";
            // Deltas are remapped by state before saving. State 1 becomes 0. Rows in state 2 or 3
            // whose FUD flag is false become 1 and 0 respectively, while rows with FUD true keep
            // their state.
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                if (deltaRecordSet.getState(i) == 1)
                    deltaRecordSet.setState(i, 0);
                else if (deltaRecordSet.getState(i) == 2) {
                    if (BoolStr.getBoolean(deltaRecordSet.getNewRecord(i)
                            .getField("FUD").getString())) {
                    } else {
                        deltaRecordSet.setState(i, 1);
                    }
                } else if (deltaRecordSet.getState(i) == 3) {
                    if (BoolStr.getBoolean(deltaRecordSet.getNewRecord(i)
                            .getField("FUD").getString())) {
                    } else {
                        deltaRecordSet.setState(i, 0);
                    }
                }
            }

            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("TFR_NUM", num);
            m.put("PTP_TYPE",ptpType);
            m.put("PTP_ID",ptpId);
            m.put("ORD_TYPE",ordType);
            // These keys tie each saved TFR_PTP_SPCT row to the participant that was checked
            // above.
            helper.foreignKeyValues = m;

            helper.save(deltaRecordSet);

            statement.close();

            // After the save, every row has FUD set to "T" so the returned set shows all rows as
            // stored. A null FUD string would throw here.
            for (int j = 0; j < deltaRecordSet.recordCount(); j++) {
                if (!deltaRecordSet.getNewRecord(j).getField("FUD").getString()
                        .equals("T")) {
                    deltaRecordSet.getNewRecord(j).getField("FUD")
                            .setString("T");
                }
            }

            DeltaRecordSet afterUpdate = new DeltaRecordSet();

            // The returned result is a copy in a new DeltaRecordSet, not the set that was passed
            // in.
            RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, afterUpdate);

            return_.value = afterUpdate;
            _return = true;
            return _return;
        } catch (Exception _ex) {
            ExceptionFormat.format(_ex, _returnMessage_);
            // TxUnit.setRollback marks the whole transaction for rollback, which also releases the
            // header lock taken above.
            TxUnit.setRollback();
            _return = false;
            return _return;
        }
    }
	
}
