package com.jalratro.crosslink.retail.order.waiter;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
	/**
	 * Messages come from a bundle named after this class's package with ".Res" appended.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(new StringBuilder(String.valueOf(CustomerDeliveryOrderWaiter.class
			.getPackage().getName())).append(".Res").toString());

	public boolean suspend(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The guarded update both checks and changes state in one statement, so a concurrent
			// caller cannot suspend the same order twice. Orders that are cancelled, already
			// suspended, or at progress "DD" or "PS" match no row and raise the error below.
			stmt
					.prepare("UPDATE CDO SET SUSPENDED = :NEW_SUSPENDED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS NOT IN(:PROGRESS1, :PROGRESS2) ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_SUSPENDED", "T");
			stmt.setString("PROGRESS1", "DD");
			stmt.setString("PROGRESS2", "PS");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			// Permission is checked against the delivering warehouse after the update; a refusal
			// throws and the catch block rolls the update back.
			if (!validationWaiter
					.validate(null, "CUSTOMER_DELIVERY_ORDER_SUSPEND",
							delivWarehId, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "CUSTOMER_DELIVERY_ORDER_SUSPEND", args);

			// With no result holder the caller wants only success; otherwise the refreshed order
			// is loaded into it.
			return resultHolder == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class))
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			// Every failure is reported through errorHolder and marks the transaction for rollback
			// instead of propagating.
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean resume(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt
					.prepare("UPDATE CDO SET SUSPENDED = :NEW_SUSPENDED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "T");
			stmt.setString("NEW_SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			rs.close();

			if (!validationWaiter.validate(null,
					"CUSTOMER_DELIVERY_ORDER_RESUME", delivWarehId, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "CUSTOMER_DELIVERY_ORDER_RESUME", args);

			return resultHolder == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class))
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean abolish(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysUserPaHome validationWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only orders that are neither suspended nor cancelled and are at progress "PG" or
			// "CN" can be abolished.
			stmt
					.prepare("UPDATE CDO SET CANCELLED = :NEW_CANCELLED WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND PROGRESS IN(:PROGRESS1, :PROGRESS2) ");
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("PROGRESS1", "PG");
			stmt.setString("PROGRESS2", "CN");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.DELIV_WAREH_ID, A.CUO_NUM FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String cuoNum = rs.getString("CUO_NUM");
			rs.close();

			if (!validationWaiter.validate(null,
					"CUSTOMER_DELIVERY_ORDER_ABOLISH", delivWarehId, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			// Starts empty so that a missing customer order skips the stop step instead of failing
			// on null.
			String progress = "";
			stmt.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");
			stmt.setString("CUO_NUM", cuoNum);
			rs = stmt.executeQuery();
			if (rs.next()) {
				progress = rs.getString("PROGRESS");
			}
			rs.close();
			// A customer order still at "AG" has stock admeasured for it, which must be released
			// when its delivery order is abolished.
			if (progress.equals("AG")) {
				if (!((CustomerOrderHome) WaiterFactory
						.getWaiter(CustomerOrderHome.class)).stopAdmeasure(
						cuoNum, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
			}

			// Extension hooks registered under this method name run after the core change and
			// before the audit; an exception from them rolls everything back.
			WedgeManager.run(new StringBuilder(String.valueOf(CustomerDeliveryOrderWaiter.class.getName()))
					.append(".abolish").toString(), key);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
					cdoNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "CUSTOMER_DELIVERY_ORDER_ABOLISH", args);

			return resultHolder == null ? true : ((CustomerDeliveryOrderHome) WaiterFactory
					.getWaiter(CustomerDeliveryOrderHome.class))
					.get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

	public boolean pickUp(Object key, Object ignored, Object input, VariantHolder<String> errorHolder) {
		try {
			String cdoNum = (String) key;
			SysParameterHome paramWaiter = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String undertakeControl = paramWaiter
					.getValue("CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
			String pickUpLogic;
			// Undertake control "O" accepts either "CK" or "UT" as the starting progress, "M"
			// accepts only "UT", and any other value or none accepts only "CK". The binding of
			// PROG12 below exists only when the IN form is chosen, so this and the binding branch
			// must stay in step.
			if (undertakeControl != null && undertakeControl.equals("O")) {
				pickUpLogic = " IN (:PROG1, :PROG12) ";
			} else {
				pickUpLogic = " = :PROG1 ";
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Self-pickup only: a shop picking up its own stock must be at the
			// undertake-controlled progress, while another shop's pickup must be at "TA". Zero
			// rows updated means the order is cancelled, the shop-side cancellation flag is set,
			// the way is not "S" or the progress does not match.
			stmt
					.prepare(new StringBuilder("UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND ((PROGRESS")
							.append(pickUpLogic)
							.append("AND DELIV_WAREH_ID = FCH_SHOP_ID) OR (PROGRESS = :PROG2 AND DELIV_WAREH_ID <> FCH_SHOP_ID)) ")
							.append("AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED").toString());
			stmt.setString("CDO_NUM", cdoNum);
			stmt.setString("NEW_PROGRESS", "PK");
			stmt.setString("DELIV_WAY", "S");
			stmt.setString("FCH_CNCLD", "F");
			if (undertakeControl != null && undertakeControl.equals("M")) {
				stmt.setString("PROG1", "UT");
			} else if (undertakeControl != null && undertakeControl.equals("O")) {
				stmt.setString("PROG1", "CK");
				stmt.setString("PROG12", "UT");
			} else {
				stmt.setString("PROG1", "CK");
			}
			stmt.setString("PROG2", "TA");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_PICK_UP"), DataModel
						.getDefault().getCaption("CDO"),
						cdoNum));
			}

			stmt
					.prepare("SELECT A.FSCL_DATE, A.DOC_DATE, A.DELIV_WAREH_ID, A.DELIV_FSCL_UNIT_ID, A.FCH_SHOP_ID, A.CUO_NUM, A.DELIV_WAY, B.RCC_ID FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) WHERE A.CDO_NUM = :CDO_NUM");
			stmt.setString("CDO_NUM", cdoNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			rs.getDate("FSCL_DATE");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal fchShopId = rs.getBigDecimal("FCH_SHOP_ID");
			String rccId = rs.getString("RCC_ID");
			String cuoNum = rs.getString("CUO_NUM");
			BigDecimal delivFsclUnitId = rs.getBigDecimal("DELIV_FSCL_UNIT_ID");
			rs.close();

			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"CUSTOMER_DELIVERY_ORDER_PICK_UP", fchShopId, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			// Picking up at the delivering shop itself: the fiscal date follows that shop
			if (fchShopId.compareTo(delivWarehId) == 0) {
				Date systemDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

				ShopHome shopWaiter = (ShopHome) WaiterFactory.getWaiter(ShopHome.class);
				VariantHolder shopParam = new VariantHolder();
				// The shop query fills the slots it is given; only slot 0 is allocated because
				// only the accounting record is read.
				RecordSet[] shopResult = new RecordSet[6];
				shopResult[0] = new RecordSet();
				shopParam.value = shopResult;
				if (!shopWaiter.get(delivWarehId, shopParam, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				Record accountingRecord = ((RecordSet[]) shopParam.value)[0].getRecord(0);
				if (!accountingRecord.getField("SHOP_STATUS").getString().equals("A")) {
					throw new Exception(messages.getString("MSG_SHOP_MUST_BE_ACTIVE"));
				}
				Date newFiscalDate = accountingRecord.getField(
						"FSCL_DATE").getDate();
				// A shop with no fiscal date of its own falls back to today's date with the time
				// cut off.
				if (newFiscalDate == null) {
					newFiscalDate = DateUtilities.getDateSection(systemDate);
				}
				java.sql.Date newFiscalDate2 = new java.sql.Date(newFiscalDate
						.getTime());
				// The fiscal date is written before the window and settlement checks; a failure
				// after this point still undoes it through the rollback in the catch block.
				stmt.prepare("UPDATE CDO SET FSCL_DATE = :FSCL_DATE WHERE CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				stmt.setDate("FSCL_DATE", newFiscalDate2);
				stmt.executeUpdate();
				// newFiscalDate2 holds the same millisecond value as newFiscalDate, so this check
				// cannot fail as written; the range and settlement checks below are what bound the
				// date.
				if (newFiscalDate2.compareTo(newFiscalDate) < 0) {
					throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
				}

				// Allowed fiscal date window, as day offsets from today: "start,end"
				String dateRange = paramWaiter.getValue("SHOP_FISCAL_DATE_RANGE");
				if ((dateRange != null) && (dateRange.trim().length() > 0)) {
					String[] dateRangeArr = dateRange.trim().split(",");
					// A value with only one entry, such as "5", leaves the window unchecked.
					if (dateRangeArr.length > 1) {
						Calendar dateTime = Calendar.getInstance();
						dateTime.setTime(DateUtilities.getDateSection(systemDate));
						
						// Field 5 is Calendar.DAY_OF_MONTH, so each entry is a signed day offset
						// from today's date; for "-3,1" on the 10th the window runs from the 7th
						// to the 11th inclusive. A non-numeric entry throws NumberFormatException
						// and rolls back.
						dateTime.add(5, Integer.parseInt(
								dateRangeArr[0]));
						Date startDate = dateTime.getTime();
						dateTime.setTime(DateUtilities.getDateSection(systemDate));
						dateTime.add(5, Integer.parseInt(
								dateRangeArr[1]));
						Date endDate = dateTime.getTime();
						if ((newFiscalDate2.compareTo(startDate) < 0)
								|| (newFiscalDate2.compareTo(endDate) > 0))
							throw new Exception(messages.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
					}
				}
				if (!((RetailSettleHome) WaiterFactory
						.getWaiter(RetailSettleHome.class)).checkStatus(rccId,
						delivFsclUnitId, newFiscalDate2, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
			}

			RecordSet[] inputArr = (RecordSet[]) input;
			// The second argument is true when the pickup shop differs from the delivering
			// warehouse. inputArr[1] is required; inputArr[2] and inputArr[3] are optional and are
			// passed as null when the array is shorter.
			settleDeliveryOrder(cdoNum, fchShopId.compareTo(delivWarehId) != 0 ? true : false, true,
					new RecordSet[] { inputArr[1], inputArr.length >= 3 ? inputArr[2] : null });

			// A customer payment order is raised only when payment lines are supplied; it is
			// added, confirmed and executed in this transaction and its number is stored on the
			// delivery order.
			RecordSet paymentRecords = inputArr.length >= 4 ? inputArr[3] : null;
			if (paymentRecords != null && paymentRecords.recordCount() > 0) {
				CustomerPaymentOrderHome cpoWaiter = (CustomerPaymentOrderHome) WaiterFactory
						.getWaiter(CustomerPaymentOrderHome.class);
				VariantHolder structureResult = new VariantHolder();
				VariantHolder newKey = new VariantHolder();
				RecordSet[] structureArray = new RecordSet[2];
				structureArray[0] = new RecordSet();
				structureArray[1] = new RecordSet();
				structureResult.value = structureArray;
				if (!cpoWaiter.getStructure(structureResult, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				RecordSet payment = ((RecordSet[]) structureResult.value)[0];
				Record record = payment.append();
				record.getField("SHOP_ID").setNumber(delivWarehId);
				record.getField("UNIT_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic(
								"OWNER_ID"));
				record.getField("RCC_ID").setString(rccId);
				record.getField("REL_DOC_TYPE").setString("CUO");
				record.getField("REL_DOC_NUM").setString(cuoNum);
				record.post();

				RecordSet paymentItems = ((RecordSet[]) structureResult.value)[1];
				RecordSetHelper
						.appendFromRecordSet(paymentItems, paymentRecords);

				DeltaRecordSet[] inputRecordSet2 = { new DeltaRecordSet(),
						new DeltaRecordSet() };
				RecordSetHelper.saveToDeltaRecordSet(payment, inputRecordSet2[0]);
				RecordSetHelper.saveToDeltaRecordSet(paymentItems,
						inputRecordSet2[1]);

				// The calls run in order and stop at the first failure, so a payment is never
				// confirmed unless it was added, nor executed unless it was confirmed.
				if (!cpoWaiter.add(null, inputRecordSet2, newKey, null, errorHolder)
						|| !cpoWaiter.confirm(newKey.value, null, errorHolder)
						|| !cpoWaiter.execute(newKey.value, null, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				stmt.prepare("UPDATE CDO SET CPO_NUM = :CPO_NUM WHERE CDO_NUM = :CDO_NUM");
				stmt.setString("CDO_NUM", cdoNum);
				stmt.setString("CPO_NUM", (String) newKey.value);
				stmt.executeUpdate();
			}

			stmt.close();

			WedgeManager.run(new StringBuilder(String.valueOf(CustomerDeliveryOrderWaiter.class.getName()))
					.append(".pickUp").toString(), key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
		}
		return false;
	}

}
