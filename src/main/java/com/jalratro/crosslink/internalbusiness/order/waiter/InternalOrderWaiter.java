/*
 * Runs internal orders through their whole life. An order is an IBO row with IBO_DTL lines,
 * IBO_BXI box rows and DOC_ATTR attributes, and the operations are add, modify, remove, get, list
 * and the PROGRESS chain PG, CN, CK, DG, DD, RG, RD, driven by confirm, check, startDeliver,
 * deliver, startReceive, receive and completeReceive, each with a method that reverses it. Most
 * transitions begin with a conditional UPDATE on IBO whose row count is the guard, then read the
 * header flags and call other waiters from WaiterFactory: InternalContractHome for admeasurement,
 * StockHome or AssortedStockHome for pending stock, BoxHome for boxes, and the task, event, audit
 * and message waiters. All statements share the TxUnit connection. On failure a method writes the
 * text into its message holder, marks the transaction for rollback and returns false. Private
 * helpers register and deregister the goods-delivery and goods-receiving tasks that the public
 * transitions hand over between warehouses.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

// Redo and check operations for internal orders, which update the order's progress and
// register or deregister pending stock and box data.
// Used here, declared elsewhere in the class:
//   private void registerDeliveryTask(Object args, Boolean flag) throws Exception
//   public boolean get(Object args, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException
public class InternalOrderWaiter implements InternalOrderHome {
	/**
	 * Registers a goods-delivery task for the order with GoodsDeliveryTaskHome, built from the IBO
	 * header. When autoExec is not null it is added as AUTO_EXEC; null leaves that key out of the
	 * map entirely. If no IBO row matches the key, nothing is registered and no error is raised. A
	 * false from register becomes an exception carrying the waiter's message, so the calling
	 * operation's catch block marks the rollback. check passes null and stopDeliver passes false.
	 */
	private void registerDeliveryTask(Object iboKey, Boolean autoExec)
			throws Exception {
		// The key is an Object[] holding the unit id at index 0 and the order number at index 1.
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// The left join keeps the order row when DELIV_WAREH_ID is null or names no WAREH row;
		// DELIV_UNIT_ID is then null and is replaced by the ordering unit further down.
		ns.prepare("SELECT A.DOC_DATE," + " A.DELIV_WAREH_ID," + " B.OWNER_ID AS DELIV_UNIT_ID," + " A.RCV_WAREH_ID,"
				+ " A.TTL_QTY," + " A.TTL_VAL," + " A.REMARKS" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.DELIV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);
		ResultSet rs = ns.executeQuery();
		if (rs.next()) {
			// The map keys are the task fields the delivery waiter receives; MULTI_IMPL is always
			// "F" and the totals are the ordered TTL_QTY and TTL_VAL, not any delivered amount.
			HashMap<String, Object> deliveryInfo = new HashMap<String, Object>();
			deliveryInfo.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID")); // 发货仓库标识
			deliveryInfo.put("TASK_DOC_DATE", rs.getDate("DOC_DATE")); // 任务单据日期
			deliveryInfo.put("DELIV_MODE", "ITOD"); // 发货方式
			deliveryInfo.put("RCV_UNIT_ID", unitID); // 收货单位标识
			deliveryInfo.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID")); // 收货仓库标识
			deliveryInfo.put("MULTI_IMPL", "F"); // 是否多轮执行
			deliveryInfo.put("TTL_QTY", rs.getBigDecimal("TTL_QTY")); // 总数量
			deliveryInfo.put("TTL_VAL", rs.getBigDecimal("TTL_VAL")); // 总金额
			if (autoExec != null) {
				deliveryInfo.put("AUTO_EXEC", BoolStr.getString(autoExec)); // 自动执行单据
			}
			deliveryInfo.put("REMARKS", rs.getString("REMARKS")); // 备注

			BigDecimal delivUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

			// A delivering warehouse without an owner, or no delivering warehouse at all, files
			// the task under the ordering unit itself. checkDocument applies the same fallback, so
			// registration and removal find the same task.
			if (delivUnitID == null) {
				delivUnitID = unitID;
			}

			// The header values are all copied into locals and the map before the result set is
			// closed and the other waiter is called.
			rs.close();

			// 登记内部订单发货任务
			GoodsDeliveryTaskHome waiter = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			// The task is identified by (delivering unit, "IBO", ordering unit, order number);
			// checkDocument deregisters with the same tuple, so any change to one side must be
			// made to the other.
			if (!waiter.register(delivUnitID, "IBO", unitID, iboNum, deliveryInfo, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * Deregisters the goods-delivery task of the order, finding its owner by the same rule as
	 * registerDeliveryTask: the owner of the delivering warehouse, or the ordering unit.
	 * startDeliver, uncheck and abolish call it. A missing IBO row makes it do nothing.
	 */
	private void checkDocument(Object iboKey) throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// Only the owner column is needed here; the left join again keeps orders whose delivering
		// warehouse is null or unknown.
		ns.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.DELIV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);

		ResultSet rs = ns.executeQuery();

		if (rs.next()) {
			BigDecimal delivUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

			if (delivUnitID == null) {
				delivUnitID = unitID;
			}

			rs.close();

			// 注销内部订单发货任务
			GoodsDeliveryTaskHome waiter = WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			// A false from the delivery waiter is rethrown with its message so the caller rolls
			// back.
			if (!waiter.deregister(delivUnitID, "IBO", unitID, iboNum, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * Registers a goods-receiving task with GoodsReceivingTaskHome. The task is filed under the
	 * owner of the receiving warehouse, or the ordering unit, and its totals are what is still in
	 * transit: delivered minus received, with nulls read as zero. For example TTL_DELIV_QTY 10 and
	 * TTL_RCV_QTY null give TTL_QTY 10, and 10 and 7 give 3. deliver passes null for autoExec;
	 * receive, stopReceive and restartReceive pass false. deregisterReceivingTask removes the task
	 * using the same identity tuple.
	 */
	private void checkDocumentWithFlag(Object iboKey, Boolean autoExec)
			throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		// $IIF$(cond, a, b) in these statements chooses a when cond holds and b otherwise; here it
		// turns a null total into 0 before the subtraction, so one missing total does not make the
		// difference null.
		ns.prepare("SELECT A.DOC_DATE," + " A.RCV_WAREH_ID," + " B.OWNER_ID AS RCV_UNIT_ID,"
				+ " A.DELIV_WAREH_ID," + " $IIF$(A.TTL_DELIV_QTY IS NULL, 0, A.TTL_DELIV_QTY) - $IIF$(A.TTL_RCV_QTY IS NULL, 0, A.TTL_RCV_QTY) AS TTL_QTY,"
				+ " $IIF$(A.TTL_DELIV_VAL IS NULL, 0, A.TTL_DELIV_VAL) - $IIF$(A.TTL_RCV_VAL IS NULL, 0, A.TTL_RCV_VAL) AS TTL_VAL,"
				+ " A.REMARKS" + " FROM IBO A LEFT OUTER JOIN WAREH B" + " ON (A.RCV_WAREH_ID = B.WAREH_ID)"
				+ " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);
		ResultSet rs = ns.executeQuery();
		if (rs.next()) {
			HashMap<String, Object> deliveryInfo = new HashMap<String, Object>();
			// Mirror of the delivery map: WAREH_ID is the receiving warehouse, and the opposite
			// side is given as DELIV_UNIT_ID and DELIV_WAREH_ID.
			deliveryInfo.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID")); // 收货仓库标识
			deliveryInfo.put("TASK_DOC_DATE", rs.getDate("DOC_DATE")); // 任务单据日期
			deliveryInfo.put("RCV_MODE", "ITOD"); // 收货方式
			deliveryInfo.put("DELIV_UNIT_ID", unitID); // 发货单位标识
			deliveryInfo.put("DELIV_WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID")); // 发货仓库标识
			deliveryInfo.put("MULTI_IMPL", "F"); // 是否多轮执行
			deliveryInfo.put("TTL_QTY", rs.getBigDecimal("TTL_QTY")); // 未收总数量
			deliveryInfo.put("TTL_VAL", rs.getBigDecimal("TTL_VAL")); // 未收总金额
			if (autoExec != null) {
				deliveryInfo.put("AUTO_EXEC", BoolStr.getString(autoExec)); // 自动执行单据
			}
			deliveryInfo.put("REMARKS", rs.getString("REMARKS")); // 备注
			BigDecimal rcvUnitID = rs.getBigDecimal("RCV_UNIT_ID");
			// A receiving warehouse without an owner files the task under the ordering unit, which
			// is the same rule deregisterReceivingTask applies.
			if (rcvUnitID == null) {
				rcvUnitID = unitID;
			}
			rs.close();

			// 登记内部订单收货任务
			GoodsReceivingTaskHome waiter = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);
			VariantHolder messageHolder = new VariantHolder();
			// The identity tuple (receiving unit, "IBO", ordering unit, order number) must match
			// the one deregisterReceivingTask uses.
			if (!waiter.register(rcvUnitID, "IBO", unitID, iboNum, deliveryInfo, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}
		ns.close();
	}

	/**
	 * Whether receive raised a transfer event: difference events are on (TdfEventHome.register adds none otherwise) and
	 * some line of the order was received other than delivered.
	 */
	private static boolean eventRaised(NamedStatement stmt, BigDecimal unitId, String iboNum) throws Exception {
		// The parameter is tested first, so the detail query runs only when transfer-difference
		// events are switched on.
		if (!BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class)
				.getValue("TRANSIT_DIFFERENCE_EVENT_ENABLED"))) {
			return false;
		}
		// The query only tests whether a row exists: one line whose DELIV_QTY differs from
		// RCV_QTY, with nulls as zero, is enough. The caller's statement is re-prepared here, so
		// the caller must prepare it again before any later use.
		stmt.prepare("SELECT 1 FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM "
				+ "AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
		stmt.setBigDecimal("UNIT_ID", unitId);
		stmt.setString("IBO_NUM", iboNum);
		ResultSet rs = stmt.executeQuery();
		// Example: lines delivered 10/received 10 and delivered 5/received 4 give true; when every
		// line matches, or none has either quantity, the result is false.
		boolean differs = rs.next();
		rs.close();
		return differs;
	}

	/**
	 * Removes the goods-receiving task, finding its owner as the unit owning RCV_WAREH_ID or,
	 * failing that, the ordering unit. reverseDeliver, startReceive, completeReceive and
	 * reverseReceive call it. A missing IBO row makes it do nothing.
	 */
	private void deregisterReceivingTask(Object iboKey) throws Exception {
		BigDecimal unitID = (BigDecimal) ((Object[]) iboKey)[0]; // 单位标识
		String iboNum = (String) ((Object[]) iboKey)[1]; // 内部订单号
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());

		ns.prepare("SELECT B.OWNER_ID AS RCV_UNIT_ID" + " FROM IBO A LEFT OUTER JOIN WAREH B"
				+ " ON (A.RCV_WAREH_ID = B.WAREH_ID)" + " WHERE A.UNIT_ID = :UNIT_ID" + " AND A.IBO_NUM = :IBO_NUM");
		ns.setBigDecimal("UNIT_ID", unitID);
		ns.setString("IBO_NUM", iboNum);

		ResultSet rs = ns.executeQuery();

		if (rs.next()) {
			BigDecimal rcvUnitID = rs.getBigDecimal("RCV_UNIT_ID");

			if (rcvUnitID == null) {
				rcvUnitID = unitID;
			}

			rs.close();

			// 注销内部订单收货任务
			GoodsReceivingTaskHome waiter = WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class);

			VariantHolder messageHolder = new VariantHolder();

			// The identity tuple must match the one used by checkDocumentWithFlag when the task
			// was registered.
			if (!waiter.deregister(rcvUnitID, "IBO", unitID, iboNum, messageHolder)) {
				throw new Exception((String) messageHolder.value);
			}
		}

		ns.close();
	}

	/**
	 * Package messages loaded from the Res bundle next to this class: the split-not-enabled and
	 * excess-quantity texts come from here, while the generic state messages come from DataModel
	 * sentences.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Attribute type and value columns of DOC_ATTR, with no filter attached.
	 */
	private static final String SELECT_DOC_ATTR = "SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR";

	/**
	 * Records the receipt of a delivered order. PROGRESS moves from RG to RD, the submitted
	 * received amounts are written into the detail and BXI rows, and then stock, boxes, contract
	 * admeasurement and transfer events are settled. originalData is a RecordSet[3] of received
	 * details, received BXI rows and received boxes, and is passed unchanged to
	 * InternalContractHome.receive. When SDMR is on and some delivered quantity is still
	 * unreceived, a transfer order is instead put back to DD and a new receiving task is
	 * registered.
	 */
	public boolean receive(Object key, final Object originalData,
												 VariantHolder<String> errors) {
		try {
			// The final locals are captured by the local adapter classes declared below.
			final BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
			final String iboNum = (String) ( (Object[]) key)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// The conditional update is both the guard and the transition: zero rows means the
			// order is missing, suspended or not in RG, and in that case nothing else has been
			// touched.
			stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS " +
									 "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM " +
									 "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", "RD");
			stmt.setString("PROGRESS", "RG");
			stmt.setString("SUSPENDED", "F");
			int updateCount = stmt.executeUpdate();
			if (updateCount == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			// Reads the flags that steer the rest of the method. BXI_ENABLED chooses assorted
			// versus plain stock and whether BXI rows are written, IBO_KIND T enables the stock
			// and event steps, and the contract's SPL_ENABLED decides whether the receipt may add
			// lines the order did not have.
			stmt.prepare("SELECT A.IBC_NUM, IBO_KIND, A.BXI_ENABLED, " +
									 "A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED " +
									 "FROM (IBO A INNER JOIN IBC B ON " +
									 "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  " +
									 "WHERE A.UNIT_ID = :UNIT_ID " +
									 "AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			final boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal receivingWarehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal deliveryWarehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
			final String iboKind = rs.getString("IBO_KIND");
			final String ibcNum = rs.getString("IBC_NUM");
			final Boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
			//Receiving warehouse as stored, used for retail price lookup
			final BigDecimal rcvWarehId = receivingWarehouseId;
			// From here on a null warehouse stands for the ordering unit in the stock, box and
			// message calls; only the retail price lookup keeps the stored value in rcvWarehId.
			receivingWarehouseId = (receivingWarehouseId == null) ? unitId :
					receivingWarehouseId;
			deliveryWarehouseId = (deliveryWarehouseId == null) ? unitId :
					deliveryWarehouseId;
			rs.close();

			// The layout of originalData is [0] received detail lines, [1] received BXI lines, [2]
			// received box codes.
			RecordSet iboDtlRs = ( (RecordSet[]) originalData)[0];
			RecordSet iboBxiRs = ( (RecordSet[]) originalData)[1];
			RecordSet iboBoxRs = ( (RecordSet[]) originalData)[2];

			//Process IBO_DTL
			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap map;
			// These key values are supplied for every IBO_DTL and IBO_BXI row the helper writes,
			// so the submitted records need not carry the order key themselves.
			HashMap fkvNames = new HashMap();
			// This map is shared with the helper and refilled by DetailAdapter.beforeInsert before
			// each inserted row, so each new line starts from the price just looked up.
			HashMap initValues = new HashMap();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "IBO_DTL";

			fkvNames.put("UNIT_ID", unitId);
			fkvNames.put("IBO_NUM", iboNum);
			resolveHelper.foreignKeyValues = fkvNames;

			// Insert hook for IBO_DTL rows that the receipt adds to the order. It reads the
			// product's class and class list price, prices the line from the source named by
			// INTERNAL_BUSINESS_PRICE_SOURCE, and writes the result into initValues. The last
			// fetched price is kept in a field, so consecutive records of one class reuse it.
			class DetailAdapter extends ResolveAdapter {
				String priceSource;
				PurchasePriceHome purchasePriceHome;
				StockCostHome stockCostHome;
				RetailPriceHome retailPriceHome;
				SalesPriceHome salesPriceHome;

				BigDecimal prodClsId = null;
				/**
				 * Prepared once in the constructor and executed again for every inserted record
				 * with a new PROD_ID.
				 */
				NamedStatement prodStmt = new NamedStatement(TxUnit.getConnection());
				ResultSet rs;
				PriceValue price;
				BigDecimal lstPrice;

				VariantHolder<String> errorHolder = new VariantHolder(); //Error messages
				//of called waiters

				public DetailAdapter() throws Exception {
					// The price source and the four price waiters are read once, when the adapter
					// is built for this receive call.
					priceSource = WaiterFactory.getWaiter(
							SysParameterHome.class).getValue(
							"INTERNAL_BUSINESS_PRICE_SOURCE");
					purchasePriceHome = WaiterFactory.getWaiter(
							PurchasePriceHome.class);
					stockCostHome = WaiterFactory.getWaiter(
							StockCostHome.class);
					retailPriceHome = WaiterFactory.getWaiter(
							RetailPriceHome.class);
					salesPriceHome = WaiterFactory.getWaiter(
							SalesPriceHome.class);
					prodStmt.prepare("SELECT A.PROD_CLS_ID, B.LST_PRICE " +
													 "FROM PRODUCT A INNER JOIN PROD_CLS B ON " +
													 "(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
													 "WHERE A.PROD_ID = :PROD_ID");
					price = new PriceValue();
				}

				public boolean beforeInsert(Record record) throws DataException {
					try {
						//Check whether spl_enabled of ibc is TRUE when allowing split.
						if (!splEnabled) {
							throw new IllogicException(
									MessageFormat.format(resourceBundle.getString(
									"MSG_DOC_IS_NOT_SPL_ENABLED"),
																			 DataModel.getDefault().getCaption(
									"IBC"), ibcNum));
						}

						// The holder is given a fresh empty PriceValue before each record; the PP,
						// SP and retail branches then take their result from holder.value.
						VariantHolder holder = new VariantHolder();
						holder.value = new PriceValue();

						// PROD_ID of the inserted record selects the product; its class feeds the
						// price lookup and its class list price serves the TP source.
						prodStmt.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
						rs = prodStmt.executeQuery();
						rs.next();
						prodClsId = rs.getBigDecimal("PROD_CLS_ID");
						lstPrice = rs.getBigDecimal("LST_PRICE");
						// A missing list price counts as zero, so a TP-priced line of such a class
						// gets zero prices rather than nulls.
						lstPrice = (lstPrice == null) ? BigDecimal.ZERO : lstPrice;
						rs.close();
						// Example: products A1 and A2 of class C fetch the price once; a product
						// of class D fetches again, and a later product of C fetches again because
						// only the last price is kept. For UC and TP a new PriceValue is built
						// whose prodClsId is not set here, so those sources look up on every
						// record.
						if (price == null || !prodClsId.equals(price.prodClsId)) { //Local cache
							// PP and SP both look up price type "SP" for the ordering unit and
							// Global.GLOBAL_ID with no further qualifier; only the waiter differs.
							if (priceSource.equals("PP")) {
								if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID, "SP", null,
																					 prodClsId, holder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								price = (PriceValue) holder.value;
							}
							else if (priceSource.equals("SP")) {
								if (!salesPriceHome.get(unitId, Global.GLOBAL_ID, "SP", null,
																				prodClsId, holder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								price = (PriceValue) holder.value;
							}
							else if (priceSource.equals("UC")) {
								// Unit cost serves as both unit and final price with a discount
								// rate of one; the tax rate is not set in this branch.
								VariantHolder tmpHolder = new VariantHolder();
								if (!stockCostHome.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
																						 tmpHolder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								price = new PriceValue();
								price.unitPrice = (BigDecimal) tmpHolder.value;
								price.discountRate = BigDecimal.ONE;
								price.finalPrice = (BigDecimal) tmpHolder.value;
							}
							else if (priceSource.equals("TP")) {
								// Example: LST_PRICE 12.50 gives UNIT_PRICE 12.50, DISC_RATE 1,
								// FNL_PRICE 12.50 and TAX_RATE 0.
								price = new PriceValue();
								price.unitPrice = lstPrice;
								price.discountRate = BigDecimal.ONE;
								price.finalPrice = lstPrice;
								price.taxRate = BigDecimal.ZERO;
							}
							else {
								// Any other source value falls back to the PB retail price at the
								// stored receiving warehouse, which may be null, and forces the
								// tax rate to zero.
								if (!retailPriceHome.get(unitId, rcvWarehId, "PB", prodClsId,
																				 holder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								price = (PriceValue) holder.value;
								price.taxRate = BigDecimal.ZERO;
							}
						} //Local cache end
						// Ordered QTY, VAL and TAX start at zero because the line was never
						// ordered; the received amounts reach the RCV_* columns through the field
						// map, not through these init values.
						initValues.put("UNIT_PRICE", price.unitPrice);
						initValues.put("DISC_RATE", price.discountRate);
						initValues.put("FNL_PRICE", price.finalPrice);
						initValues.put("VAL", BigDecimal.ZERO);
						initValues.put("QTY", BigDecimal.ZERO);
						initValues.put("TAX_RATE", price.taxRate);
						initValues.put("TAX", BigDecimal.ZERO);
						return false;
					}
					catch (Exception ex) {
						// Every failure, including the not-split-enabled IllogicException, is
						// rethrown as a DataException carrying only its message, the one exception
						// type this hook declares.
						throw new DataException(ex.getMessage());
					}
				}
			} //class DetailAdapter
			// One adapter serves the whole fillIn call; building it looks up four waiters and
			// prepares the product query.
			resolveHelper.listener = new DetailAdapter();
			resolveHelper.initValues = initValues;
			map = new HashMap();
			resolveHelper.map = map;
			// The submitted QTY, VAL, TAX and MKV are routed into RCV_QTY, RCV_VAL, RCV_TAX and
			// RCV_MKV, so the ordered columns keep their values.
			map.put("RCV_QTY", "QTY");
			map.put("RCV_VAL", "VAL");
			map.put("RCV_TAX", "TAX");
			map.put("RCV_MKV", "MKV");
			// Rows are matched on UNIT_ID, IBO_NUM and PROD_ID; the first array names the value
			// fields read from each submitted record.
			resolveHelper.fillIn(iboDtlRs, new String[] {
													 "QTY", "VAL", "TAX", "MKV"}, new String[] {"UNIT_ID", "IBO_NUM", "PROD_ID"});
			// Cleared because the same map object is reused for the BXI mapping below; leaving
			// these entries in would carry the detail routing over.
			map.clear();
			//Aggregate
			ResolveHelper.Aggregate aggregates[] = new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0, "RCV_QTY",
																			"TTL_RCV_QTY"),
					new ResolveHelper.Aggregate(0, "RCV_VAL",
																			"TTL_RCV_VAL"),
					new ResolveHelper.Aggregate(0, "RCV_TAX",
																			"TTL_RCV_TAX"),
					new ResolveHelper.Aggregate(0, "RCV_MKV",
																			"TTL_RCV_MKV")
			};
			// Rolls the updated RCV_* columns up into the header totals TTL_RCV_*. It runs after
			// fillIn so the new values are included.
			resolveHelper.aggregate(aggregates, "IBO");
			// Recomputes the received weight TTL_RCV_WGT from RCV_QTY of the lines.
			DocumentCalculator.weigh(TxUnit.getConnection(),
															 "IBO",
															 "IBO_DTL",
															 new String[] {
															 "UNIT_ID", "IBO_NUM"},
															 new Object[] {
															 unitId, iboNum},
															 "TTL_RCV_WGT",
															 "RCV_QTY");

			//Process IBO_BXI
			resolveHelper.table = "IBO_BXI";
			// A separate init map, so detail prices left in initValues never reach BXI inserts.
			HashMap bxiInitValues = new HashMap();
			// BXI rows are written only for orders using BXI; otherwise iboBxiRs is not used at
			// all.
			if (bxiEnabled) {
				class BxiAdapter extends ResolveAdapter {
					public BxiAdapter() throws Exception {}

					/**
					 * New BXI rows start with BOX zero so that only RCV_BOX carries the received
					 * count; the same SPL_ENABLED guard as for detail lines applies.
					 */
					public boolean beforeInsert(Record record) throws DataException {
						try {
							//Check whether spl_enabled of ibc is TRUE when allowing split.
							if (!splEnabled) {
								throw new IllogicException(
										MessageFormat.format(resourceBundle.getString(
										"MSG_DOC_IS_NOT_SPL_ENABLED"),
																				 DataModel.getDefault().getCaption(
										"IBC"), ibcNum));
							}

							bxiInitValues.put("BOX", BigDecimal.ZERO);
							return false;
						}
						catch (Exception ex) {
							throw new DataException(ex.getMessage());
						}
					}
				}
				resolveHelper.listener = new BxiAdapter();
				resolveHelper.initValues = bxiInitValues;
				map.put("RCV_BOX", "QTY");
				// BXI rows are matched on the full assortment key: unit, order, class, color,
				// edition and EGN_STR.
				resolveHelper.fillIn(iboBxiRs, new String[] {"QTY"}, new String[] {"UNIT_ID", "IBO_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
				map.clear();
				ResolveHelper.Aggregate[] aggreBxis = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0,
																				"RCV_BOX", "TTL_RCV_BOX")};
				// Sums RCV_BOX into the header's TTL_RCV_BOX.
				resolveHelper.aggregate(aggreBxis, "IBO");
			}
			//Checks if the products that the received quantity is greater than the
			//delivered quantity are prohibited.
			SysParameterHome sysParameterHome = WaiterFactory.
					getWaiter(SysParameterHome.class);
			if (BoolStr.getBoolean(sysParameterHome.getValue(
					"IBO_EXCESS_PERMITTED"))) {
				// Lists lines with a nonzero ordered quantity whose received quantity now exceeds
				// it, e.g. QTY 10 and RCV_QTY 12. Lines with QTY 0, such as ones this receipt
				// added, are left out.
				stmt.prepare("SELECT C.PROD_ID, C.PROD_CODE FROM " +
										 "((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))" +
										 "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))" +
										 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND B.QTY <> 0 " +
										 "AND (B.RCV_QTY - B.QTY > 0) "
						);
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				rs = stmt.executeQuery();
				ArrayList receivQtyExcessProds = new ArrayList();
				while (rs.next()) {
					String prodCode = rs.getString("PROD_CODE");
					// Only products present in this submission are reported, so an over-received
					// line from an earlier receipt does not block this one.
					if (iboDtlRs.locate(0, "PROD_ID", rs.getBigDecimal("PROD_ID"), 0) >= 0) {
						receivQtyExcessProds.add(prodCode);
					}
				}
				rs.close();
				if (receivQtyExcessProds != null && receivQtyExcessProds.size() > 0) {
					// The message is the bundle text followed by the sorted product codes, ten per
					// line.
					StringBuffer message = new StringBuffer(resourceBundle.getString(
							"MSG_DELIV_QTY_EXCEEDS_LIMIT"));
					String prodCodeLst[] = (String[]) receivQtyExcessProds.toArray(new String[0]);
					Arrays.sort(prodCodeLst);
					// Example with 12 codes: a line separator comes before code 0 and before code
					// 10, and ", " before every other code, giving a break, ten codes separated by
					// commas, a break, and the last two codes.
					for (int i = 0; i < prodCodeLst.length; i++) {
						if (i % 10 == 0) {
							message.append(System.getProperty("line.separator"));
						}
						if (i % 10 != 0) {
							message.append(", ");
						}
						message.append(prodCodeLst[i]);
					}
					// The assembled text is used as the MessageFormat pattern itself, with the IBO
					// caption and the order number as arguments.
					throw new IllogicException(MessageFormat.format(message.toString(),
							DataModel.getDefault().getCaption("IBO"), iboNum));
				}
			}
			// sdmrEnabled starts as the parameter and is narrowed below to "parameter on and goods
			// still in transit"; every later branch reads the narrowed value.
			boolean sdmrEnabled = BoolStr.getBoolean(sysParameterHome.getValue(
					"INTERNAL_ORDER_SDMR_ENABLED"));

			//Checks whether some delivered quantity is still not received
			if (sdmrEnabled) {

				// Counts lines of this uncancelled order whose positive delivered quantity exceeds
				// the received one, with nulls as zero. Example: DELIV_QTY 10 and RCV_QTY 8
				// counts, 10 and 10 does not, and a line never delivered does not.
				stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO A INNER JOIN IBO_DTL B ON " +
										 "(A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
										 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.CANCELLED = :CANCELLED " +
										 "AND B.DELIV_QTY > 0 AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) > $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				stmt.setString("CANCELLED", "F");
				rs = stmt.executeQuery();
				if (rs.next() && rs.getInt("CNT") > 0) {
					sdmrEnabled = true;
				}
				else {
					sdmrEnabled = false;
				}
				rs.close();
			}

			//Registers or deregisters pending stock of transfer orders
			if (iboKind.equals("T")) {
				// Transfer orders only. While goods remain in transit, the submitted received set
				// is registered as IT pending at the receiving warehouse with the flag true; once
				// everything is received, the IT pending of this order is deregistered there.
				if (bxiEnabled) { //Assorted stocked
					AssortedStockHome assortedStockHome =
							WaiterFactory.getWaiter(
							AssortedStockHome.class);
					if (sdmrEnabled) {
						if (!assortedStockHome.registerPending(receivingWarehouseId, "IT", "IBO",
								unitId, iboNum, iboBxiRs, true, errors)) {
							throw new Exception(errors.value);
						}
					}
					else {
						if (!assortedStockHome.deregisterPending(receivingWarehouseId, "IT", "IBO",
								unitId, iboNum, errors)) {
							throw new Exception(errors.value);
						}
					}
				}
				else { //Unassorted stocked
					StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
					if (sdmrEnabled) {
						if (!stockHome.registerPending(receivingWarehouseId, "IT", "IBO", unitId,
								iboNum, iboDtlRs, true, errors)) {
							throw new Exception(errors.value);
						}
					}
					else {
						if (!stockHome.deregisterPending(receivingWarehouseId, "IT", "IBO", unitId,
								iboNum, errors)) {
							throw new Exception(errors.value);
						}
					}
				}
			}
			//Detaches the received boxes
			BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
			BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(
					BoxedStockHome.class);
			if (receivingWarehouseId != null) {
				// For each submitted box: detach it from this order at the receiving warehouse as
				// IT, then unlink its pending CM entry there. The first failure stops the loop and
				// the whole receive rolls back.
				for (int i = 0; i < iboBoxRs.recordCount(); i++) {
					if (!boxHome.detach(iboBoxRs.getRecord(i).getField("BOX_CODE").
															getString(), "IBO", unitId, iboNum,
															receivingWarehouseId, "IT", errors)) {
						throw new Exception(errors.value);
					}
					if (!boxedStockHome.unlinkPending(receivingWarehouseId,
																						"CM",
																						"IBO",
																						unitId,
																						iboNum,
																						iboBoxRs.getRecord(i).getField(
																								"BOX_CODE").getString(),
																						errors)) {
						throw new Exception(errors.value);
					}
				}
			}

			// Contract calls are keyed by {unit, IBC_NUM} from the order header.
			InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);
			Object[] toKey = new Object[] {
					unitId, ibcNum};

			//Posts the remaining quantities to the contract admeasure
			if (!sdmrEnabled) {
				// Runs only when no goods remain in transit: lines whose ordered and received
				// quantities differ are posted to the contract admeasure. Example: QTY 10 with
				// RCV_QTY 7 posts 3, QTY 10 with no receipt posts 10, and an over-receipt of 12
				// posts -2.
				RecordSet ibcAdsStkRs = new RecordSet();
				stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
										 "(A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM " +
										 "((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
										 "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
										 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
										 "AND A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) <> 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibcAdsStkRs);

				// The BXI remainder is BOX minus RCV_BOX, computed the same way.
				RecordSet ibcAdsBxiRs = new RecordSet();
				stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
										 "A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY " +
										 "FROM IBO_BXI A INNER JOIN PROD_CLS B ON " +
										 "(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND " +
										 "A.IBO_NUM = :IBO_NUM AND A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX) <> 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibcAdsBxiRs);

				// Posting depends on the detail set alone; a BXI-only remainder with no detail
				// remainder is not posted.
				if (ibcAdsStkRs.recordCount() > 0) {
					if (!internalContractHome.postAdmeasure(toKey,
							new RecordSet[] {ibcAdsStkRs, ibcAdsBxiRs}, true, false, true,
							errors)) {
						throw new Exception(errors.value);
					}
				}
			}

			// The contract's own receive step gets the submitted data whichever SDMR outcome
			// applied.
			if (!internalContractHome.receive(toKey, originalData, errors)) {
				throw new Exception(errors.value);
			}

			if (iboKind.equals("T") && !sdmrEnabled) {
				// A fully settled transfer order registers a transfer-difference event when any
				// line's delivered and received quantities differ. The first matching row supplies
				// the header totals and the contract's DR_DIFF_JGD; the detail join only filters.
				stmt.prepare("SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, C.DR_DIFF_JGD " +
										 "FROM ((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)) " +
										 "INNER JOIN IBC C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) " +
										 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
										 "AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				rs = stmt.executeQuery();
				if (rs.next()) {
					TdfEventHome tdfEventHome = WaiterFactory.getWaiter(
							TdfEventHome.class);
					// The event key repeats the (unit, "IBO", order) triple for both the source
					// and the target document; restartReceive and reverseReceive deregister with
					// the same array.
					Object[] key1 = new Object[] {
							unitId, "IBO", iboNum, unitId, "IBO", iboNum
					};
					HashMap values1 = new HashMap();
					BigDecimal deliveryWarehouseId1 = rs.getBigDecimal("DELIV_WAREH_ID");
					BigDecimal receivingWarehouseId1 = rs.getBigDecimal("RCV_WAREH_ID");
					BigDecimal totalDeliveryQuantity = rs.getBigDecimal("TTL_DELIV_QTY");
					BigDecimal totalReceivingQuantity = rs.getBigDecimal("TTL_RCV_QTY");
					String drDiffJgd = rs.getString("DR_DIFF_JGD");
					rs.close();
					values1.put("DR_DIFF_JGD", drDiffJgd);
					values1.put("DELIV_WAREH_ID", deliveryWarehouseId1);
					values1.put("RCV_WAREH_ID", receivingWarehouseId1);
					values1.put("TTL_DELIV_QTY", totalDeliveryQuantity);
					values1.put("TTL_RCV_QTY", totalReceivingQuantity);
					if (!tdfEventHome.register(key1, values1, errors)) {
						throw new Exception(errors.value);
					}
				}
			}
			// Transfer order with goods still in transit: the order goes back to DD with no state
			// guard, admeasuring restarts on the contract, and a new receiving task is registered
			// for the delivered-minus-received amounts with AUTO_EXEC false. reverseReceive
			// accepts DD under SDMR for this reason.
			if (iboKind.equals("T") && sdmrEnabled ) {
				stmt.prepare(
						"UPDATE IBO SET PROGRESS = :NEW_PROGRESS " +
						"WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				stmt.setString("NEW_PROGRESS", "DD");
				stmt.executeUpdate();
				if (!internalContractHome.startAdmeasure(toKey, sdmrEnabled, errors)) {
					throw new Exception(errors.value);
				}
				checkDocumentWithFlag( key,  Boolean.valueOf(false) );
			}

			stmt.close();
			//Broadcasts messages
			SysMessageHome messageHome = WaiterFactory.getWaiter(
					SysMessageHome.class);
			// Both warehouses are notified; the last argument carries the order key as
			// UNIT_ID=...;IBO_NUM=....
			messageHome.broadcast("INTERNAL_ORDER_RECEIVED",
														unitId, receivingWarehouseId, new Object[] {
														iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
			messageHome.broadcast("INTERNAL_ORDER_DELIVERED",
														unitId, deliveryWarehouseId, new Object[] {
														iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);

			return true;
		}
		catch (Exception ex) {
			// ExceptionFormat writes the failure text into errors, and setRollback marks the
			// shared transaction so the update and every call made above are rolled back together.
			ExceptionFormat.format(ex, errors);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes a delivery. The order goes back from DD to DG, the contract's delivery is reversed,
	 * the undelivered remainders are posted again, boxes move from in-transit back to confirming,
	 * and for transfer orders pending stock moves from IT back to EP and CM. details is a
	 * RecordSet[3] of detail, BXI and box rows; its amounts are then written into the DELIV_*
	 * columns, and the receiving task is removed last.
	 */
	public boolean reverseDeliver(Object currKey,
			Object details, VariantHolder<String> error) {
		try {
			BigDecimal unitId = BigDecimal.class.cast(((Object[]) currKey)[0]);
			String iboNum = String.class.cast(((Object[]) currKey)[1]);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only an effective, uncancelled, unsuspended order in DD (PROGRESS_DELIVERY)
			// qualifies; it moves to DG (PROGRESS_DELIVERING).
			stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
									 "AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
									 "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED " +
									 "AND EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", PROGRESS_DELIVERING);
			stmt.setString("PROGRESS", PROGRESS_DELIVERY);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
																												new Object[] {
																												DataModel.getDefault().getCaption("IBO"), iboNum}
						));
			}

			// Any line with a nonzero received quantity blocks the reversal with the same message
			// as the state guard; the exception also rolls back the state update above.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID " +
									 "AND IBO_NUM = :IBO_NUM AND $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)<>0");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			if (rs.next() && (rs.getInt("CNT") > 0)) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
																												new Object[] {
																												DataModel.getDefault().getCaption("IBO"), iboNum}
						));
			}
			rs.close();
      
			stmt.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID " +
									 "FROM (IBO A INNER JOIN IBC B ON " +
									 "(A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
									 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			rs = stmt.executeQuery();
			rs.next();
			BigDecimal dlWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			// A null warehouse stands for the ordering unit in the box and stock calls below.
			if (dlWarehId == null) dlWarehId = unitId;
			if (rcvWarehId == null) rcvWarehId = unitId;
			boolean bxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");
			String ibcNum = rs.getString("IBC_NUM");
			rs.close();
      
			/**
			 * 0-details;1-bxiDetails;2-admeasureBoxDetails
			 */
			RecordSet iboDetails = RecordSet.class.cast( ( (RecordSet[]) details)[0]);
			RecordSet bxiDetails = RecordSet.class.cast( ( (RecordSet[]) details)[1]);
			RecordSet admeasureBoxDetails = RecordSet.class.cast( ( (RecordSet[]) details)[2]);

			// Remaining undelivered quantities
			RecordSet admDetails = new RecordSet();
			// Undelivered remainder per line, read before the submitted details are written back:
			// QTY 10 with DELIV_QTY 6 gives 4, with DELIV_QTY null gives 10; zero remainders are
			// left out.
			stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
									 "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY " +
									 "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON " +
									 "(A.PROD_ID = B.PROD_ID))" +
									 "INNER JOIN PROD_CLS C " +
									 "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
									 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
									 "AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admDetails);

			RecordSet admBxiDetails = new RecordSet();
			// The BXI remainder is BOX minus DELIV_BOX with the same null and zero rules.
			stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
									 "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
									 "(A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY " +
									 "FROM IBO_BXI A INNER JOIN PROD_CLS B ON " +
									 "(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
									 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
									 "AND (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiDetails);

			RecordSet admitBoxDetails = new RecordSet();
			// Closed CM boxes tied to this order, one row each with BOX 1; those named in the
			// submitted box set are removed next.
			stmt.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX "+
									"WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "+
									"AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED AND STK_TYPE = :STK_TYPE");
			stmt.setString("DOC_TYPE", "IBO");
			stmt.setBigDecimal("DOC_UNIT_ID", unitId);
			stmt.setString("DOC_NUM", iboNum);
			stmt.setString("CLOSED", "T");
			stmt.setString("STK_TYPE", BOX_STOCK_TYPE_CONFIRMING);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admitBoxDetails);
			// The removal walks from the last record down, so deleting record i never shifts the
			// indexes still to be visited.
			if (admitBoxDetails.recordCount() > 0) {
				// remove boxes that are already in the submitted box details
				for (int i = admitBoxDetails.recordCount() - 1; i >= 0; i--) {
					if (admeasureBoxDetails.locate(0,
																				 "BOX_CODE",
																				 admitBoxDetails.getRecord(i).getField("BOX_CODE").toString(),
																				 0) >= 0) {
						admitBoxDetails.delete(i);
					}
				}
			}

			InternalContractHome internalContractHome = WaiterFactory.getWaiter(
					InternalContractHome.class);
			// The contract reversal receives the caller's details unchanged.
			if (!internalContractHome.reverseDeliver(new Object[] {unitId, ibcNum},
					details,
					error)) {
				throw new Exception(error.value);
			}

			// Posting happens when any of the three sets has rows, so a remainder that exists only
			// in BXI rows or boxes is enough.
			if ( (admDetails.recordCount() > 0) || (admBxiDetails.recordCount() > 0) ||
					(admitBoxDetails.recordCount() > 0)) {
				if (!internalContractHome.postAdmeasure(
						new Object[] {unitId, ibcNum},
						new RecordSet[] {admDetails, admBxiDetails,
						admitBoxDetails},
						false, true, false, error)) {
					throw new Exception(error.value);
				}
			}

			BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
			// All boxes of this order return to CM at any warehouse (null), and are then detached
			// from the in-transit stock at the receiving warehouse.
			if (!boxHome.reattachByDoc("IBO",
																 unitId,
																 iboNum,
																 null,
																 BOX_STOCK_TYPE_CONFIRMING, error)) {
				throw new Exception(error.value);
			}
			if ( (rcvWarehId != null) &&
					!boxHome.detachByDoc("IBO",
															 unitId,
															 iboNum,
															 rcvWarehId,
															 BOX_STOCK_TYPE_IN_TRANSIT, error)) {
				throw new Exception(error.value);
			}

			// Register stock
			if (iboKind.equals(INTERNAL_ORDER_KIND_TRANSPORT)) {
				// Loads the full BOX count of every BXI line, not the remainder, for the pending
				// registration.
				if (bxiEnable) {
					stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, " +
											 "A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
											 "FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = " +
											 "B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID " +
											 "AND A.IBO_NUM = :IBO_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiDetails);

					// Drop the IT pending at the receiving warehouse, then register EP there and
					// CM at the delivering warehouse, both for full ordered amounts: the same
					// pending pair that check and confirm register.
					if (! WaiterFactory.getWaiter(
							AssortedStockHome.class).deregisterPending(rcvWarehId,
							BOX_STOCK_TYPE_IN_TRANSIT,
							"IBO",
							unitId,
							iboNum,
							error)) {
						throw new Exception(error.value);
					}

					if (! WaiterFactory.getWaiter(
							AssortedStockHome.class).registerPending(rcvWarehId,
							BOX_STOCK_TYPE_EPENDING,
							"IBO",
							unitId,
							iboNum,
							admBxiDetails,
							false,
							error)) {
						throw new Exception(error.value);
					}

					if (! WaiterFactory.getWaiter(
							AssortedStockHome.class).registerPending(dlWarehId,
							BOX_STOCK_TYPE_CONFIRMING,
							"IBO",
							unitId,
							iboNum,
							admBxiDetails,
							false,
							error)) {
						throw new Exception(error.value);
					}
				}
				else {

					// Plain stock uses the full ordered QTY of every line.
					RecordSet recs = new RecordSet();
					stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
											 "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = " +
											 "B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = " +
											 "C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID " +
											 "AND A.IBO_NUM = :IBO_NUM ");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);

					if (! WaiterFactory.getWaiter(StockHome.class).
							deregisterPending(rcvWarehId,
																BOX_STOCK_TYPE_IN_TRANSIT,
																"IBO",
																unitId,
																iboNum,
																error)) {
						throw new Exception(error.value);
					}

					if (! WaiterFactory.getWaiter(StockHome.class).
							registerPending(rcvWarehId,
															BOX_STOCK_TYPE_EPENDING,
															"IBO",
															unitId,
															iboNum,
															recs,
															false,
															error)) {
						throw new Exception(error.value);
					}

					if (! WaiterFactory.getWaiter(StockHome.class).
							registerPending(dlWarehId,
															BOX_STOCK_TYPE_CONFIRMING,
															"IBO",
															unitId,
															iboNum,
															recs,
															false,
															error)) {
						throw new Exception(error.value);
					}

				}
			}

			// Submit details
			ResolveHelper rh = new ResolveHelper();
			// The submitted QTY, VAL, TAX and MKV go into the DELIV_* columns and are then summed
			// into the TTL_DELIV_* header totals and the delivered weight.
			HashMap map = new HashMap();
			String[] flds = {
					"QTY", "VAL", "TAX", "MKV"};
			ResolveHelper.Aggregate[] afs = {
					new ResolveHelper.Aggregate(0, "DELIV_QTY",
																			"TTL_DELIV_QTY"),
					new ResolveHelper.Aggregate(0, "DELIV_VAL",
																			"TTL_DELIV_VAL"),
					new ResolveHelper.Aggregate(0, "DELIV_TAX",
																			"TTL_DELIV_TAX"),
					new ResolveHelper.Aggregate(0, "DELIV_MKV",
																			"TTL_DELIV_MKV")
			};
			rh.db = TxUnit.getConnection();
			rh.table = "IBO_DTL";
			HashMap foreignKeys = new HashMap();
			foreignKeys.put("UNIT_ID", unitId);
			foreignKeys.put("IBO_NUM", iboNum);
			rh.foreignKeyValues = foreignKeys;
			rh.map = map;
			map.put("DELIV_QTY", "QTY");
			map.put("DELIV_VAL", "VAL");
			map.put("DELIV_TAX", "TAX");
			map.put("DELIV_MKV", "MKV");
			// No listener or init values are set on this helper, unlike deliver; rows match on
			// unit, order and product.
			rh.fillIn(iboDetails, flds, new String[] {"UNIT_ID", "IBO_NUM", "PROD_ID"});
			// Cleared before the BXI step so that only DELIV_BOX is routed there.
			map.clear();
			rh.aggregate(afs, "IBO");

			DocumentCalculator.weigh(TxUnit.getConnection(),
															 "IBO",
															 "IBO_DTL",
															 new String[] {"UNIT_ID", "IBO_NUM"},
															 new Object[] {unitId, iboNum},
															 "TTL_DELIV_WGT",
															 "DELIV_QTY");

			// With BXI, the submitted box counts go into DELIV_BOX and then into TTL_DELIV_BOX.
			if (bxiEnable) {
				rh.table = "IBO_BXI";
				flds = new String[] {
						"QTY"};
				map.put("DELIV_BOX", "QTY");
				rh.fillIn(bxiDetails, flds, new String[] {"UNIT_ID", "IBO_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
				map.clear();
				afs = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0, "DELIV_BOX",
																				"TTL_DELIV_BOX")
				};
				rh.aggregate(afs, "IBO");
			}

			// The receiving task that deliver registered is removed only after every other step
			// has succeeded.
			deregisterReceivingTask(currKey);

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Moves PROGRESS from DD to RG for an uncancelled, unsuspended order, tells the contract that
	 * receiving started, and removes the goods-receiving task. stopReceive is its inverse.
	 */
	public boolean startReceive(Object currKey, VariantHolder<String> error) {
		try {
			BigDecimal unitId  = BigDecimal.class.cast( ( (Object[]) currKey)[0]);
			String     iboNum = String.class.cast( ( (Object[]) currKey)[1]);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(
					"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
					"AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", PROGRESS_RECEIVING);
			stmt.setString("PROGRESS", PROGRESS_DELIVERY);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
						new Object[] {
						DataModel.getDefault().getCaption("IBO"), iboNum}));
			}

			// IBC_NUM keys the contract call; the order is known to exist because the update
			// matched it.
			stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = " +
									 ":UNIT_ID AND IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String ibcNum = rs.getString("IBC_NUM");
			rs.close();

			if (! WaiterFactory.getWaiter(
					InternalContractHome.class).startReceive(
					new Object[] {unitId, ibcNum}, error)) {
				throw new Exception(error.value);
			}

			deregisterReceivingTask(currKey);

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Inverse of startReceive: RG back to DD for an unsuspended order (cancellation is not tested
	 * here), contract stopReceive, and a new receiving task for the outstanding
	 * delivered-minus-received amounts with AUTO_EXEC false.
	 */
	public boolean stopReceive(Object currKey, VariantHolder<String> error) {
		try {
			BigDecimal unitId  = BigDecimal.class.cast( ( (Object[]) currKey)[0]);
			String     iboNum = String.class.cast( ( (Object[]) currKey)[1]);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(
					"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
					"AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS " +
					"AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", PROGRESS_DELIVERY);
			stmt.setString("PROGRESS", PROGRESS_RECEIVING);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
						new Object[] {
						DataModel.getDefault().getCaption("IBO"), iboNum}));
			}

			stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = " +
									 ":UNIT_ID AND IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			String ibcNum = rs.getString("IBC_NUM");
			rs.close();

			if (! WaiterFactory.getWaiter(
					InternalContractHome.class).stopReceive(
					new Object[] {unitId, ibcNum}, error)) {
				throw new Exception(error.value);
			}

			checkDocumentWithFlag(currKey, Boolean.valueOf(false));

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Cancels an order still in PG, CN or CK by marking it CANCELLED and not EFFECTIVE, then
	 * checks the user's privilege and refuses if any line was delivered or received. It then stops
	 * contract admeasuring, clears the pending stock, boxes and admeasure that confirm or check
	 * set up, removes the delivery task, and runs the hook and the audit. resultHolder, when not
	 * null, receives the refreshed order from get.
	 */
	public boolean abolish(Object key, VariantHolder<Object> resultHolder,
												 VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
			String iboNum = (String)(((Object[])key)[1]);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Cancel order
			stmt.prepare("UPDATE IBO SET CANCELLED = :NEW_CANCELLED,"
									 + " EFFECTIVE = :NEW_EFFECTIVE WHERE UNIT_ID = :UNIT_ID"
									 + " AND IBO_NUM = :IBO_NUM AND PROGRESS IN"
									 + " (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED"
									 + " AND CANCELLED = :CANCELLED");
			// The cancel comes first; any later check that throws rolls it back along with
			// everything else.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("PROG_1", "PG");
			stmt.setString("PROG_2", "CN");
			stmt.setString("PROG_3", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("NEW_CANCELLED", "T");
			stmt.setString("NEW_EFFECTIVE", "F");

			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			stmt.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND,"
									 + " A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.PROGRESS"
									 + " FROM (IBO A INNER JOIN IBC B"
									 + " ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))"
									 + "  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");

			// A null warehouse stands for the ordering unit in the privilege and stock calls.
			if (delivWarehId == null) {
				delivWarehId = unitId;
			}
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			String ibcNum = rs.getString("IBC_NUM");
			String progress = rs.getString("PROGRESS");
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");

			rs.close();

			SysParameterHome sysParameter
					= WaiterFactory.getWaiter(SysParameterHome.class);

			SysUserPaHome sysUserPa
					= WaiterFactory.getWaiter(SysUserPaHome.class);

			// INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD chooses the warehouse the user must hold
			// INTERNAL_ORDER_ABOLISH on: DELIVER the delivering one, RECEIVER the receiving one,
			// DELIVER AND RECEIVER both, and any other value at least one of the two.
			String dataPrivilegeField = sysParameter
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

			if (dataPrivilegeField.equals("DELIVER")) {
				if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else
			if (dataPrivilegeField.equals("RECEIVER")) {
				if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else
			if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) {
				// Short-circuit: the receiving warehouse is validated only after the delivering
				// one passes, and errorHolder keeps the message of the one that failed.
				if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)
						|| !sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else
			if (!sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", delivWarehId, errorHolder)
					&& !sysUserPa.validate(null, "INTERNAL_ORDER_ABOLISH", rcvWarehId, errorHolder)) {
				// Reached only when both validations failed; errorHolder then holds the
				// receiving-warehouse message.
				throw new Exception(errorHolder.value);
			}

			// The order itself was marked cancelled by the update above. Any detail line with a nonzero
			// delivered or received quantity blocks the abolish.
			stmt.prepare("SELECT COUNT(*) AS CNT FROM IBO A INNER JOIN IBO_DTL B"
								 + " ON(A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)"
								 + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM"
								 + " AND A.CANCELLED = :CANCELLED"
								 + " AND (B.DELIV_QTY <> 0 OR B.RCV_QTY <> 0)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("CANCELLED", "T");

			ResultSet rs2 = stmt.executeQuery();

			// A line blocks only when DELIV_QTY or RCV_QTY is non-null and nonzero; a null
			// compared with 0 is not true in SQL and does not block.
			if (rs2.next()) {
				if (rs2.getInt("CNT") > 0) {
					throw new IllogicException(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
							DataModel.getDefault().getCaption("IBO"), iboNum));
				}
			}

			rs2.close();

			// Stop admeasuring on the contract
			InternalContractHome internalContract = WaiterFactory.getWaiter(InternalContractHome.class);

			Object[] contractKey = new Object[] {unitId, ibcNum};

			// Admeasuring stops on the contract named in the order, with the flag false.
			if (!internalContract.stopAdmeasure(contractKey, false, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Clear pending
			String pendingRegisterPoint = sysParameter
					.getValue("IBO_PENDING_STOCK_REGISTER_POINT");

			// Pending stock and admeasure exist when confirm set them (register point CN, order in
			// CN) or once the order is CK. Only transfer orders hold pending stock. Examples:
			// point CN, progress CN, kind T clears; another point with progress CN clears nothing;
			// progress CK with kind T clears under any point.
			if (((pendingRegisterPoint.equals("CN") && progress.equals("CN"))
					 || progress.equals("CK")) && iboKind.equals("T")) {
				if (bxiEnabled) {
					AssortedStockHome assortedStock
							= WaiterFactory
							.getWaiter(AssortedStockHome.class);

					if (!assortedStock.deregisterPending(delivWarehId, "CM",
																							 "IBO", unitId, iboNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					if (!assortedStock.deregisterPending(rcvWarehId, "EP",
																							 "IBO", unitId, iboNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				} else {
					StockHome stock = WaiterFactory.getWaiter(StockHome.class);

					if (!stock.deregisterPending(delivWarehId, "CM",
																			 "IBO", unitId, iboNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					if (!stock.deregisterPending(rcvWarehId, "EP",
																			 "IBO", unitId, iboNum, errorHolder)) {
						throw new Exception(errorHolder.value);
					}
				}
			}

			// Unattach boxes
			if (progress.equals("CK") && iboKind.equals("T")) {
				// Only CK transfer orders release their CM boxes here; check is where the CM boxes
				// are reattached.
				BoxHome box
						= WaiterFactory.getWaiter(BoxHome.class);
				if (!box.unattachByDoc("IBO", unitId, iboNum, null, "CM", errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Reverse the admeasure
			if (((pendingRegisterPoint.equals("CN") && progress.equals("CN"))
					 || progress.equals("CK")) && iboKind.equals("T")) {
				// Under the same condition, the full ordered amounts, BXI boxes and open (CLOSED
				// F) boxes are handed to reverseAdmeasure on the contract.
				RecordSet product = new RecordSet();

				stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY, A.VAL,"
										 + " A.TAX, A.MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B"
										 + " ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C"
										 + " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID"
										 + " AND A.IBO_NUM = :IBO_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), product);

				RecordSet bxi = new RecordSet();

				stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID,"
										 + " A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY,"
										 + " A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B"
										 + " ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
										 + " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxi);

				RecordSet box = new RecordSet();

				stmt.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX"
										 + " WHERE DOC_TYPE = :DOC_TYPE"
										 + " AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM"
										 + " AND CLOSED = :CLOSED");
				stmt.setString("DOC_TYPE", "IBO");
				stmt.setBigDecimal("DOC_UNIT_ID", unitId);
				stmt.setString("DOC_NUM", iboNum);
				stmt.setString("CLOSED", "F");

				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), box);

				if (!internalContract.reverseAdmeasure(contractKey, new RecordSet[] {
																							 product, bxi, box},
																							 errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Removes the goods-delivery task that check registered.
			checkDocument(key);

			// Runs WedgeManager under this method's qualified name with the order key, before the
			// audit entry is written.
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".abolish",
											 key);

			// Audit log
			Object[] auditParams = new Object[] {WaiterFactory.getSession()
					.getContext().getTopic("OWNER_CODE"), iboNum};

			WaiterFactory.getWaiter(SysAuditHome.class)
					.audit(unitId, "INTERNAL_ORDER_ABOLISH", auditParams);

			// With no resultHolder the call reports success; otherwise the result of reading the
			// order back through InternalOrderHome.get is returned as is.
			return (resultHolder == null) ? true : WaiterFactory.getWaiter(
					InternalOrderHome.class).get(key, resultHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves an effective order from CK to DG, tells the contract delivery started, and removes the
	 * goods-delivery task registered at check. stopDeliver reverses all three steps.
	 */
	public boolean startDeliver(Object key, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
			String iboNum = (String)(((Object[])key)[1]);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Start delivering
			stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
									 + " AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
									 + " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			// Every condition must hold for the row to change: effective, uncancelled, unsuspended
			// and in CK.
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", "DG");
			stmt.setString("PROGRESS", "CK");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");

			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = :UNIT_ID"
									 + " AND IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			String ibcNum = rs.getString("IBC_NUM");

			rs.close();

			InternalContractHome internalContract = WaiterFactory.getWaiter(InternalContractHome.class);

			if (!internalContract.startDeliver(new Object[] {unitId, ibcNum},
																						errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// The delivery task goes only after the contract accepted the start.
			checkDocument(key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Returns a DG order to CK, calls the contract's stopDeliver, and registers the goods-delivery
	 * task again with AUTO_EXEC false.
	 */
	public boolean stopDeliver(Object key, VariantHolder<String> errorHolder) {
		try {
			BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
			String iboNum = (String)(((Object[])key)[1]);
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Stop delivering
			stmt.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
									 + " AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
									 + " AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", "CK");
			stmt.setString("PROGRESS", "DG");
			stmt.setString("SUSPENDED", "F");
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");

			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			stmt.prepare("SELECT IBC_NUM FROM IBO  WHERE UNIT_ID = :UNIT_ID"
									 + " AND IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			String ibcNum = rs.getString("IBC_NUM");

			rs.close();

			InternalContractHome internalContract = WaiterFactory.getWaiter(InternalContractHome.class);

			if (!internalContract.stopDeliver(new Object[] {unitId, ibcNum},
																					 errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// Boolean.FALSE puts AUTO_EXEC into the task, whereas check's null leaves it out.
			registerDeliveryTask(key, Boolean.FALSE);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses check: CK back to CN with EFFECTIVE F and the checker fields cleared, followed by
	 * the privilege check and a test that nothing was delivered or received. When the register
	 * point is not CN, it removes the CM/EP pending of transfer orders and reverses the contract
	 * admeasure that check posted. CM boxes are always unattached and the delivery task removed.
	 */
	public boolean uncheck(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String iboNum = (String) ((Object[]) params)[1];

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// 更新IBO表
			namedStatement.prepare(
					"UPDATE IBO "
							+ "SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL "
							+ "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS "
							+ "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			namedStatement.setString("PROGRESS", "CK");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_PROGRESS", "CN");
			namedStatement.setString("NEW_EFFECTIVE", "F");
			// The update runs before the privilege and quantity checks; a failure in either throws
			// and rolls it back.
			if (namedStatement.executeUpdate() == 0) { // 校验是否可以解检
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("IBO"),
								iboNum));
			}

			// 查寻IBO表
			namedStatement.prepare(
					"SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID "
							+ "FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			String ibcNum = resultSet.getString("IBC_NUM");
			BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
			if (delivWarehId == null) {
				delivWarehId = unitId;
			}
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}
			boolean bxiEnabled = BoolStr.getBoolean(resultSet.getString("BXI_ENABLED"));
			String iboKind = resultSet.getString("IBO_KIND");
			resultSet.close();

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			// Same privilege rule as abolish, using the action INTERNAL_ORDER_UNCHECK.
			String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// 解检此单据的前置操作
			if (privilegeField.equals("DELIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("DELIVER AND RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)
						|| !sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", delivWarehId, errorHolder)
						&& !sysUserPaHome.validate(null, "INTERNAL_ORDER_UNCHECK", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// 校验是否存在数量不为0的明细
			namedStatement.prepare(
					"SELECT COUNT(*) AS CNT "
							+ "FROM IBO_DTL "
							+ "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND (DELIV_QTY <> 0 OR RCV_QTY <> 0)");
			// A line blocks only when DELIV_QTY or RCV_QTY is non-null and nonzero.
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			ResultSet resultSetDetail = namedStatement.executeQuery();
			if (resultSetDetail.next()) {
				if (resultSetDetail.getInt("CNT") > 0) {
					throw new IllogicException(
							MessageFormat.format(
									DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
									DataModel.getDefault().getCaption("IBO"),
									iboNum));
				}
			}
			resultSetDetail.close();

			// 登记点不为CN且单据类型为T时，注销待处理库存
			String pendingRegisterPoint = sysParameterHome.getValue("IBO_PENDING_STOCK_REGISTER_POINT");
			// Mirrors check, which registers CM at the delivering warehouse and EP at the
			// receiving one under this same condition.
			if (!pendingRegisterPoint.equals("CN")) {
				if (iboKind.equals("T")) {
					if (bxiEnabled) {
						if (!WaiterFactory.getWaiter(AssortedStockHome.class).deregisterPending(delivWarehId, "CM", "IBO", unitId, iboNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						if (!WaiterFactory.getWaiter(AssortedStockHome.class).deregisterPending(rcvWarehId, "EP", "IBO", unitId, iboNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					} else {
						if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(delivWarehId, "CM", "IBO", unitId, iboNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						if (!WaiterFactory.getWaiter(StockHome.class).deregisterPending(rcvWarehId, "EP", "IBO", unitId, iboNum, errorHolder)) {
							throw new Exception(errorHolder.value);
						}
					}
				}
			}

			// 查询明细数据
			RecordSet recordSetDetail = new RecordSet();
			// Full ordered amounts are loaded for the reversal.
			namedStatement.prepare(
					"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV "
							+ "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetDetail);
			// 查询BXI表
			RecordSet recordSetBxi = new RecordSet();
			namedStatement.prepare(
					"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
							+ "FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetBxi);
			// 查询DOC_BOX表
			RecordSet recordSetBox = new RecordSet();
			// Open boxes (CLOSED F) of the order, one row each with BOX 1.
			namedStatement.prepare(
					"SELECT DISTINCT BOX_CODE, 1 AS BOX "
							+ "FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
			namedStatement.setString("DOC_TYPE", "IBO");
			namedStatement.setBigDecimal("DOC_UNIT_ID", unitId);
			namedStatement.setString("DOC_NUM", iboNum);
			namedStatement.setString("CLOSED", "F");
			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSetBox);
			// 使用BoxHome中的解关Box方法
			if (!WaiterFactory.getWaiter(BoxHome.class).unattachByDoc("IBO", unitId, iboNum, null, "CM", errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			// 内部合同冲销，登记点为CN时不冲销
			if (!pendingRegisterPoint.equals("CN")) {
				if (!WaiterFactory.getWaiter(InternalContractHome.class).reverseAdmeasure(new Object[]{unitId, ibcNum}, new RecordSet[]{recordSetDetail, recordSetBxi, recordSetBox}, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Removes the delivery task that check registered.
			this.checkDocument(params);

			// wedge
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".uncheck", params);

			// 审计
			Object[] temp;
			temp = new Object[]{WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"),
					iboNum};
			// The audit entry carries the session's OWNER_CODE and the order number.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
					"INTERNAL_ORDER_UNCHECK",
					temp);

			// 查寻
			return valueHolder == null ? true : WaiterFactory.getWaiter(InternalOrderHome.class).get(params, valueHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED on any uncancelled, unsuspended order whose progress is not RD, checks the
	 * user's privilege, and suspends the delivery and receiving tasks filed under the units owning
	 * the two warehouses. resume undoes it.
	 */
	public boolean suspend(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String iboNum = (String) ((Object[]) params)[1];

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// 更新
			namedStatement.prepare(
					"UPDATE IBO "
							+ "SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS <> :PROGRESS "
							+ "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			// Every progress value except RD may be suspended.
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			namedStatement.setString("PROGRESS", "RD");
			namedStatement.setString("SUSPENDED", "F");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "T");
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
								DataModel.getDefault().getCaption("IBO"),
								iboNum));
			}

			// 执行查询调入方单位ID和调出方单位ID
			namedStatement.prepare(
					"SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID " +
							"FROM ((IBO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) " +
							"WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			ResultSet resultSet = namedStatement.executeQuery();
			// Two left joins to WAREH give the owner of each warehouse; a missing owner falls back
			// to the ordering unit, the same rule the task helpers use.
			resultSet.next();
			BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivUnitId = resultSet.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
			resultSet.close();
			if (delivUnitId == null) {
				delivUnitId = unitId;
			}
			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}
			namedStatement.close();

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// 挂起此单据的前置操作
			if (privilegeField.equals("DELIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("DELIVER AND RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)
						|| !sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", delivWarehId, errorHolder)
						&& !sysUserPaHome.validate(null, "INTERNAL_ORDER_SUSPEND", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// Delivery task first, then receiving task; a false from either aborts and rolls back,
			// the SUSPENDED flag included.
			if (!WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).suspend(delivUnitId, "IBO", unitId, iboNum, null, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class).suspend(rcvUnitId, "IBO", unitId, iboNum, null, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// 审计
			Object[] temp;
			temp = new Object[]{WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"),
					iboNum};
			// Audit comes before the hook here.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "INTERNAL_ORDER_SUSPEND",
					temp);

			// wedge
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".suspend", params);

			// 查寻
			return valueHolder == null ? true : WaiterFactory.getWaiter(InternalOrderHome.class).get(params, valueHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED on an uncancelled, suspended order whatever its progress, checks privilege,
	 * resumes both tasks, and writes the audit and runs the hook.
	 */
	public boolean resume(Object params, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
			String iboNum = (String) ((Object[]) params)[1];

			NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
			// 更新
			namedStatement.prepare(
					"UPDATE IBO "
							+ "SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM "
							+ "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			namedStatement.setString("SUSPENDED", "T");
			namedStatement.setString("CANCELLED", "F");
			namedStatement.setString("NEW_SUSPENDED", "F");
			// Zero rows means the order is missing, cancelled or not suspended.
			if (namedStatement.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
								DataModel.getDefault().getCaption("IBO"),
								iboNum));
			}

			// 执行查询调入方单位ID和调出方单位ID
			namedStatement.prepare(
					"SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID " +
							"FROM ((IBO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) " +
							"LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) " +
							"WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			namedStatement.setBigDecimal("UNIT_ID", unitId);
			namedStatement.setString("IBO_NUM", iboNum);
			ResultSet resultSet = namedStatement.executeQuery();
			resultSet.next();
			BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delivWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal delivUnitId = resultSet.getBigDecimal("DELIV_UNIT_ID");
			BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
			resultSet.close();
			if (delivUnitId == null) {
				delivUnitId = unitId;
			}
			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}
			namedStatement.close();

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			String privilegeField = sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// 解挂此单据的前置操作
			if (privilegeField.equals("DELIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else if (privilegeField.equals("DELIVER AND RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)
						|| !sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			} else {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", delivWarehId, errorHolder)
						&& !sysUserPaHome.validate(null, "INTERNAL_ORDER_RESUME", rcvWarehId, errorHolder)) {
					throw new Exception(errorHolder.value);
				}
			}

			// The task owners are resolved as in suspend, so the same tasks are resumed.
			if (!WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).resume(delivUnitId, "IBO", unitId, iboNum, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class).resume(rcvUnitId, "IBO", unitId, iboNum, errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			// 审计
			Object[] temp;
			temp = new Object[]{WaiterFactory.getSession().getContext()
					.getTopic("OWNER_CODE"),
					iboNum};
			WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "INTERNAL_ORDER_RESUME",
					temp);

			// wedge
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".resume", params);

			// 查寻
			return valueHolder == null ? true : WaiterFactory.getWaiter(InternalOrderHome.class).get(params, valueHolder, errorHolder);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Header select with captions: unit code and name from SYS_UNIT, contract flags from IBC, each
	 * warehouse's number from SYS_UNIT_OWNER through its WAREH owner, warehouse names from
	 * SYS_UNIT, and operator and checker numbers and names. Every join except SYS_UNIT is outer,
	 * so orders with missing warehouses or people still appear. No WHERE clause is attached.
	 */
	private static final String orderHeaderQuery = "SELECT A.UNIT_ID,"
			+ " B.UNIT_CODE, B.UNIT_NAME,"
			+ " A.IBO_NUM, A.DOC_DATE, A.IBC_NUM,"
			+ " A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID,"
			+ " A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME,"
			+ " A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED, A.DELIV_MTHD,"
			+ " A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM,"
			+ " C.PLAN_CTRL, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV,"
			+ " A.TTL_WGT,"
			+ " A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, A.TTL_DELIV_VAL,"
			+ " A.TTL_DELIV_TAX, A.TTL_DELIV_MKV, A.TTL_DELIV_WGT,"
			+ " A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL,"
			+ " A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT,"
			+ " A.OPR_ID, J.PRSNL_NUM AS OPR_NUM, K.FULL_NAME AS OPR_NAME, A.OP_TIME,"
			+ " A.CHKR_ID, L.PRSNL_NUM AS CHKR_NUM, M.FULL_NAME AS CHKR_NAME, A.CHK_TIME,"
			+ " A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
			+ " FROM ((((((((((((IBO A" + " INNER JOIN SYS_UNIT B"
			+ " ON (A.UNIT_ID = B.UNIT_ID))"
			+ " LEFT OUTER JOIN IBC C " + "ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM))"
			+ " LEFT OUTER JOIN WAREH E1 ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER D"
			+ " ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT E"
			+ " ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
			+ " LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT_OWNER F"
			+ " ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT G"
			+ " ON (A.RCV_WAREH_ID = G.UNIT_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER J"
			+ " ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL K" + " ON (A.OPR_ID = K.PRSNL_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL_OWNER L"
			+ " ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
			+ " LEFT OUTER JOIN SYS_PRSNL M ON (A.CHKR_ID = M.PRSNL_ID))";

	/**
	 * Detail lines with product code, class code and name, digits, color, edition and spec, plus
	 * ordered, delivered and received amounts; no filter is attached.
	 */
	private static final String orderDetailQuery = "SELECT A.PROD_ID,"
			+ " B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME,"
			+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
			+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE,"
			+ " A.FNL_PRICE, A.TAX_RATE,"
			+ " A.MK_UNIT_PRICE, A.QTY, A.VAL,"
			+ " A.TAX, A.MKV,"
			+ " A.DELIV_QTY, A.DELIV_VAL,"
			+ " A.DELIV_TAX, A.DELIV_MKV,"
			+ " A.RCV_QTY, A.RCV_VAL,"
			+ " A.RCV_TAX, A.RCV_MKV,"
			+ " A.REMARKS"
			+ " FROM (IBO_DTL A"
			+ " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
			+ " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

	/**
	 * BXI lines with class data and SAT number. Prices come from D, which groups detail lines per
	 * order and product class, taking the maximum of each price and the sum of TAX and MKV. When
	 * EGN_STR contains '@', the text after the first '@' is converted to a number and joined to
	 * SYS_UNIT for BXI_UNIT_CODE and BXI_UNIT_NAME; e.g. "X@12" joins unit 12, and a string
	 * without '@' joins nothing.
	 */
	private static final String bxiDetailQuery = "SELECT B.PROD_CLS_ID,"
			+ " C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT,"
			+ " B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, E.SAT_NUM,"
			+ " B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME,"
			+ " B.BOX, B.DELIV_BOX, B.RCV_BOX,"
			+ " B.REMARKS, D.UNIT_PRICE, D.DISC_RATE,"
			+ " D.FNL_PRICE, D.TAX_RATE,"
			+ " D.MK_UNIT_PRICE, D.TAX, D.MKV"
			+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
			+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
			+ " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN (SELECT "
			+ " A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
			+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
			+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
			+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
			+ " SUM(A.MKV) AS MKV"
			+ " FROM IBO_DTL A INNER JOIN PRODUCT B"
			+ " ON (A.PROD_ID = B.PROD_ID) "
			+ "GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
			+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
			+ "$IIF$(" + "$POS$(B.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), " + "NULL" + "))) ";

	private static final String docAttrQuery = "SELECT ATTR_TYPE, ATTR_VAL"
			+ " FROM DOC_ATTR";

	/**
	 * Records a delivery. PROGRESS moves from DG to DD, and the submitted amounts go into DELIV_*
	 * columns, pricing any lines the delivery adds. Over-delivery is checked, transfer-order
	 * pending stock moves from CM/EP to IT, and the delivered boxes are attached at the receiving
	 * warehouse. The undelivered remainders are posted to the contract, the contract's deliver
	 * runs, and a goods-receiving task is registered. detailSets is a RecordSet[3] of details, BXI
	 * rows and box codes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean deliver (Object keyValues,
			Object detailSets, VariantHolder<String> holder) {
		try {

			BigDecimal unitId
					= (BigDecimal)((Object[])keyValues)[0];
			String iboNum = (String)((Object[])keyValues)[1];

			// 更新ibo.progress == DD
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Guard and transition in one statement: only an effective, uncancelled, unsuspended
			// DG order matches.
			statement.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS"
					+ " WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM"
					+ " AND PROGRESS = :PROGRESS"
					+ " AND SUSPENDED = :SUSPENDED"
					+ " AND CANCELLED = :CANCELLED"
					+ " AND EFFECTIVE = :EFFECTIVE");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			statement.setString("NEW_PROGRESS", "DD");
			statement.setString("PROGRESS", "DG");
			statement.setString("SUSPENDED", "F");
			statement.setString("CANCELLED", "F");
			statement.setString("EFFECTIVE", "T");
			if(statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
						DataModel.getDefault().getCaption("IBO"),
						iboNum));
			}

			// 获取发货仓库和收货仓库
			statement.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.SPL_ENABLED "
					+ "FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))"
					+ "  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			if(delivWarehId == null) {
				delivWarehId = unitId;
			}
			if(rcvWarehId == null) {
				rcvWarehId = unitId;
			}

			String ibcNum = rs.getString("IBC_NUM");
			Boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));

			// 获得或取价单位和取价仓库
			BigDecimal priceUnitId = unitId;
			// Prices are looked up for the ordering unit and the receiving warehouse, which has
			// already been defaulted to the unit when null.
			BigDecimal priceWarehId = rcvWarehId;

			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");
			rs.close();

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			String productEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
			// Global-edition mode needs both a non-empty PRODUCT_GLOBAL_EDITION and a true IBO
			// entry in DOC_GLOBAL_EDITION_ENABLED; an empty edition skips reading the code table.
			boolean globalEdition = (productEdition.length()>0) ? BoolStr.getBoolean((new PatternedCodeTable(sysParameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"))).get(new String[] {"IBO"},null)) : false;
			String priceSource = sysParameterHome.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");

			// 填充订单明细
			RecordSet detailSet = ((RecordSet[])detailSets)[0];
			RecordSet bxiSet = ((RecordSet[])detailSets)[1];
			RecordSet boxSet = ((RecordSet[])detailSets)[2];

			ResolveHelper resolveHelper = new ResolveHelper();
			HashMap fieldMap = new HashMap();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "IBO_DTL";
			HashMap foreignKeys = new HashMap();
			foreignKeys.put("UNIT_ID", unitId);
			foreignKeys.put("IBO_NUM", iboNum);
			resolveHelper.foreignKeyValues = foreignKeys;

			// 设置新增记录的默认值
			HashMap detailInit = new HashMap();
			// 设置新增记录的事件监听
			class DetailAdapter extends ResolveAdapter {
				/**
				 * Insert hook for detail lines the delivery adds. Its statement, cached prices and
				 * waiters live for one deliver call; prodPrice and mkPrice hold the last class
				 * priced, so consecutive lines of one class reuse them.
				 */
				NamedStatement statement = new NamedStatement(TxUnit.getConnection());
				ResultSet resultSet;

				/**
				 * Loaded on the first insert in global mode: this order's existing lines whose
				 * product has the global edition, with their prices.
				 */
				RecordSet detailPrices = null;
				BigDecimal prodClsId = null;
				BigDecimal colorId = null;
				BigDecimal specId = null;
				BigDecimal lstPrice;

				PurchasePriceHome purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
				SalesPriceHome salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
				RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
				StockCostHome stockCostHome = WaiterFactory.getWaiter(StockCostHome.class);

				VariantHolder<PriceValue> priceHolder = new VariantHolder<PriceValue>();
				PriceValue prodPrice = new PriceValue();
				PriceValue mkPrice = new PriceValue();

				VariantHolder<BigDecimal> unitCostHolder = new VariantHolder<BigDecimal>();
				VariantHolder<String> errorHolder = new VariantHolder<String>();

				public DetailAdapter() throws Exception {

					purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
					retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
					salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
					stockCostHome = WaiterFactory.getWaiter(StockCostHome.class);
					this.statement.prepare(
							"SELECT A.PROD_CLS_ID, A.COLOR_ID, A.SPEC_ID, A.EDITION, B.LST_PRICE "
							+ "FROM PRODUCT A "
							+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
							+ "WHERE PROD_ID = :PROD_ID");
				}

				public boolean beforeInsert(Record record) throws DataException {
					try {
						statement.setBigDecimal("PROD_ID",
								record.getField("PROD_ID").getNumber());
						resultSet = statement.executeQuery();
						// An unknown product leaves class, color and spec null; unless a
						// global-edition line matches first, such a line is rejected below.
						if (resultSet.next()) {
							prodClsId = resultSet.getBigDecimal("PROD_CLS_ID");
							colorId = resultSet.getBigDecimal("COLOR_ID");
							specId = resultSet.getBigDecimal("SPEC_ID");
							lstPrice = resultSet.getBigDecimal("LST_PRICE");
							lstPrice = (null != lstPrice) ? lstPrice : BigDecimal.ZERO;
						} else {
							prodClsId = null;
							colorId = null;
							specId = null;
						}
						resultSet.close();

						// 清空取价结果
						detailInit.put("VAL", BigDecimal.ZERO);
						detailInit.put("QTY", BigDecimal.ZERO);
						detailInit.put("TAX", BigDecimal.ZERO);
						detailInit.put("MKV", BigDecimal.ZERO);

						// In global mode a new line takes the prices of an existing global-edition
						// line with the same class, color and spec. Example: delivering another
						// edition of a class, color and spec the order already holds in the global
						// edition copies that line's UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE
						// and MK_UNIT_PRICE, and skips both the price lookup and the SPL_ENABLED
						// test.
						if(globalEdition) {
							if(detailPrices == null) {
								// 抓取全部收货情况
								NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());
								detailStatement.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE "
										+ "FROM IBO_DTL A "
										+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
										+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND B.EDITION = :EDITION");
								detailStatement.setBigDecimal("UNIT_ID", unitId);
								detailStatement.setString("IBO_NUM", iboNum);
								detailStatement.setString("EDITION", productEdition);
								ResultSet detailRs = detailStatement.executeQuery();
								detailPrices = new RecordSet();
								RecordSetHelper.loadFromResultSet(detailRs, detailPrices);
								// A separate statement is used so the adapter's product query
								// stays prepared for the next record.
								detailStatement.close();
							}

							// 查找明细
							int index = detailPrices.locate(
									0,
									new String[]{"PROD_CLS_ID","COLOR_ID","SPEC_ID"},
									new Object[]{prodClsId, colorId, specId}, 0);
							if(index >= 0) {
								Record detailRecord = detailPrices.getRecord(index);

								detailInit.put("UNIT_PRICE", detailRecord.getField("UNIT_PRICE").getNumber());
								detailInit.put("DISC_RATE", detailRecord.getField("DISC_RATE").getNumber());
								detailInit.put("FNL_PRICE", detailRecord.getField("FNL_PRICE").getNumber());
								detailInit.put("TAX_RATE", detailRecord.getField("TAX_RATE").getNumber());
								detailInit.put("MK_UNIT_PRICE", detailRecord.getField("MK_UNIT_PRICE").getNumber());
								return false;
							}
						}

						// 参数决定是否需要填充明细价格
						if (!splEnabled || prodClsId == null) {
							// The message names the IBO caption and order number, whereas the BXI
							// hook names the contract.
							throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("IBO"), iboNum));
						}

						// Prices are fetched only when the class changes from the last one priced;
						// prodPrice starts empty, so the first line always fetches.
						if(!prodClsId.equals(prodPrice.prodClsId)) {
							// The PB retail price at the receiving warehouse is always fetched
							// first and kept as mkPrice; its unit price becomes MK_UNIT_PRICE
							// whatever the price source.
							if(!retailPriceHome.get(priceUnitId,priceWarehId,"PB", prodClsId, priceHolder, errorHolder)) {
								throw new Exception(errorHolder.value);
							}

							mkPrice = priceHolder.value;

							if(priceSource.equals("PP")) {	//采购价
								if(!purchasePriceHome.get(priceUnitId,Global.GLOBAL_ID,"SP",null, prodClsId, priceHolder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}

								prodPrice = priceHolder.value;
							} else if(priceSource.equals("SP")) {	//销售价
								if(!salesPriceHome.get(priceUnitId,Global.GLOBAL_ID,"SP",null, prodClsId, priceHolder, errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								prodPrice = priceHolder.value;
							} else if(priceSource.equals("UC")) {	//单位成本
								if(!stockCostHome.getByUnit(priceUnitId,Global.GLOBAL_ID, prodClsId, unitCostHolder,errorHolder)) {
									throw new Exception(errorHolder.value);
								}
								// Unit cost serves as unit and final price with a discount rate of
								// one; its tax rate is not set here.
								prodPrice = new PriceValue();
								prodPrice.unitPrice = unitCostHolder.value;
								prodPrice.discountRate = BigDecimal.ONE;
								prodPrice.finalPrice = unitCostHolder.value;

							} else if(priceSource.equals("TP")) {	//零售价
								// Example: LST_PRICE 8 gives UNIT_PRICE 8, DISC_RATE 1, FNL_PRICE
								// 8 and TAX_RATE 0; a missing list price gives zeros.
								prodPrice = new PriceValue();
								prodPrice.unitPrice = lstPrice;
								prodPrice.discountRate = BigDecimal.ONE;
								prodPrice.finalPrice = lstPrice;
								prodPrice.taxRate = BigDecimal.ZERO;
							} else {	//米表价，即零售价，费含税
								// prodPrice and mkPrice become the same object here, so zeroing
								// taxRate also changes mkPrice; only mkPrice.unitPrice is read
								// later, so MK_UNIT_PRICE is unaffected.
								prodPrice = mkPrice;
								prodPrice.taxRate = BigDecimal.ZERO;
							}

						}

						// 将取得的价格信息填充到明细初始化
						detailInit.put("UNIT_PRICE", prodPrice.unitPrice);
						detailInit.put("DISC_RATE", prodPrice.discountRate);
						detailInit.put("FNL_PRICE", prodPrice.finalPrice);

						detailInit.put("TAX_RATE", prodPrice.taxRate);
						detailInit.put("MK_UNIT_PRICE", mkPrice.unitPrice);

						return false;
					} catch (Exception ex ) {
						throw new DataException(ex.getMessage());
					}
				}
			}

			// One adapter serves the whole fillIn call, so its cache spans every record of this
			// delivery.
			resolveHelper.listener = new DetailAdapter();
			resolveHelper.initValues = detailInit;
			resolveHelper.map = fieldMap;

			// The submitted QTY, VAL, TAX and MKV go into the DELIV_* columns; rows match on unit,
			// order and product.
			fieldMap.put("DELIV_QTY", "QTY");
			fieldMap.put("DELIV_VAL", "VAL");
			fieldMap.put("DELIV_TAX", "TAX");
			fieldMap.put("DELIV_MKV", "MKV");
			resolveHelper.fillIn(detailSet, new String[]{"QTY", "VAL", "TAX", "MKV"}, new String[]{"UNIT_ID", "IBO_NUM", "PROD_ID"});
			// Cleared so the BXI step below starts from an empty mapping.
			fieldMap.clear();

			// 计算订单合计值
			ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
			// The updated DELIV_* columns are summed into the header's TTL_DELIV_* totals,
			// followed by the delivered weight.
			aggregates[0] = new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY");
			aggregates[1] = new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL");
			aggregates[2] = new ResolveHelper.Aggregate(0, "DELIV_TAX", "TTL_DELIV_TAX");
			aggregates[3] = new ResolveHelper.Aggregate(0, "DELIV_MKV", "TTL_DELIV_MKV");
			resolveHelper.aggregate(aggregates, "IBO");

			// 更新重量
			DocumentCalculator.weigh(TxUnit.getConnection(), "IBO", "IBO_DTL", new String[]{"UNIT_ID", "IBO_NUM"}, new Object[]{unitId, iboNum}, "TTL_DELIV_WGT", "DELIV_QTY");

			// 填充箱码明细
			if (bxiEnabled) {
				// 设置新增记录的默认值
				HashMap bxiInit = new HashMap();
				// 设置新增记录的事件监听
				class BxiAdapter extends ResolveAdapter {

					public BxiAdapter() throws Exception {
					}

					public boolean beforeInsert(Record record) throws DataException {
						try {
							// Unlike the detail hook there is no pricing; new BXI rows just start
							// with BOX zero, subject to the contract's SPL_ENABLED.
							if (!splEnabled) {
								throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("IBC"), ibcNum));
							}
							bxiInit.put("BOX", BigDecimal.ZERO);
							return false;
						} catch (Exception ex ) {
							throw new DataException(ex.getMessage());
						}
					}
				}

				resolveHelper.listener = new BxiAdapter();
				resolveHelper.initValues = bxiInit;
				// The table is switched after the listener and init map are set, all before
				// fillIn; the foreign-key map set for IBO_DTL still applies.
				resolveHelper.table = "IBO_BXI";

				fieldMap.put("DELIV_BOX", "QTY");
				resolveHelper.fillIn(bxiSet, new String[]{"QTY"}, new String[]{"UNIT_ID", "IBO_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
				fieldMap.clear();

				// 计算订单合计箱数
				aggregates = new ResolveHelper.Aggregate[1];
				aggregates[0] = new ResolveHelper.Aggregate(0, "DELIV_BOX", "TTL_DELIV_BOX");
				resolveHelper.aggregate(aggregates, "IBO");
			}

			// 对发货超出部分进行检查
			if (BoolStr.getBoolean(sysParameterHome.getValue("IBO_EXCESS_PERMITTED"))) {
				ArrayList list;

				// Global mode, first part: over-delivered lines (nonzero QTY, DELIV_QTY above it)
				// that have no global-edition sibling of the same class, color and spec. Second
				// part: global-edition lines whose siblings' combined over-delivery exceeds the
				// global line's QTY. Example: global QTY 5, and siblings delivered 14 of 10 and 13
				// of 12 add 4 + 1 = 5, which is not above 5; with 15 of 10 instead, 6 is flagged.
				if(globalEdition) {
					statement.prepare(
							"SELECT B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION "
							+ "FROM IBO_DTL A "
							+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID_1 "
							+ "AND A.IBO_NUM = :IBO_NUM_1 "
							+ "AND A.QTY <> 0 AND (A.DELIV_QTY - A.QTY > 0) "
							+ "AND NOT EXISTS ("
							+ "SELECT 1 FROM IBO_DTL A2 "
							+ "INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) "
							+ "WHERE A.UNIT_ID = A2.UNIT_ID "
							+ "AND A.IBO_NUM = A2.IBO_NUM "
							+ "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
							+ "AND B.COLOR_ID = B2.COLOR_ID "
							+ "AND B.SPEC_ID = B2.SPEC_ID "
							+ "AND B2.EDITION = :EDITION_1) "
							+ "UNION ALL "
							+ "SELECT B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION "
							+ "FROM ((IBO_DTL A "
							+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
							+ "INNER JOIN IBO_DTL A2 ON (A.UNIT_ID = A2.UNIT_ID AND A.IBO_NUM = A2.IBO_NUM)) "
							+ "INNER JOIN PRODUCT B2 ON (A2.PROD_ID = B2.PROD_ID) "
							+ "WHERE A.UNIT_ID = :UNIT_ID_2 "
							+ "AND A.IBO_NUM = :IBO_NUM_2 "
							+ "AND B.EDITION = :EDITION_2 "
							+ "AND B.PROD_CLS_ID = B2.PROD_CLS_ID "
							+ "AND B.COLOR_ID = B2.COLOR_ID "
							+ "AND B.SPEC_ID = B2.SPEC_ID "
							+ "AND B.EDITION <> B2.EDITION "
							+ "GROUP BY B.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY "
							+ "HAVING SUM($IIF$(A2.DELIV_QTY > A2.QTY, A2.DELIV_QTY - A2.QTY, 0)) > A.QTY "
							+ "ORDER BY PROD_CODE");

					statement.setBigDecimal("UNIT_ID_1", unitId);
					statement.setBigDecimal("UNIT_ID_2", unitId);
					statement.setString("IBO_NUM_1", iboNum);
					statement.setString("IBO_NUM_2", iboNum);
					statement.setString("EDITION_1", productEdition);
					statement.setString("EDITION_2", productEdition);
					rs = statement.executeQuery();

				} else {
					// 统计超出商品
					statement.prepare(
							"SELECT C.PROD_ID, C.PROD_CODE "
							+ "FROM ((IBO A "
							+ "INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
							+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"
							+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
							+ "AND B.QTY <> 0 AND (B.DELIV_QTY - B.QTY > 0) ");

					// Plain mode: lines with nonzero QTY whose DELIV_QTY now exceeds it, e.g. QTY
					// 5 and DELIV_QTY 7.
					statement.setBigDecimal("UNIT_ID", unitId);
					statement.setString("IBO_NUM", iboNum);
					rs = statement.executeQuery();
				}

				list = new ArrayList();
				while (rs.next()) {
					String prodCode = rs.getString("PROD_CODE");
					// A row is skipped unless this submission has its product. In global mode it also counts
					// when it is a current-edition line whose class/color/spec was submitted. The global
					// query selects PROD_CLS_ID for that lookup.
					if(detailSet.locate(0, "PROD_ID", rs.getBigDecimal("PROD_ID"), 0) < 0
							&& (!globalEdition ||
									!rs.getString("EDITION").equals(productEdition)
											||detailSet.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"}, new Object[]{rs.getBigDecimal("PROD_CLS_ID"), rs.getBigDecimal("COLOR_ID"), rs.getBigDecimal("SPEC_ID")}, 0) < 0)) {
						continue;
					}
					list.add(prodCode);
				}
				rs.close();
				// Same message layout as receive: the codes sorted, ten per line, then used as the
				// format pattern with the IBO caption and number.
				if (list != null && list.size() > 0) { // Throw an exception
					StringBuffer buffer
							= new StringBuffer(resourceBundle.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
					String[] codes = (String[])list.toArray(new String[0]);

					Arrays.sort(codes);
					for (int i = 0; i < codes.length; i ++) {
						if (i % 10 == 0) { // Append line separator
							buffer.append(System.getProperty("line.separator"));
						}
						if (i % 10 != 0) { // Append a ", "
							buffer.append(", ");
						}
						buffer.append(codes[i]);
					}
					throw new IllogicException(MessageFormat.format(buffer.toString(), DataModel.getDefault().getCaption("IBO"), iboNum));
				}
			}

			// 如果为转储单更新仓位数量
			if (iboKind.equals("T")) {
				// Transfer orders: the CM pending at the delivering warehouse and the EP pending
				// at the receiving warehouse are removed, and IT pending for the submitted set is
				// registered at the receiving warehouse.
				if (bxiEnabled) {
					if(!WaiterFactory.getWaiter(AssortedStockHome.class).deregisterPending(
							delivWarehId,"CM","IBO", unitId, iboNum, holder)) {
						throw new Exception(holder.value);
					}
					if(!WaiterFactory.getWaiter(AssortedStockHome.class).deregisterPending(
							rcvWarehId,"EP","IBO", unitId, iboNum, holder)) {
						throw new Exception(holder.value);
					}

					if(!WaiterFactory.getWaiter(AssortedStockHome.class).registerPending(
									rcvWarehId,"IT","IBO", unitId, iboNum,bxiSet,false,holder)) {
						throw new Exception(holder.value);
					}
				} else {
					if(!WaiterFactory.getWaiter(StockHome.class).deregisterPending(
							delivWarehId,"CM","IBO", unitId, iboNum, holder)) {
						throw new Exception(holder.value);
					}
					if(!WaiterFactory.getWaiter(StockHome.class).deregisterPending(
							rcvWarehId,"EP","IBO", unitId, iboNum, holder)) {
						throw new Exception(holder.value);
					}

					if(!WaiterFactory.getWaiter(StockHome.class).registerPending(
									rcvWarehId,"IT","IBO", unitId, iboNum,detailSet,false,holder)) {
						throw new Exception(holder.value);
					}
				}
			}

			BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
			// Every CM box of this order is unattached first; each submitted box is then attached
			// at the receiving warehouse as IT.
			if(!boxHome.unattachByDoc("IBO",unitId,iboNum,null,"CM",holder)) {
					throw new Exception(holder.value);
			}

			if(rcvWarehId!=null) {
					for(int i=0;i<boxSet.recordCount();i++) {
							if(!boxHome.attach(boxSet.getRecord(i).getField("BOX_CODE").getString(), "IBO", unitId, iboNum, rcvWarehId,"IT",false,holder)) {
									throw new Exception(holder.value);
							}
					}
			}

			RecordSet prodQtyRecords = new RecordSet();
			// Undelivered remainder after this delivery: QTY minus DELIV_QTY with nulls as zero.
			// Example: QTY 10 with DELIV_QTY 7 gives 3, and an over-delivery of 12 gives -2; zero
			// remainders are left out.
			statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) AS QTY "
									+ "FROM ((IBO_DTL A "
							+ "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
							+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
							+ "AND (A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodQtyRecords);

			RecordSet bxiRecords = new RecordSet();
			statement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) AS QTY "
					+ "FROM IBO_BXI A "
					+ "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM "
					+ "AND (A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)) <> 0");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecords);

			// 获取箱码
			RecordSet boxRecords = new RecordSet();
			// CM boxes of this order whether closed or not; the ones delivered now are removed
			// below, leaving only the boxes still to go.
			statement.prepare("SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND STK_TYPE = :STK_TYPE");
			statement.setString("DOC_TYPE", "IBO");
			statement.setBigDecimal("DOC_UNIT_ID", unitId);
			statement.setString("DOC_NUM", iboNum);
			statement.setString("STK_TYPE", "CM");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), boxRecords);
			// 过滤本次提交的箱码
			if(boxRecords.recordCount()>0) {
					// The loop walks backwards so that delete(i) does not shift the indexes still
					// to be visited.
					for(int i=boxRecords.recordCount()-1;i>=0;i--) {
							if(boxSet.locate(0,"BOX_CODE", boxRecords.getRecord(i).getField("BOX_CODE").toString(), 0)>=0) {
									boxRecords.delete(i);
							}
					}
			}

			InternalContractHome contractHome = WaiterFactory.getWaiter(InternalContractHome.class);
			Object [] keyArgs = new Object[] {unitId,ibcNum};
			// Posts when any of the three sets still has rows.
			if(prodQtyRecords.recordCount()>0 || bxiRecords.recordCount()>0 || boxRecords.recordCount()>0) {
					if(!contractHome.postAdmeasure(keyArgs,new RecordSet[]{prodQtyRecords,bxiRecords,boxRecords},true,true,false,holder)) {
							throw new Exception(holder.value);
					}
			}

			// The contract's deliver step gets the submitted sets unchanged.
			if(!contractHome.deliver(keyArgs, detailSets, holder)) {
					throw new Exception(holder.value);
			}

			// Registers the goods-receiving task for the delivered-minus-received amounts, leaving
			// AUTO_EXEC out.
			checkDocumentWithFlag(keyValues, null);

			// 广播收货和发货消息
			SysMessageHome sysMessageHome =WaiterFactory.getWaiter(SysMessageHome.class);
			sysMessageHome.broadcast("INTERNAL_ORDER_RECEIVED",unitId,rcvWarehId,new Object[]{iboNum},"UNIT_ID="+unitId+";IBO_NUM="+iboNum);
			sysMessageHome.broadcast("INTERNAL_ORDER_DELIVERED",unitId,delivWarehId,new Object[]{iboNum},"UNIT_ID="+unitId+";IBO_NUM="+iboNum);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, holder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Another handle on the same Res bundle; confirm reads its excess message through this field.
	 */
	private static final ResourceBundle B = ResourceBundle.getBundle(
			InternalOrderWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Order kind whose stock is tracked as pending; reverseDeliver compares against this constant,
	 * while other methods write "T" inline.
	 */
	private static final String INTERNAL_ORDER_KIND_TRANSPORT = "T";

	/**
	 * Progress codes used by reverseDeliver, startReceive and stopReceive; other methods spell the
	 * same codes inline.
	 */
	private static final String PROGRESS_DELIVERY        = "DD";

	private static final String PROGRESS_DELIVERING      = "DG";

	private static final String PROGRESS_RECEIVING       = "RG";

	/**
	 * Stock types used for pending stock and boxes: IT at the receiving warehouse while goods
	 * travel, EP at the receiving warehouse and CM at the delivering warehouse before delivery.
	 */
	private static final String BOX_STOCK_TYPE_IN_TRANSIT      = "IT";

	private static final String BOX_STOCK_TYPE_EPENDING        = "EP";

	private static final String BOX_STOCK_TYPE_CONFIRMING      = "CM";

	/**
	 * A third handle on the same Res bundle.
	 */
	private static final ResourceBundle res =
			ResourceBundle.getBundle(InternalOrderWaiter.class.getPackage().getName()
															 + ".Res");

	// Document Methods:

	public boolean completeReceive(Object keys, VariantHolder<Object> output,
																 VariantHolder<String> errmsg) throws RemoteException {
		// Closes receiving of a transfer order without a further receipt. DD moves to RD, the
		// receiving task and the IT pending are removed, the unreceived remainders are posted to
		// the contract, admeasuring stops, and a transfer-difference event is registered when
		// delivered and received quantities differ. output, when not null, receives the refreshed
		// order.
		try {
			BigDecimal unitId = (BigDecimal)((Object[])keys)[0];
			String iboNum = (String)((Object[])keys)[1];

			// Update ibo progress into 'complete receiving'
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only kind T orders in DD that are effective, uncancelled and unsuspended move to RD.
			stmt.prepare(
					"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND IBO_KIND = :IBO_KIND AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("IBO_KIND", "T");
			stmt.setString("NEW_PROGRESS", "RD"); //receiving is done
			stmt.setString("PROGRESS", "DD"); //delivering is done
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("SUSPENDED", "F");

			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat
																	 .format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"),
						new Object[] {DataModel.getDefault().getCaption("IBO"), iboNum}));

			//Init some variable
			stmt.prepare(
					"SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			// iboNum2 holds IBC_NUM, the key for the contract calls below.
			String iboNum2 = rs.getString("IBC_NUM");
			boolean gbxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal deliverWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String iboKind = rs.getString("IBO_KIND");

			if (receiveWarehId == null) {
				receiveWarehId = unitId;
			}
			if (deliverWarehId == null) {
				deliverWarehId = unitId;
			}
			rs.close();

			//delete TDF_TASK
			deregisterReceivingTask(keys);

			// deregister pending stock task here
			if (iboKind.equals("T")) { //for internal movement order
				// The IT pending registered at deliver is dropped at the receiving warehouse.
				if (gbxiEnable) { //end register assorted stock task
					AssortedStockHome assortedStock = WaiterFactory.
							getWaiter(AssortedStockHome.class);

					if (!assortedStock.
							deregisterPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
																errmsg))
						throw new Exception(errmsg.value);
				}
				else { //end register stock task
					StockHome stock = WaiterFactory.getWaiter(StockHome.class);

					if (!stock.
							deregisterPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
																errmsg))
						throw new Exception(errmsg.value);
				}
			}

			InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);

			RecordSet sproucts = new RecordSet();
			// Unreceived remainder per line, QTY minus RCV_QTY with nulls as zero; e.g. QTY 10
			// with RCV_QTY 6 posts 4.
			stmt.prepare(
					"SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.QTY <> $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sproucts);

			RecordSet sbxis = new RecordSet();
			stmt.prepare(
					"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

			RecordSet[] sdetailList = {sproucts, sbxis};
			// Posted only when some detail line has a remainder; the BXI set is sent along with
			// it.
			if (sproucts.recordCount() > 0) {

				if (!internalContractHome.
						postAdmeasure(new Object[] {unitId, iboNum2}, sdetailList, true,
													false, true, errmsg))
					throw new Exception(errmsg.value);
			}

			// Admeasuring on the contract stops after the final post.
			if (!internalContractHome.
					stopAdmeasure(new Object[] {unitId, iboNum2}, false, errmsg))
				throw new Exception(errmsg.value);

			//if any detail's delivered and received quantities differ, register a TDF event so this document is checked later
			stmt.prepare(
					"SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, C.DR_DIFF_JGD FROM ((IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)) INNER JOIN IBC C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND $IIF$(B.DELIV_QTY IS NULL, 0, B.DELIV_QTY) <> $IIF$(B.RCV_QTY IS NULL, 0, B.RCV_QTY)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet diffRecord = null;
			diffRecord = stmt.executeQuery();
			if (diffRecord.next()) {
				// The event key repeats the (unit, "IBO", order) triple for the source and target
				// document, as in receive.
				TdfEventHome tdfEvent = WaiterFactory.getWaiter(TdfEventHome.class);
				Object[] eventDocRef =
						new Object[] {unitId, "IBO", iboNum, unitId, "IBO", iboNum};
				HashMap eventParams = new HashMap();
				BigDecimal diffDeliverWarehId = diffRecord.getBigDecimal("DELIV_WAREH_ID");
				BigDecimal diffReceiveWarehId = diffRecord.getBigDecimal("RCV_WAREH_ID");
				BigDecimal diffTtlDeliverQty = diffRecord.getBigDecimal("TTL_DELIV_QTY");
				BigDecimal diffTtlReceiveQty = diffRecord.getBigDecimal("TTL_RCV_QTY");
				String diffDrDiffJgd = diffRecord.getString("DR_DIFF_JGD");
				diffRecord.close();

				eventParams.put("DR_DIFF_JGD", diffDrDiffJgd);
				eventParams.put("DELIV_WAREH_ID", diffDeliverWarehId);
				eventParams.put("RCV_WAREH_ID", diffReceiveWarehId);
				eventParams.put("TTL_DELIV_QTY", diffTtlDeliverQty);
				eventParams.put("TTL_RCV_QTY", diffTtlReceiveQty);

				if (! (tdfEvent.register(eventDocRef, eventParams, errmsg)))
					throw new Exception(errmsg.value);
			}

			return output==null?true:
					WaiterFactory.getWaiter(InternalOrderHome.class).
					get(keys, output, errmsg);
		}
		catch (Exception x) {
			ExceptionFormat.format(x, errmsg);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean restartReceive(Object keys, VariantHolder<Object> output,
																VariantHolder<String> errmsg) throws RemoteException {
		// Reopens receiving. RD goes back to DD, and the transfer event that the finished receipt
		// raised is removed. The unreceived remainders are posted with first flag false, where
		// completeReceive passes true, and admeasuring restarts. IT pending is registered again
		// for the delivered-minus-received amounts, and a new receiving task follows.
		try {
			BigDecimal unitId = (BigDecimal)((Object[])keys)[0];
			String iboNum = (String)((Object[])keys)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Only an effective, uncancelled, unsuspended RD order qualifies.
			stmt.prepare(
					"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", "DD"); //delivering is done
			stmt.setString("PROGRESS", "RD"); //receiving is done
			stmt.setString("CANCELLED", "F");
			stmt.setString("EFFECTIVE", "T");
			stmt.setString("SUSPENDED", "F");

			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat
																	 .format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"),
						new Object[] {DataModel.getDefault().getCaption("IBO"), iboNum}));

			//Init some variable
			stmt.prepare(
					"SELECT A.IBC_NUM, A.BXI_ENABLED, A.IBO_KIND, A.RCV_WAREH_ID, A.DELIV_WAREH_ID, B.SPL_ENABLED FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			boolean gbxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal deliverWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			// iboKind2 holds IBC_NUM and is used as the contract key.
			String iboKind2 = rs.getString("IBC_NUM");
			String iboKind = rs.getString("IBO_KIND");

			if (receiveWarehId == null) {
				receiveWarehId = unitId;
			}
			if (deliverWarehId == null) {
				deliverWarehId = unitId;
			}
			rs.close();

			//delete TDF_TASK BECAUSE OF additional DOCUMENT CHECK
			TdfEventHome tdfEvent = WaiterFactory.getWaiter(TdfEventHome.class);
			// This key must equal the one receive and completeReceive registered the event under.
			Object[] eventDocRef =
					new Object[] {unitId, "IBO", iboNum, unitId, "IBO", iboNum};
			// completeReceive and receive register the event only when events are on and some detail's
			// delivered and received quantities differ, so it is removed only then.
			if (eventRaised(stmt, unitId, iboNum) && ! (tdfEvent.deregister(eventDocRef, errmsg)))
				throw new Exception(errmsg.value);
			stmt.close();

			InternalContractHome internalContractHome = WaiterFactory.getWaiter(InternalContractHome.class);

			RecordSet sproucts = new RecordSet();
			stmt.prepare(
					"SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND A.QTY <> $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sproucts);

			RecordSet sbxis = new RecordSet();
			stmt.prepare(
					"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

			RecordSet[] sdetailList = {sproucts, sbxis};
			if (sproucts.recordCount() > 0) {
				if (!internalContractHome.
						postAdmeasure(new Object[] {unitId, iboKind2}, sdetailList, false,
													false, true, errmsg))
					throw new Exception(errmsg.value);
			}

			if (!internalContractHome.
					startAdmeasure(new Object[] {unitId, iboKind2}, false, errmsg))
				throw new Exception(errmsg.value);

			// register task stock

			if (iboKind.equals("T")) { //for internal movement order
				if (gbxiEnable) { //register assorted stock task
					// IT pending is what is still in transit: DELIV_BOX minus RCV_BOX for BXI,
					// DELIV_QTY minus RCV_QTY for plain lines; e.g. 10 delivered and 7 received
					// gives 3. Every line is included, zeros too.
					stmt.
							prepare(
							"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
							"$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX)-$IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX) AS QTY " +
							"FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);

					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sbxis);

					AssortedStockHome assortedStock = WaiterFactory.
							getWaiter(AssortedStockHome.class);
					if (!assortedStock.
							registerPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
															sbxis, false, errmsg))
						throw new Exception(errmsg.value);

				}
				else { //register stock task
					RecordSet sstocks = new RecordSet();
					stmt.
							prepare(
							"SELECT A.PROD_ID, C.STK_ADOPTED, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)-$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY " +
							"FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
							"INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM ");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);

					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), sstocks);

					StockHome stock = WaiterFactory.getWaiter(StockHome.class);

					if (!stock.
							registerPending(receiveWarehId, "IT", "IBO", unitId, iboNum,
															sstocks, false, errmsg))
						throw new Exception(errmsg.value);

				}
			}

			// AUTO_EXEC false on the new receiving task, as in receive and stopReceive.
			checkDocumentWithFlag(keys, Boolean.valueOf(false));

			return output==null?true:
					WaiterFactory.getWaiter(InternalOrderHome.class).
					get(keys, output, errmsg);
		}
		catch (Exception x) {
			ExceptionFormat.format(x, errmsg);

			TxUnit.setRollback();

			return false;
		}
	}

 /**
  * Confirms a PG order, moving it to CN. First it checks privilege and rejects global-edition
  * products when IBO does not allow them. It can delete zero lines and reject an empty order. It
  * refuses products whose quantity across the contract's orders exceeds the contract allowance.
  * With register point CN it also admeasures the contract and registers CM/EP pending stock for
  * transfer orders.
  */
 public boolean confirm(Object param, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ( (Object[]) param)[0];
			String iboNum = (String) ((Object[]) param)[1];
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement.prepare(
					"SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, " +
					"A.BXI_ENABLED, C.IBC_NUM, C.SPL_ENABLED, A.IBO_KIND " +
					"FROM (IBO A INNER JOIN IBC C ON " +
					"(A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);

			ResultSet rs = statement.executeQuery();
			rs.next();
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			String ibcNum = rs.getString("IBC_NUM");
			boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");
			statement.close();
      
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Same privilege rule as abolish, using the action INTERNAL_ORDER_CONFIRM.
			String docDataPrivilegePlan = sysParameter.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			if (docDataPrivilegePlan.equals("DELIVER")) {
				if (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
					throw new Exception(message.value);
			} else if (docDataPrivilegePlan.equals("RECEIVER")){
				if (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message))
					throw new Exception(message.value);
			} else if (docDataPrivilegePlan.equals("DELIVER AND RECEIVER")) {
				if ((! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
						|| (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message)))
					throw new Exception(message.value);
			} else {
				if ((! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
						&& (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message)))
					throw new Exception(message.value);
			}

			// 进行产品全球版次检测
			String globalEdition = sysParameter.getValue("PRODUCT_GLOBAL_EDITION");
			PatternedCodeTable codeTable = new PatternedCodeTable(sysParameter.getValue("DOC_GLOBAL_EDITION_ENABLED"));
			boolean docGlobalEditionEnabled = BoolStr.getBoolean(codeTable.get(new String[]{"IBO"},
																																				 null));
			// With a global edition configured but not enabled for IBO, any line whose product has
			// that edition blocks confirmation.
			if (globalEdition.length() > 0 && docGlobalEditionEnabled == false) {
				statement.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL A " +
													"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
													"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
													"AND B.EDITION = :EDITION");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				statement.setString("EDITION", globalEdition);
				ResultSet errRs = statement.executeQuery();
				if (errRs.next() && errRs.getInt("CNT") > 0)
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
							DataModel.getDefault().getCaption("IBO"),
							iboNum));
			}


			// 是否零数量自动清除
			boolean clearZeroWhenConfirmed = BoolStr.getBoolean(
					new PatternedCodeTable(sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
					.get(new String[]{"IBO"},
							 null));

			// 是否进行无明细检查
			boolean emptyDetailCheck = BoolStr.getBoolean(
					new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					.get(new String[]{"IBO"},
							 null));
      
			// Zero-quantity lines and zero-box BXI rows are deleted before the empty check, so an
			// order of only zero lines counts as empty when both options are on.
			if (clearZeroWhenConfirmed == true) {
				// 清除明细和装箱详情中的零数量
				statement.prepare(
						"DELETE FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND QTY = 0");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				statement.executeUpdate();
				statement.prepare(
						"DELETE FROM IBO_BXI WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND BOX = 0");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				statement.executeUpdate();
			}

			if (emptyDetailCheck == true) {
				// 检查是否空单据
				statement.prepare(
							"SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				ResultSet checkRs = statement.executeQuery();
				// Only the assignment depends on next(); the close and the count test always run,
				// and a count of zero also sets message.value before throwing.
				int detailCount = 0;
				if (checkRs.next())
					detailCount = checkRs.getInt("CNT");
					checkRs.close();
					if (detailCount <= 0) {
						message.value = MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("IBO"),
							iboNum);
							throw new Exception(message.value);
						}
            
			}
      
			// Product keys of this order's lines, used to keep only the relevant rows of the
			// excess query.
			RecordSet iboProd = new RecordSet();
			statement.prepare(
					"SELECT A.PROD_ID, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION " +
					"FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
					"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																				iboProd);
			statement.close();

			// The literal 'F' is put straight into the SQL text for the CANCELLED filter.
			String iboCancelledFalse = "'" + "F" + "'";

			// 查找超出合同数量限制的产品
			boolean ibcEditionEnabled = BoolStr.getBoolean(
					codeTable.get(new String[]{"IBC"},
					null));
			// Global mode (edition set and enabled for IBC), first part: products without a
			// global-edition sibling on the contract whose summed order quantity exceeds the
			// contract line by more than EXBL_RATE of it. The sum takes DELIV_QTY for orders in
			// DD, RD or RG and QTY otherwise, over all uncancelled orders of the contract, this
			// one included. Example: contract QTY 100, rate 0.1, orders total 115: 15 > 10 is
			// flagged, while 108 is not.
			if (globalEdition.length() > 0 && ibcEditionEnabled == true) {

			StringBuffer bf = new StringBuffer();
			bf.append("SELECT D.PROD_ID, D.PROD_CODE, ");
			bf.append("D.PROD_CLS_ID, D.COLOR_ID, ");
			bf.append("D.SPEC_ID, D.EDITION ");
			bf.append("FROM ((IBC A ");
			bf.append("INNER JOIN (");
			bf.append("SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
			bf.append("SUM(");
			bf.append("$IIF$");
			bf.append("(A.PROGRESS IN (");
			bf.append( "'" ).append("DD").append("', ");
			bf.append( "'" ).append("RD").append("', ");
			bf.append( "'" ).append("RG");
			bf.append("'), ");
			bf.append("B.DELIV_QTY, B.QTY)");
			bf.append(") AS IBO_QTY ");
			bf.append("FROM IBO A ");
			bf.append("INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ");
			bf.append("WHERE A.CANCELLED = ").append(iboCancelledFalse).append(" ");
			bf.append("GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID");
			bf.append(") B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
			// Without SPL_ENABLED the join is outer and products missing from the contract (QTY
			// null) are flagged as well; with it, only contract products are checked.
			bf.append(splEnabled ? "INNER JOIN" : "LEFT OUTER JOIN").append(" IBC_DTL C");
			bf.append(" ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM AND B.PROD_ID = C.PROD_ID)) ");

			bf.append("INNER JOIN ");
			bf.append("PRODUCT D ON (B.PROD_ID = D.PROD_ID) ");

			bf.append("WHERE A.UNIT_ID = :UNIT_ID_1 AND ");
			bf.append("A.IBC_NUM = :IBC_NUM_1 AND ");
			bf.append( !splEnabled ? "(C.QTY IS NULL OR " : "");
			bf.append("(B.IBO_QTY - C.QTY > C.QTY * ");
			bf.append("$IIF$");
			bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE))");
			bf.append(splEnabled ? "" : ")");

			bf.append(" AND NOT EXISTS (SELECT 1 ");
			bf.append("FROM IBC_DTL C2 INNER JOIN PRODUCT D2 ON ");
			bf.append("(C2.PROD_ID = D2.PROD_ID) ");
			bf.append("WHERE A.UNIT_ID = C2.UNIT_ID AND A.IBC_NUM = C2.IBC_NUM ");
			bf.append("AND D.PROD_CLS_ID = D2.PROD_CLS_ID AND D.COLOR_ID = D2.COLOR_ID ");
			bf.append("AND D.SPEC_ID = D2.SPEC_ID AND D2.EDITION = :EDITION_1) ");

		 // Second part: for each global-edition contract product, sums over ordered products with
		 // the same class, color and spec. Its own edition and products not on the contract count
		 // in full; other editions count only what exceeds their own allowance QTY*(1+rate).
		 // Example with rate 0: global line QTY 100 ordered 90, plus a sibling of QTY 50 ordered
		 // 70 adding 20, gives 110 > 100, which is flagged.
		 bf.append("UNION ALL ");

		 bf.append( "SELECT C.PROD_ID, C.PROD_CODE, ");
		 bf.append( "C.PROD_CLS_ID, C.COLOR_ID, ");
		 bf.append( "C.SPEC_ID, C.EDITION ");
		 bf.append( "FROM (((IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
		 bf.append( "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ");
		 bf.append( "INNER JOIN ");
		 bf.append( "(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, C.QTY, B.IBO_QTY ");
		 bf.append( "FROM ((IBC A INNER JOIN ");
		 bf.append( "(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
		 bf.append( "SUM(");
		 bf.append("$IIF$");
		 bf.append("(A.PROGRESS IN (");
		 bf.append("'").append( "DD" ).append("', ");
		 bf.append("'").append( "RD" ).append("', ");
		 bf.append("'").append( "RG" ).append("'), ");
		 bf.append("B.DELIV_QTY, B.QTY)");
		 bf.append(") AS IBO_QTY ");
		 bf.append("FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ");
		 bf.append("WHERE A.CANCELLED = '").append( "F" );
		 bf.append("' GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID) B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
		 bf.append("LEFT OUTER JOIN IBC_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM AND B.PROD_ID = C.PROD_ID))");
		 bf.append(") B2 ON (A.UNIT_ID = B2.UNIT_ID AND A.IBC_NUM = B2.IBC_NUM)) ");
		 bf.append("INNER JOIN PRODUCT C2 ON (B2.PROD_ID = C2.PROD_ID) ");
		 bf.append("WHERE A.UNIT_ID = :UNIT_ID_2 AND A.IBC_NUM = :IBC_NUM_2 " );
		 bf.append("AND C.EDITION = :EDITION_2 AND ");
		 bf.append("C.PROD_CLS_ID = C2.PROD_CLS_ID AND C.COLOR_ID = C2.COLOR_ID AND ");
		 bf.append("C.SPEC_ID = C2.SPEC_ID ");
		 bf.append("GROUP BY C.PROD_ID, C.PROD_CODE, C.PROD_CLS_ID, C.COLOR_ID, C.SPEC_ID, C.EDITION, ");
		 bf.append("B.QTY, A.EXBL_RATE ");
		 bf.append("HAVING SUM(");
		 bf.append("$IIF$");
		 bf.append("(B2.QTY IS NULL OR C2.EDITION = C.EDITION, B2.IBO_QTY, ");
		 bf.append("$IIF$");
		 bf.append("(B2.IBO_QTY > B2.QTY * (1 + ");
		 bf.append("$IIF$");
		 bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)), ");
		 bf.append("B2.IBO_QTY - B2.QTY * (1 + ");
		 bf.append("$IIF$");
		 bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)), 0))) > ");
		 bf.append("B.QTY  * (1 + ");
		 bf.append("$IIF$");
		 bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)) ");
		 bf.append("ORDER BY PROD_CODE");

		 statement.prepare(bf.toString());
		 statement.setBigDecimal("UNIT_ID_1", unitId);
		 statement.setBigDecimal("UNIT_ID_2", unitId);
		 statement.setString("IBC_NUM_1", ibcNum);
		 statement.setString("IBC_NUM_2", ibcNum);
		 statement.setString("EDITION_1", globalEdition);
		 statement.setString("EDITION_2", globalEdition);
		 } else {
			 // Plain mode: the same per-product sum and SPL_ENABLED rule, without edition
			 // grouping, compared with D.QTY * EXBL_RATE over the contract line.
			 StringBuffer bf = new StringBuffer();
			 bf.append("SELECT C.PROD_ID, C.PROD_CODE ");
			 bf.append("FROM (((IBC A INNER JOIN ");
			 bf.append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
			 bf.append("SUM(");
			 bf.append("$IIF$");
			 bf.append("(A.PROGRESS IN (");
			 bf.append("'").append( "RD" ).append("', ");
			 bf.append("'").append( "DD" ).append("', ");
			 bf.append("'").append( "RG" ).append("'), ");
			 bf.append("B.DELIV_QTY, B.QTY)");
			 bf.append(") AS IBO_QTY ");
			 bf.append("FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)");
			 bf.append("WHERE A.CANCELLED = ").append( iboCancelledFalse ).append(" ");
			 bf.append("GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID ");
			 bf.append(") B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
			 bf.append("INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))");
			 bf.append(splEnabled ? "INNER JOIN" : "LEFT OUTER JOIN").append(" IBC_DTL D ");
			 bf.append("ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND ");
			 bf.append("B.PROD_ID = D.PROD_ID))");
			 bf.append("WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM AND ");
			 bf.append(splEnabled ? "(B.IBO_QTY - D.QTY > D.QTY * A.EXBL_RATE) " :
								 "(D.QTY IS NULL OR (B.IBO_QTY - D.QTY > D.QTY * A.EXBL_RATE))");

			 statement.prepare(bf.toString());
		 statement.setBigDecimal("UNIT_ID", unitId);
		 statement.setString("IBC_NUM", ibcNum);
		 }

					// The query returns every over-limit product of the contract; the loop keeps
					// only those that concern this order.
					ResultSet checkRs = statement.executeQuery();
					java.util.List list = new ArrayList();
					while (checkRs.next()) {
							String errorProdCode = checkRs.getString("PROD_CODE");
							// A product on this order counts. In global mode a global-edition row
							// also counts when this order has a line of its class, color and spec.
							// Codes already listed are skipped, since the UNION can return one
							// product twice.
							int row = iboProd.locate(0, "PROD_ID", checkRs.getBigDecimal("PROD_ID"), 0);
							if (row < 0) {
								if (globalEdition.length() > 0 && ibcEditionEnabled == true) {
									if (checkRs.getString("EDITION").equals(globalEdition) == true) {
										row = iboProd.locate(0, new String [] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
																			 new Object [] {
																				checkRs.getBigDecimal("PROD_CLS_ID"),
																				checkRs.getBigDecimal("COLOR_ID"),
																				checkRs.getBigDecimal("SPEC_ID")}, 0);
										if (row < 0)
											continue;
									} else {
										continue;
									}
								} else {
									continue;
								}
							}

							if (list.contains(errorProdCode))
								continue;
							list.add(errorProdCode);
						}
						checkRs.close();
						if (list != null && list.size() > 0) {
							 // The message names the IBC caption and contract number, with codes
							 // laid out ten per line as in receive.
							 StringBuffer temp = new StringBuffer(B.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
							 String [] prodArray = (String [])list.toArray(new String[]{});
							 Arrays.sort(prodArray);
							 for (int i = 0; i < prodArray.length; i++) {
								 if (i % 10 == 0) {
										temp.append(System.getProperty("line.separator"));
								 }
								 if (i % 10 != 0) {
										temp.append(", ");
								 }
								 temp.append(prodArray[i]);
							 }
							 throw new IllogicException(MessageFormat.format(temp.toString(),
																							 DataModel.getDefault().getCaption("IBC"),
																							 ibcNum));
						}

				// DocumentChecker is given BOX of IBO_BXI against QTY of IBO_DTL for this order;
				// any exception it throws aborts the confirm.
				if (bxiEnabled == true) {
					// 数量和装箱数量检查
					DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
																								"IBO_BXI", "IBO_DTL",
																								new String [] {"UNIT_ID", "IBO_NUM"},
																								new Object [] {unitId, iboNum},
																								new String [] {"BOX"}, new String [] {"QTY"});
				}

				// The transition comes after all checks: only a PG, unsuspended, uncancelled order
				// moves to CN, and zero rows fails the call, rolling back the deletions above.
				statement.prepare(
						"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND " +
						"PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				statement.setString("PROGRESS", "PG");
				statement.setString("SUSPENDED", "F");
				statement.setString("CANCELLED", "F");
				statement.setString("NEW_PROGRESS", "CN");

				if (statement.executeUpdate() == 0)
					throw new IllogicException(
								 MessageFormat.format(DataModel.getDefault().getSentence(
																			"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
																			DataModel.getDefault().getCaption("IBO"),
																			iboNum));

				// Register point CN means admeasure and pending stock are set at confirm;
				// otherwise check sets them. redo and remove undo this branch.
				if (sysParameter.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN") == true) {
						// ibo detail record set
						RecordSet iboDtl = new RecordSet();
						statement.prepare(
										"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
										"FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
										"INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
										"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
							statement.setBigDecimal("UNIT_ID", unitId);
							statement.setString("IBO_NUM", iboNum);
							RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																								iboDtl);
							// ibo bxi record set
						RecordSet iboBxi = new RecordSet();
						statement.prepare(
										"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
										"FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
										"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
							statement.setBigDecimal("UNIT_ID", unitId);
							statement.setString("IBO_NUM", iboNum);
							RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																								iboBxi);
						// ibo box record set
						RecordSet iboBox = new RecordSet();
						statement.prepare(
										"SELECT DISTINCT BOX_CODE, 1 AS BOX " +
										"FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM " +
										"AND CLOSED = :CLOSED");
							statement.setString("DOC_TYPE", "IBO");
							statement.setBigDecimal("DOC_UNIT_ID", unitId);
							statement.setString("DOC_NUM", iboNum);
							statement.setString("CLOSED", "T");
							RecordSetHelper.loadFromResultSet(statement.executeQuery(),
																								iboBox);
						// Full ordered amounts, BXI boxes and closed boxes are admeasured on the
						// contract.
						InternalContractHome iContract = WaiterFactory.getWaiter(InternalContractHome.class);
						// 分摊实际计量
						if (iContract.admeasure(new Object[]{unitId, ibcNum},
																		new RecordSet[]{iboDtl, iboBxi, iboBox},
																		message) == false)
							throw new Exception(message.value);

						// 移库业务登记待出入库库存
						if (iboKind.equals("T")) {
							// CM pending at the delivering warehouse and EP at the receiving
							// warehouse, both for full ordered amounts.
							if (bxiEnabled == true) {
								// 登记待出库装箱库存
								AssortedStockHome asHome = WaiterFactory.getWaiter(AssortedStockHome.class);
								if (asHome.registerPending(delivWarehId, "CM", "IBO",
																					 unitId, iboNum, iboBxi, false, message) == false)
									throw new Exception(message.value);

								if (asHome.registerPending(rcvWarehId, "EP", "IBO",
																					 unitId, iboNum, iboBxi, false, message) == false)
									throw new Exception(message.value);
							}
							else {
								// 登记待出库数量库存
								StockHome sHome = WaiterFactory.getWaiter(StockHome.class);
								if (sHome.registerPending(delivWarehId, "CM", "IBO",
																					unitId, iboNum, iboDtl, false, message) == false)
									throw new Exception(message.value);

								if (sHome.registerPending(rcvWarehId, "EP", "IBO",
																					unitId, iboNum, iboDtl, false, message) == false)
									throw new Exception(message.value);
							}
						}
				}
				SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);
				messageHome.broadcast("INTERNAL_ORDER_CONFIRMED", unitId, rcvWarehId,
															new Object[] { iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
				messageHome.broadcast("INTERNAL_ORDER_CONFIRMED", unitId, delivWarehId,
															new Object[] { iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
				// The hook runs after the messages; with result null the call just reports
				// success.
				WedgeManager.run(InternalOrderWaiter.class.getName() + ".confirm", param);
				if(result == null)
						 return true;
				InternalOrderHome handle = WaiterFactory.getWaiter(InternalOrderHome.class);
				 return handle.get(param, result, message);
    
		}
		catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Fills the caller's record sets with column layouts only: each query ends in WHERE 1 = 2, so
	 * no rows come back. A null value is replaced by four new TransientRecordSets, null entries
	 * are skipped, and a three-element array leaves the attribute set out.
	 */
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
		try {
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet headerRecordSet = ((RecordSet[])recordSets.value)[0];
			RecordSet detailRecordSet = ((RecordSet[])recordSets.value)[1];
			RecordSet bxiRecordSet = ((RecordSet[])recordSets.value)[2];
			RecordSet docAttrDetailConfigRecordSet
					= ((RecordSet[])recordSets.value).length > 3
							? ((RecordSet[])recordSets.value)[3] : null;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			if (null != headerRecordSet) {
				// Same columns and joins as the header read in get, so the layout matches what get
				// loads.
				statement.prepare("SELECT"
						+ " A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME"
						+ ", A.IBO_NUM, A.DOC_DATE, A.IBC_NUM"
						+ ", A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID"
						+ ", A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME"
						+ ", A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED, A.DELIV_MTHD, A.DELIV_PSTD"
						+ ", A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST, A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM"
						+ ", C.PLAN_CTRL, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL"
						+ ", A.TTL_TAX, A.TTL_MKV, A.TTL_WGT, A.TTL_DELIV_QTY, A.TTL_DELIV_BOX"
						+ ", A.TTL_DELIV_VAL, A.TTL_DELIV_TAX, A.TTL_DELIV_MKV, A.TTL_DELIV_WGT, A.TTL_RCV_QTY"
						+ ", A.TTL_RCV_BOX, A.TTL_RCV_VAL, A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT"
						+ ", A.OPR_ID, J.PRSNL_NUM AS OPR_NUM, K.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID"
						+ ", L.PRSNL_NUM AS CHKR_NUM, M.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS"
						+ ", A.SUSPENDED, A.CANCELLED, A.REMARKS"
						+ " FROM ((((((((((((IBO A"
						+ "	INNER JOIN SYS_UNIT B"
						+ "	ON (A.UNIT_ID = B.UNIT_ID))"
						+ "	LEFT OUTER JOIN IBC C"
						+ "	ON (A.UNIT_ID = C.UNIT_ID"
						+ " AND A.IBC_NUM = C.IBC_NUM))"
						+ "	LEFT OUTER JOIN WAREH E1"
						+ "	ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT_OWNER D"
						+ "	ON (E1.WAREH_ID = D.UNIT_ID"
						+ " AND E1.OWNER_ID = D.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT E"
						+ "	ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
						+ "	LEFT OUTER JOIN WAREH G1"
						+ "	ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT_OWNER F"
						+ "	ON (G1.WAREH_ID = F.UNIT_ID"
						+ " AND G1.OWNER_ID = F.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_UNIT G"
						+ "	ON (A.RCV_WAREH_ID = G.UNIT_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER J"
						+ "	ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL K"
						+ "	ON (A.OPR_ID = K.PRSNL_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER L"
						+ "	ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
						+ "	LEFT OUTER JOIN SYS_PRSNL M"
						+ "	ON (A.CHKR_ID = M.PRSNL_ID))"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), headerRecordSet);
			}
			if (null != detailRecordSet) {
				statement.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT,"
						+ " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
						+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE,"
						+ " A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY, A.VAL, A.TAX,"
						+ " A.MKV, A.DELIV_QTY, A.DELIV_VAL, A.DELIV_TAX, A.DELIV_MKV,"
						+ " A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.RCV_MKV, A.REMARKS"
						+ " FROM (IBO_DTL A INNER JOIN PRODUCT B"
						+ " ON (A.PROD_ID = B.PROD_ID))"
						+ " INNER JOIN PROD_CLS C"
						+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
			}
			if (null != bxiRecordSet) {
				statement.prepare("SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID,"
						+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR,"
						+ " B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY,"
						+ " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX,"
						+ " B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE,"
						+ " D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV"
						+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
						+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
						+ " INNER JOIN PROD_CLS C"
						+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
						+ " LEFT OUTER JOIN (SELECT  A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
						+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
						+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
						+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
						+ " SUM(A.MKV) AS MKV"
						+ " FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
						+ " GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
						+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
						+ " LEFT OUTER JOIN SAT E"
						+ " ON (B.SAT_ID = E.SAT_ID))"
						+ " LEFT OUTER JOIN SYS_UNIT G"
						+ " ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecordSet);
			}
			if (null != docAttrDetailConfigRecordSet) {
				statement.prepare("SELECT ATTR_TYPE, ATTR_VAL"
						+ " FROM DOC_ATTR"
						+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						docAttrDetailConfigRecordSet);
			}
			statement.close();
			return true;
		} catch (Exception e) {
			// Failures only fill errorMessage; there is no transaction work to roll back.
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}	

	/**
	 * Loads one order: the header, then detail, BXI and attribute rows when the header exists.
	 * recordSets may be null to test existence only, and a null value gets four new
	 * TransientRecordSets. A missing order returns false with MSG_DOC_DOES_NOT_EXIST; other
	 * failures are thrown as RemoteException instead of being returned.
	 */
	public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)(((Object[])key)[0]);
			String iboNum = (String)(((Object[])key)[1]);
			if (null != recordSets && null == recordSets.value) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet headerRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[0] : null;
			RecordSet detailRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[1] : null;
			RecordSet bxiRecordSet = null != recordSets ? ((RecordSet[])recordSets.value)[2] : null;
			RecordSet docAttrDetailConfigRecordSet
					= null != recordSets && ((RecordSet[])recordSets.value).length > 3
							? ((RecordSet[])recordSets.value)[3] : null;
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME"
					+ ", A.IBO_NUM, A.DOC_DATE, A.IBC_NUM"
					+ ", A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, E1.OWNER_ID AS DELIV_WAREH_OWNER_ID"
					+ ", A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME"
					+ ", A.IBO_KIND, C.DR_DIFF_JGD, C.MULTI_IMPL, C.IMPL_BY_INS, C.IS_SPOT, C.SPL_ENABLED"
					+ ", A.DELIV_MTHD, A.DELIV_PSTD, A.DELIV_PVN, A.DELIV_CTY, A.DELIV_DIST"
					+ ", A.DELIV_ADDR, A.RCVR_NAME, A.RCVR_TEL_NUM, C.PLAN_CTRL, A.BXI_ENABLED"
					+ ", A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_TAX, A.TTL_MKV"
					+ ", A.TTL_WGT, A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, A.TTL_DELIV_VAL, A.TTL_DELIV_TAX"
					+ ", A.TTL_DELIV_MKV, A.TTL_DELIV_WGT, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL"
					+ ", A.TTL_RCV_TAX, A.TTL_RCV_MKV, A.TTL_RCV_WGT, A.OPR_ID, J.PRSNL_NUM AS OPR_NUM"
					+ ", K.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, L.PRSNL_NUM AS CHKR_NUM"
					+ ", M.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED"
					+ ", A.CANCELLED, A.REMARKS"
					+ " FROM ((((((((((((IBO A"
					+ "	INNER JOIN SYS_UNIT B"
					+ "	ON (A.UNIT_ID = B.UNIT_ID))"
					+ "	LEFT OUTER JOIN IBC C"
					+ "	ON (A.UNIT_ID = C.UNIT_ID"
					+ " AND A.IBC_NUM = C.IBC_NUM))"
					+ "	LEFT OUTER JOIN WAREH E1"
					+ "	ON (A.DELIV_WAREH_ID = E1.WAREH_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT_OWNER D"
					+ "	ON (E1.WAREH_ID = D.UNIT_ID"
					+ " AND E1.OWNER_ID = D.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT E"
					+ "	ON (A.DELIV_WAREH_ID = E.UNIT_ID))"
					+ "	LEFT OUTER JOIN WAREH G1"
					+ "	ON (A.RCV_WAREH_ID = G1.WAREH_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT_OWNER F"
					+ "	ON (G1.WAREH_ID = F.UNIT_ID"
					+ " AND G1.OWNER_ID = F.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_UNIT G"
					+ "	ON (A.RCV_WAREH_ID = G.UNIT_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER J"
					+ "	ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL K"
					+ "	ON (A.OPR_ID = K.PRSNL_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL_OWNER L"
					+ "	ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID))"
					+ "	LEFT OUTER JOIN SYS_PRSNL M"
					+ "	ON (A.CHKR_ID = M.PRSNL_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("IBO_NUM", iboNum);
			ResultSet resultSet = statement.executeQuery();
			boolean found;
			// Without a header set, existence is decided by next() alone and the result set is
			// closed at once.
			if (null != headerRecordSet) {
				RecordSetHelper.loadFromResultSet(resultSet, headerRecordSet);
				found = headerRecordSet.recordCount() > 0;
			} else {
				found = resultSet.next();
				resultSet.close();
			}
			if (found && null != detailRecordSet) {
				// DocProductClassSQLExtender rewrites the base select with the IBO formula and the
				// listed aliases before the key filter is appended.
				statement.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("IBO"), "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT,"
								+ " B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID,"
								+ " A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE,"
								+ " A.TAX_RATE, A.MK_UNIT_PRICE, A.QTY, A.VAL, A.TAX,"
								+ " A.MKV, A.DELIV_QTY, A.DELIV_VAL, A.DELIV_TAX, A.DELIV_MKV,"
								+ " A.RCV_QTY, A.RCV_VAL, A.RCV_TAX, A.RCV_MKV, A.REMARKS"
								+ " FROM (IBO_DTL A INNER JOIN PRODUCT B"
								+ " ON (A.PROD_ID = B.PROD_ID))"
								+ " INNER JOIN PROD_CLS C"
								+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID)", "C;B") + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), detailRecordSet);
			}
			if (found && null != bxiRecordSet) {
				statement.prepare(DocProductClassSQLExtender.extend(
						DocProductClassSQLExtender.getFormula("IBO"), "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID,"
								+ " C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR,"
								+ " B.LINE_NUM, B.SAT_ID, E.SAT_NUM, B.UNIT_QTY,"
								+ " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX,"
								+ " B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE,"
								+ " D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV"
								+ " FROM (((((IBO A INNER JOIN IBO_BXI B "
								+ " ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM))"
								+ " INNER JOIN PROD_CLS C"
								+ " ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN (SELECT  A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID,"
								+ " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"
								+ " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE,"
								+ " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, SUM(A.TAX) AS TAX,"
								+ " SUM(A.MKV) AS MKV"
								+ " FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
								+ " GROUP BY A.UNIT_ID, A.IBO_NUM, B.PROD_CLS_ID) D"
								+ " ON (B.UNIT_ID = D.UNIT_ID AND B.IBO_NUM = D.IBO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))"
								+ " LEFT OUTER JOIN SAT E"
								+ " ON (B.SAT_ID = E.SAT_ID))"
								+ " LEFT OUTER JOIN SYS_UNIT G"
								+ " ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ", "C") + "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecordSet);
			}
			// Attributes are keyed by DOC_TYPE "IBO" and the order key.
			if (found && null != docAttrDetailConfigRecordSet) {
				statement.prepare("SELECT ATTR_TYPE, ATTR_VAL"
						+ " FROM DOC_ATTR"
						+ " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
				statement.setString("DOC_TYPE", "IBO");
				statement.setBigDecimal("DOC_UNIT_ID", unitId);
				statement.setString("DOC_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						docAttrDetailConfigRecordSet);
			}
			statement.close();
			if (!found) {
				errorMessage.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("IBO"), iboNum);
			}
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/*
	 * Lists internal orders of the current owner, restricted by the user's
	 * warehouse privileges and starting date.
	 */
	@Override
	public boolean list(Object key, VariantHolder<Object> rs /*
																														* RecordSet
																														* OUT
																														*/, VariantHolder<String> errMsg /*
																																														 * String
																																														 * OUT
																																														 */)
			throws RemoteException {
		try {
			// rs.value must already hold the RecordSet that receives the rows.
			RecordSet rsl = (RecordSet) rs.value;
			// Build field map...
			HashMap fieldMap = new HashMap();
			// fieldMap translates result field names into the qualified columns that composeSql is
			// given together with key.
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("IBO_NUM", "A.IBO_NUM");
			fieldMap.put("DOC_DATE", "A.DOC_DATE");
			fieldMap.put("IBC_NUM", "A.IBC_NUM");
			fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			fieldMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
			fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fieldMap.put("RCV_WAREH_NUM", "F.UNIT_NUM");
			fieldMap.put("RCV_WAREH_NAME", "G.UNIT_NAME");
			fieldMap.put("DR_DIFF_JGD", "C.DR_DIFF_JGD");
			fieldMap.put("MULTI_IMPL", "C.MULTI_IMPL");
			fieldMap.put("IMPL_BY_INS", "C.IMPL_BY_INS");
			fieldMap.put("IS_SPOT", "C.IS_SPOT");
			fieldMap.put("SPL_ENABLED", "C.SPL_ENABLED");
			fieldMap.put("DELIV_MTHD", "A.DELIV_MTHD");
			fieldMap.put("DELIV_PSTD", "A.DELIV_PSTD");
			fieldMap.put("DELIV_PVN", "A.DELIV_PVN");
			fieldMap.put("DELIV_CTY", "A.DELIV_CTY");
			fieldMap.put("DELIV_DIST", "A.DELIV_DIST");
			fieldMap.put("DELIV_ADDR", "A.DELIV_ADDR");
			fieldMap.put("RCVR_NAME", "A.RCVR_NAME");
			fieldMap.put("RCVR_TEL_NUM", "A.RCVR_TEL_NUM");
			fieldMap.put("BXI_ENABLED", "A.BXI_ENABLED");
			fieldMap.put("TTL_QTY", "A.TTL_QTY");
			fieldMap.put("TTL_BOX", "A.TTL_BOX");
			fieldMap.put("TTL_VAL", "A.TTL_VAL");
			fieldMap.put("TTL_TAX", "A.TTL_TAX");
			fieldMap.put("TTL_MKV", "A.TTL_MKV");
			fieldMap.put("TTL_WGT", "A.TTL_WGT");
			fieldMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
			fieldMap.put("TTL_DELIV_BOX", "A.TTL_DELIV_BOX");
			fieldMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
			fieldMap.put("TTL_DELIV_TAX", "A.TTL_DELIV_TAX");
			fieldMap.put("TTL_DELIV_MKV", "A.TTL_DELIV_MKV");
			fieldMap.put("TTL_DELIV_WGT", "A.TTL_DELIV_WGT");
			fieldMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
			fieldMap.put("TTL_RCV_BOX", "A.TTL_RCV_BOX");
			fieldMap.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
			fieldMap.put("TTL_RCV_TAX", "A.TTL_RCV_TAX");
			fieldMap.put("TTL_RCV_MKV", "A.TTL_RCV_MKV");
			fieldMap.put("TTL_RCV_WGT", "A.TTL_RCV_WGT");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OPR_NUM", "J.PRSNL_NUM");
			fieldMap.put("OPR_NAME", "K.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("CHKR_ID", "A.CHKR_ID");
			fieldMap.put("CHKR_NUM", "L.PRSNL_NUM");
			fieldMap.put("CHKR_NAME", "M.FULL_NAME");
			fieldMap.put("CHK_TIME", "A.CHK_TIME");
			fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldMap.put("PROGRESS", "A.PROGRESS");
			fieldMap.put("SUSPENDED", "A.SUSPENDED");
			fieldMap.put("CANCELLED", "A.CANCELLED");
			fieldMap.put("REMARKS", "A.REMARKS");

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// conds always starts with the owner filter, so later clauses are joined with AND.
			StringBuffer conds = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			VariantHolder allExamined = new VariantHolder();
			VariantHolder exaResults = new VariantHolder();
			SysUserPaHome userPA = WaiterFactory.getWaiter(SysUserPaHome.class);

			// add data privilege
			if (!userPA.examine(null, "INTERNAL_ORDER_VIEW", allExamined, exaResults, errMsg)) {
				throw new Exception(errMsg.value);
			}

			// When the user is not cleared for all warehouses, the examined ids become a literal
			// IN list. Example: ids 3 and 5 under DELIVER give A.DELIV_WAREH_ID IN (3,5), and
			// under the default setting (A.DELIV_WAREH_ID IN (3,5) OR A.RCV_WAREH_ID IN (3,5)).
			if (!(Boolean) allExamined.value) {
				BigDecimal[] ids = (BigDecimal[]) exaResults.value;

				if (conds.length() > 0) {
					conds.append(" AND ");
				}

				StringBuffer bfIds = new StringBuffer();

				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						bfIds.append(",");
					}

					bfIds.append(ids[i]);
				}

				String fieldName = WaiterFactory.getWaiter(SysParameterHome.class)
						.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

				conds.append("(");

				if (fieldName.equals("DELIVER")) {
					conds.append("A.DELIV_WAREH_ID IN (");
					conds.append(bfIds + ")");
				} else if (fieldName.equals("RECEIVER")) {
					conds.append("A.RCV_WAREH_ID IN (");
					conds.append(bfIds + ")");
				} else if (fieldName.equals("DELIVER AND RECEIVER")) {
					conds.append("A.DELIV_WAREH_ID IN (");
					conds.append(bfIds + ") ");
					conds.append("AND A.RCV_WAREH_ID IN (");
					conds.append(bfIds + ")");
				} else { // any other value: deliver or receiver
					conds.append("A.DELIV_WAREH_ID IN (");
					conds.append(bfIds + ") ");
					conds.append("OR A.RCV_WAREH_ID IN (");
					conds.append(bfIds + ")");
				}

				conds.append(")");
			}

			// add date privilege
			VariantHolder result = new VariantHolder();

			if (!userPA.getStartingDate(null, result, errMsg)) {
				throw new Exception(errMsg.value);
			}

			Date start_date = (Date) result.value;

			// A starting date limits DOC_DATE, written as yyyyMMdd inside $STRTODATE$; null means
			// no date limit.
			if (start_date != null) {
				if (conds.length() > 0) {
					conds.append(" AND ");
				}

				conds.append("(A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd").format(start_date)
						+ "'))");
			}

			ProvideHelper
					.composeSql(
							ns,
							"SELECT A.UNIT_ID,"
									+ " B.UNIT_CODE,"
									+ " B.UNIT_NAME,"
									+ " A.IBO_NUM,"
									+ " A.DOC_DATE,"
									+ " A.IBC_NUM,"
									+ " A.DELIV_WAREH_ID,"
									+ " D.UNIT_NUM AS DELIV_WAREH_NUM,"
									+ " E.UNIT_NAME AS DELIV_WAREH_NAME,"
									+ " E1.OWNER_ID AS DELIV_WAREH_OWNER_ID,"
									+ " A.RCV_WAREH_ID,"
									+ " F.UNIT_NUM AS RCV_WAREH_NUM,"
									+ " G.UNIT_NAME AS RCV_WAREH_NAME,"
									+ " A.IBO_KIND,"
									+ " C.DR_DIFF_JGD,"
									+ " C.MULTI_IMPL,"
									+ " C.IMPL_BY_INS,"
									+ " C.IS_SPOT,"
									+ " C.SPL_ENABLED,"
									+ " A.DELIV_MTHD,"
									+ " A.DELIV_PSTD,"
									+ " A.DELIV_PVN,"
									+ " A.DELIV_CTY,"
									+ " A.DELIV_DIST,"
									+ " A.DELIV_ADDR,"
									+ " A.RCVR_NAME,"
									+ " A.RCVR_TEL_NUM,"
									+ " C.PLAN_CTRL,"
									+ " A.BXI_ENABLED,"
									+ " A.TTL_QTY,"
									+ " A.TTL_BOX,"
									+ " A.TTL_VAL,"
									+ " A.TTL_TAX,"
									+ " A.TTL_MKV,"
									+ " A.TTL_WGT,"
									+ " A.TTL_DELIV_QTY,"
									+ " A.TTL_DELIV_BOX,"
									+ " A.TTL_DELIV_VAL,"
									+ " A.TTL_DELIV_TAX,"
									+ " A.TTL_DELIV_MKV,"
									+ " A.TTL_DELIV_WGT,"
									+ " A.TTL_RCV_QTY,"
									+ " A.TTL_RCV_BOX,"
									+ " A.TTL_RCV_VAL,"
									+ " A.TTL_RCV_TAX,"
									+ " A.TTL_RCV_MKV,"
									+ " A.TTL_RCV_WGT,"
									+ " A.OPR_ID,"
									+ " J.PRSNL_NUM AS OPR_NUM,"
									+ " K.FULL_NAME AS OPR_NAME,"
									+ " A.OP_TIME,"
									+ " A.CHKR_ID,"
									+ " L.PRSNL_NUM AS CHKR_NUM,"
									+ " M.FULL_NAME AS CHKR_NAME,"
									+ " A.CHK_TIME,"
									+ " A.EFFECTIVE,"
									+ " A.PROGRESS,"
									+ " A.SUSPENDED,"
									+ " A.CANCELLED,"
									+ " A.REMARKS"
									+ " FROM (((((((("
									+ "((((IBO A"
									+ " INNER JOIN SYS_UNIT B"
									+ " ON (A.UNIT_ID = B.UNIT_ID)) "
									+ "LEFT OUTER JOIN IBC C"
									+ " ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) "
									+ "LEFT OUTER JOIN "
									+ "WAREH E1"
									+ " ON (A.DELIV_WAREH_ID = E1.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER D"
									+ " ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT E"
									+ " ON (A.DELIV_WAREH_ID = E.UNIT_ID)) "
									+ "LEFT OUTER JOIN "
									+ "WAREH G1"
									+ " ON (A.RCV_WAREH_ID = G1.WAREH_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT_OWNER F"
									+ " ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) "
									+ "LEFT OUTER JOIN SYS_UNIT G"
									+ " ON (A.RCV_WAREH_ID = G.UNIT_ID)) "
									+ "LEFT OUTER JOIN SYS_PRSNL_OWNER J"
									+ " ON (A.OPR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) "
									+ "LEFT OUTER JOIN SYS_PRSNL K"
									+ " ON (A.OPR_ID = K.PRSNL_ID)) "
									+ "LEFT OUTER JOIN SYS_PRSNL_OWNER L"
									+ " ON (A.CHKR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID)) "
									+ "LEFT OUTER JOIN SYS_PRSNL M"
									+ " ON (A.CHKR_ID = M.PRSNL_ID))", conds.toString(), "", "",
							"IBO_NUM", key, fieldMap);
			// UNIT_ID is bound to the session's OWNER_ID, not to anything in key.
			ns.setBigDecimal("UNIT_ID",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsl);
			ns.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
		}

		return false;
	}

	/*
	 * Checks the user's privilege, numbers and saves a new order with its detail,
	 * BXI and attribute records, then starts the contract's admeasurement.
	 */
	@Override
	public boolean add(Object fixas /* UnitIdDocNum */, Object rs /* DeltaRecordSet[4] IN */, VariantHolder<Object> fix /*
																																																															 * UnitIdDocNum
																																																															 * OUT
																																																															 */, VariantHolder<Object> saveResult /* DeltaRecordSet[4] OUT */, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			DeltaRecordSet drsmaster = ((DeltaRecordSet[]) rs)[0], drsdetail = ((DeltaRecordSet[]) rs)[1], drsbxi = ((DeltaRecordSet[]) rs)[2], drsattr =
					((DeltaRecordSet[]) rs).length > 3 ? ((DeltaRecordSet[]) rs)[3] : null;

			// Exactly one master record in state 1 is accepted; anything else is rejected with
			// IllegalArgumentException.
			if (drsmaster.recordCount() != 1 || drsmaster.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			//判断当前用户是否有新增权限
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			String fieldName = sysParameterHome
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

			// Same privilege rule as the other methods, applied to the warehouse ids of the
			// submitted master record.
			if (fieldName
					.equals("DELIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
						0).getField("DELIV_WAREH_ID").getNumber(), errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else if (fieldName.equals("RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
						0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else if (fieldName.equals("DELIVER AND RECEIVER")) {
				if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
						0).getField("DELIV_WAREH_ID").getNumber(), errMsg)
						|| !sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster
							.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
					throw new Exception(errMsg.value);
				}
			} else if (!sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster.getNewRecord(
					0).getField("DELIV_WAREH_ID").getNumber(), errMsg)
					&& !sysUserPaHome.validate(null, "INTERNAL_ORDER_ADD", drsmaster
						.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), errMsg)) {
				throw new Exception(errMsg.value);
			}

			BigDecimal owner_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			String doc_num = null;

			// A number supplied in fixas[1] is used as given; otherwise the next IBO_NUM for the
			// owner is fetched. The unit always comes from the session's OWNER_ID.
			if (fixas != null && ((Object[]) fixas)[1] != null) {
				doc_num = (String) ((Object[]) fixas)[1];
			} else {
				doc_num = (String) WaiterFactory
						.getWaiter(SysRefNumberHome.class).fetch("IBO_NUM", owner_id, 1);
			}

			// fix returns the key actually used.
			fix.value = new Object[] { owner_id, doc_num };

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

			if (drsmaster.getNewRecord(0).getField("DOC_DATE").isNull()) {
				drsmaster.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}

			if (drsmaster.getNewRecord(0).getField("BXI_ENABLED").isNull()) {
				drsmaster.getNewRecord(0).getField("BXI_ENABLED").setString("F");
			}

			// Totals start at zero because the master is saved first; they are refreshed from the
			// saved lines below.
			drsmaster.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			drsmaster.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
			drsmaster.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			drsmaster.getNewRecord(0).getField("TTL_TAX").setNumber(BigDecimal.ZERO);
			drsmaster.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
			// weight total is optional in the record
			RecordField f = drsmaster.getNewRecord(0).getField("TTL_WGT");

			// f is kept so the computed weight can be written into it later; a record without
			// TTL_WGT skips both writes.
			if (f != null) {
				f.setNumber(BigDecimal.ZERO);
			}

			drsmaster.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			drsmaster.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession()
					.getContext().getTopic("USER_NUMBER"));
			drsmaster.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession()
					.getContext().getTopic("USER_NAME"));
			drsmaster.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			// New orders start in PG, not effective, not suspended and not cancelled.
			drsmaster.getNewRecord(0).getField("EFFECTIVE").setString("F");
			drsmaster.getNewRecord(0).getField("PROGRESS").setString("PG");
			drsmaster.getNewRecord(0).getField("SUSPENDED").setString("F");
			drsmaster.getNewRecord(0).getField("CANCELLED").setString("F");

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();

			rh.table = "IBO";
			rh.option = 1;

			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("UNIT_ID", owner_id);
			foreignKeyValues.put("IBO_NUM", doc_num);
			rh.foreignKeyValues = foreignKeyValues;

			// Delivery, receipt and checker columns are left out of the insert.
			rh.omitFields = new String[] { "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
					"TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_WGT", "TTL_RCV_QTY", "TTL_RCV_BOX",
					"TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_WGT", "CHKR_ID", "CHK_TIME" };

			rh.save(drsmaster);

			if (drsdetail.recordCount() > 0) {
				rh.table = "IBO_DTL";
				rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV",
						"RCV_QTY", "RCV_VAL", "RCV_TAX", "RCV_MKV" };
				rh.save(drsdetail);

				ResolveHelper.Aggregate[] ags =
						new ResolveHelper.Aggregate[] {
								new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
								new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
								new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
								new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV")
						};

				// aggregate returns the new totals in the order given; they are copied into the
				// master record so saveResult shows them.
				Object[] vals = rh.aggregate(ags, "IBO");

				BigDecimal wgt =
						DocumentCalculator.weigh(TxUnit.getConnection(), "IBO", "IBO_DTL", new String[] {
								"UNIT_ID", "IBO_NUM" }, new Object[] {
								owner_id, doc_num }, "TTL_WGT", "QTY");

				if (drsmaster.recordCount() == 1) {
					drsmaster.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vals[0]);
					drsmaster.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) vals[1]);
					drsmaster.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) vals[2]);
					drsmaster.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) vals[3]);

					if (f != null) {
						f.setNumber(wgt);
					}
				}
			}

			if (drsbxi.recordCount() > 0) {
				rh.table = "IBO_BXI";
				rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };
				// EigenStringHome's listener applies only to the BXI save and is cleared
				// afterwards, so the attribute save runs without it.
				rh.listener =
						WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
				rh.save(drsbxi);
				rh.listener = null;

				ResolveHelper.Aggregate[] ags =
						new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(0, "BOX",
								"TTL_BOX") };

				Object[] vals = rh.aggregate(ags, "IBO");

				if (drsmaster.recordCount() == 1) {
					drsmaster.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vals[0]);
				}
			}

			// Save Document Attribute
			if (drsattr != null && drsattr.recordCount() > 0) {
				rh.table = "DOC_ATTR";

				// The same map object held by rh is cleared and refilled with the DOC_ATTR key
				// columns.
				foreignKeyValues.clear();
				foreignKeyValues.put("DOC_TYPE", "IBO");
				foreignKeyValues.put("DOC_UNIT_ID", owner_id);
				foreignKeyValues.put("DOC_NUM", doc_num);
				rh.foreignKeyValues = foreignKeyValues;
				rh.save(drsattr);
			}

			// 启动对账的业务逻辑 begin...
			String ibcNum = drsmaster.getNewRecord(0).getField("IBC_NUM").getString();

			// Starts admeasuring on the contract named in the master record; modify and remove
			// stop it again.
			if (!WaiterFactory.getWaiter(InternalContractHome.class)
					.startAdmeasure(new Object[] { owner_id, ibcNum }, false, errMsg)) {
				throw new Exception(errMsg.value);
			}
			// 启动对账的业务逻辑 end...

			WedgeManager.run(InternalOrderWaiter.class.getName() + ".add", fix.value);

			// saveResult gets copies in the same four-slot order; slot 3 stays empty when no
			// attribute set was passed.
			if (saveResult != null) {
				DeltaRecordSet[] drss =
						new DeltaRecordSet[] {
								new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
								new DeltaRecordSet()
						};

				RecordSetHelper.saveToDeltaRecordSet(drsmaster, drss[0]);
				RecordSetHelper.saveToDeltaRecordSet(drsdetail, drss[1]);
				RecordSetHelper.saveToDeltaRecordSet(drsbxi, drss[2]);

				if (drsattr != null) {
					RecordSetHelper.saveToDeltaRecordSet(drsattr, drss[3]);
				}

				saveResult.value = drss;
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
		}

		return false;
	}

	/**
	 * Saves changes to an order still in PG. The header must be a single record in state 2, and
	 * privilege is checked on the new warehouse and, when it changed, on the old one. vh carries
	 * the target key: null keeps key, and a different value renames the order with its detail and
	 * BXI rows. Totals are recomputed from the saved lines, and a change of IBC_NUM moves
	 * admeasuring from the old contract to the new one.
	 */
	@Override
	public boolean modify(Object key, Object data, VariantHolder<Object> vh,
			VariantHolder<Object> rvh, VariantHolder<String> err)
			throws RemoteException {
		try {
			DeltaRecordSet hdrSet = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet detSet = ((DeltaRecordSet[]) data)[1];
			DeltaRecordSet bxiSet = ((DeltaRecordSet[]) data)[2];
			DeltaRecordSet atrSet = ((DeltaRecordSet[]) data).length > 3 ? ((DeltaRecordSet[]) data)[3] : null;

			if (hdrSet.recordCount() != 1 || hdrSet.getState(0) != 2) {
				throw (new IllegalArgumentException());
			}
			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome spHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			BigDecimal newId, oldId;
			String IBO_DATA_PRIVILEGE = paraHome
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			if(IBO_DATA_PRIVILEGE.equals("DELIVER")) {
				newId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				// The old warehouse is checked only when the warehouse changed.
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else if(IBO_DATA_PRIVILEGE.equals("RECEIVER")) {
				newId = hdrSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("RCV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else if(IBO_DATA_PRIVILEGE.equals("DELIVER AND RECEIVER")){
				newId = hdrSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("RCV_WAREH_ID").getNumber();
				BigDecimal newDelivId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				BigDecimal oldDelivId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newDelivId, err) || !spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err)) {
					throw new Exception(err.value);
				}
				// In this mode the old pair is checked again only when the receiving warehouse
				// changed.
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldDelivId, err) || !spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err)) {
						throw new Exception(err.value);
					}
				}
			} else {
				newId = hdrSet.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
				oldId = hdrSet.getOldRecord(0).getField("DELIV_WAREH_ID").getNumber();
				if (!spHome.validate(null, "INTERNAL_ORDER_MODIFY", newId, err) && !spHome.validate(null, "INTERNAL_ORDER_MODIFY", hdrSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), err)) {
					throw new Exception(err.value);
				}
				if(!newId.equals(oldId)) {
					if(!spHome.validate(null, "INTERNAL_ORDER_MODIFY", oldId, err) && !spHome.validate(null, "INTERNAL_ORDER_MODIFY", hdrSet.getOldRecord(0).getField("RCV_WAREH_ID").getNumber(), err)) {
						throw new Exception(err.value);
					}
				}
			}
			
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			if (vh.value == null) {
				vh.value = key;
			} else {
				BigDecimal unitId = (BigDecimal) ((Object[]) vh.value)[0];
				String docNum = (String) ((Object[]) vh.value)[1];

				// A differing target key triggers changeKey on IBO and its child tables before
				// anything else is saved.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(unitId) != 0
						|| !((String) ((Object[]) key)[1]).equals(docNum)) {
					rh.table = "IBO";
					rh.childTables = new String[] { "IBO_DTL", "IBO_BXI" };
					rh.changeKey(key, vh.value);
					rh.childTables = null;
				}
			}

			BigDecimal unitId = (BigDecimal) ((Object[]) vh.value)[0];
			String docNum = (String) ((Object[]) vh.value)[1];
			// The target unit must be the session owner.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw (new IllegalArgumentException());
			}
			String nctNum = hdrSet.getNewRecord(0).getField("IBC_NUM").getString();
			String oldNctNum = hdrSet.getOldRecord(0).getField("IBC_NUM").getString();
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// PROGRESS = PROGRESS changes nothing; the update only proves that the order exists in
			// PG, unsuspended and uncancelled, and it must match exactly one row.
			ps.prepare("UPDATE IBO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ps.setString("PROGRESS", "PG");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			if (ps.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("IBO"), docNum));
			}
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			if (hdrSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
				hdrSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			hdrSet.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			hdrSet.getNewRecord(0).getField("OPR_NUM").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
			hdrSet.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
			hdrSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			rh.table = "IBO";
			rh.option = 1;
			HashMap<String, Object> key1 = new HashMap<String, Object>();
			key1.put("UNIT_ID", unitId);
			key1.put("IBO_NUM", docNum);
			rh.foreignKeyValues = key1;
			// Totals and state columns are omitted so the client cannot set them; the totals are
			// recomputed below.
			rh.omitFields = new String[] {
					"TTL_QTY", "TTL_BOX", "TTL_VAL",
					"TTL_TAX", "TTL_MKV", "TTL_WGT",
					"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
					"TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_DELIV_WGT",
					"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
					"TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RCV_WGT",
					"CHKR_ID", "CHK_TIME", "EFFECTIVE",
					"PROGRESS", "SUSPENDED", "CANCELLED" };
			rh.save(hdrSet);
			if (detSet.recordCount() > 0) {
				rh.table = "IBO_DTL";
				rh.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL",
						"DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL",
						"RCV_TAX", "RCV_MKV" };
				rh.save(detSet);
				ResolveHelper.Aggregate[] ags = new ResolveHelper.Aggregate[4];
				ags[0] = new ResolveHelper.Aggregate(
						0, "QTY", "TTL_QTY");
				ags[1] = new ResolveHelper.Aggregate(
						0, "VAL", "TTL_VAL");
				ags[2] = new ResolveHelper.Aggregate(
						0, "TAX", "TTL_TAX");
				ags[3] = new ResolveHelper.Aggregate(
						0, "MKV", "TTL_MKV");
				Object[] aggVals = rh.aggregate(ags, "IBO");
				BigDecimal weight = DocumentCalculator.weigh(
						TxUnit.getConnection(), "IBO", "IBO_DTL", new String[] {
								"UNIT_ID", "IBO_NUM" }, new Object[] { unitId,
								docNum }, "TTL_WGT", "QTY");
				if (hdrSet.recordCount() == 1) {
					hdrSet.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) aggVals[0]);
					hdrSet.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) aggVals[1]);
					hdrSet.getNewRecord(0).getField("TTL_TAX").setNumber(
							(BigDecimal) aggVals[2]);
					hdrSet.getNewRecord(0).getField("TTL_MKV").setNumber(
							(BigDecimal) aggVals[3]);
					RecordField rf = hdrSet.getNewRecord(0).getField("TTL_WGT");
					if (rf != null) {
						rf.setNumber(weight);
					}
				}
			}
			if (bxiSet.recordCount() > 0) {
				rh.table = "IBO_BXI";
				rh.omitFields = new String[] { "DELIV_BOX", "RCV_BOX" };
				rh.listener = WaiterFactory
						.getWaiter(EigenStringHome.class).getResolveListener();
				rh.save(bxiSet);
				rh.listener = null;
				ResolveHelper.Aggregate[] ags = new ResolveHelper.Aggregate[1];
				ags[0] = new ResolveHelper.Aggregate(
						0, "BOX", "TTL_BOX");
				Object[] aggVals = rh.aggregate(ags, "IBO");
				if (hdrSet.recordCount() == 1) {
					hdrSet.getNewRecord(0).getField("TTL_BOX").setNumber(
							(BigDecimal) aggVals[0]);
				}
			}
			if (atrSet != null) {
				if(atrSet.recordCount() > 0) {
					rh.table = "DOC_ATTR";
					key1.clear();
					key1.put("DOC_TYPE", "IBO");
					key1.put("DOC_UNIT_ID", unitId);
					key1.put("DOC_NUM", docNum);
					rh.foreignKeyValues = key1;
					rh.save(atrSet);
				}
			}
			// A changed contract stops admeasuring on the old one before starting it on the new
			// one.
			if(!oldNctNum.equals(nctNum)){
				InternalContractHome ibcHome = WaiterFactory
						.getWaiter(InternalContractHome.class);
				if(!ibcHome.stopAdmeasure(new Object[] { unitId, oldNctNum }, false,err))
					throw new Exception(err.value);
				if(!ibcHome.startAdmeasure(new Object[] { unitId, nctNum }, false, err))
					throw new Exception(err.value);
			}
			WedgeManager.run(InternalOrderWaiter.class.getName() + ".modify",
					key);
			if (rvh != null) {
				DeltaRecordSet[] drs = new DeltaRecordSet[] {
						new DeltaRecordSet(), new DeltaRecordSet(),new DeltaRecordSet(), new DeltaRecordSet()};
				RecordSetHelper.saveToDeltaRecordSet(hdrSet, drs[0]);
				RecordSetHelper.saveToDeltaRecordSet(detSet, drs[1]);
				RecordSetHelper.saveToDeltaRecordSet(bxiSet, drs[2]);
				if (atrSet != null) {
					RecordSetHelper.saveToDeltaRecordSet(atrSet, drs[3]);
				}
				rvh.value = drs;
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes an order in PG or CN that belongs to the session unit. Privilege is checked first.
	 * When confirm registered pending stock and admeasure (point CN, order CN), these are undone.
	 * Then the attributes, the order and its child rows are deleted, contract admeasuring stops,
	 * and the audit and hook run.
	 */
	public boolean remove(Object key, VariantHolder<String> err)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String docNum = (String) ((Object[]) key)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw (new IllegalArgumentException());
			}
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// The touch update must match exactly one row in PG or CN that is neither suspended
			// nor cancelled.
			ps.prepare("UPDATE IBO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ps.setString("PROG_1", "PG");
			ps.setString("PROG_2", "CN");
			ps.setString("SUSPENDED", "F");
			ps.setString("CANCELLED", "F");
			if (ps.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("IBO"), docNum));
			}
			ps.prepare("SELECT RCV_WAREH_ID, IBC_NUM, DELIV_WAREH_ID, BXI_ENABLED, PROGRESS, IBO_KIND FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setString("IBO_NUM", docNum);
			ResultSet rs = ps.executeQuery();
			rs.next();
			String ibc_num = rs.getString("IBC_NUM");
			BigDecimal rcvWH = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delWH = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean BXI_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String IBO_progress = rs.getString("PROGRESS");
			String IBO_kind = rs.getString("IBO_KIND");
			rs.close();
			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome spHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String IBO_DATA_PRIVILEGE = paraHome
					.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			if(IBO_DATA_PRIVILEGE.equals("DELIVER")) {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err)) {
					throw new Exception(err.value);
				}
			} else if(IBO_DATA_PRIVILEGE.equals("RECEIVER")) {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			} else if(IBO_DATA_PRIVILEGE.equals("DELIVER AND RECEIVER")){
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err) || !spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			} else {
				if (!spHome.validate(null, "INTERNAL_ORDER_DELETE", delWH, err) && !spHome.validate(null, "INTERNAL_ORDER_DELETE", rcvWH, err)) {
					throw new Exception(err.value);
				}
			}
			// Only a CN order confirmed under register point CN holds this state: transfer orders
			// drop their CM/EP pending, and any kind reverses the full admeasure with open boxes.
			if (paraHome.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals(
					"CN")&&IBO_progress.equals("CN")) {
				if(IBO_kind .equals("T")){
					if(BXI_enabled){
						AssortedStockHome ash = WaiterFactory.getWaiter(AssortedStockHome.class);
						if (!ash.deregisterPending(
							delWH, "CM", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
						if (!ash.deregisterPending(
							rcvWH, "EP", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
					}else{
						StockHome sh = WaiterFactory.getWaiter(StockHome.class);
						if (!sh.deregisterPending(
							delWH, "CM", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
						if (!sh.deregisterPending(
							rcvWH, "EP", "IBO", unitId, docNum, err)) {
							throw new Exception(err.value);
						}
					}
				}
				RecordSet rsProd = new RecordSet();
				ps
						.prepare(
								"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("IBO_NUM", docNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsProd);
				RecordSet rsBxi = new RecordSet();
				ps
						.prepare(
								"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
								"A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A " +
								"INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
								"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				ps.setBigDecimal("UNIT_ID", unitId);
				ps.setString("IBO_NUM", docNum);
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsBxi);
				RecordSet rsBox = new RecordSet();
				ps
						.prepare(
								"SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE " +
								"AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
				ps.setString("DOC_TYPE", "IBO");
				ps.setBigDecimal("DOC_UNIT_ID", unitId);
				ps.setString("DOC_NUM", docNum);
				ps.setString("CLOSED", "F");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), rsBox);
				InternalContractHome ibcHome = WaiterFactory
						.getWaiter(InternalContractHome.class);
				if (!ibcHome.reverseAdmeasure(new Object[] { unitId, ibc_num },
						new RecordSet[] { rsProd, rsBxi, rsBox }, err)) {
					throw new Exception(err.value);
				}
			}
			// Attributes are deleted explicitly; removeByKey covers IBO and its listed child
			// tables.
			ps.prepare("DELETE FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
			ps.setString("DOC_TYPE", "IBO");
			ps.setBigDecimal("DOC_UNIT_ID", unitId);
			ps.setString("DOC_NUM", docNum);
			ps.executeUpdate();
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "IBO";
			rh.childTables = new String[] { "IBO_DTL", "IBO_BXI" };
			rh.removeByKey(key);
			InternalContractHome ibcHome = WaiterFactory
					.getWaiter(InternalContractHome.class);
			// Admeasuring stops after the rows are gone.
			if (!ibcHome.stopAdmeasure(new Object[] { unitId, ibc_num }, false,
					err)) {
				throw new Exception(err.value);
			}
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), docNum };
			SysAuditHome auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(unitId, "INTERNAL_ORDER_DELETE", args);
			WedgeManager.run(
					InternalOrderWaiter.class.getName() + ".remove", key);
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, err);
			TxUnit.setRollback();
			return false;
		}

	}

	/**
	 * Sends a CN order back to PG and checks privilege. When the register point is CN it undoes
	 * what confirm set up: CM/EP pending for transfer orders and the contract admeasure of the
	 * full amounts with open boxes. The refreshed order goes into resultHolder when one is given.
	 */
	public boolean redo(Object args,
											VariantHolder<Object> resultHolder,
											VariantHolder<String> messageHolder) throws
			RemoteException {
		try {
			BigDecimal iboUnitId = (BigDecimal) ( (Object[]) args)[0];
			String iboNum = (String) ( (Object[]) args)[1];
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("UNIT_ID", iboUnitId);
			st.setString("IBO_NUM", iboNum);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "PG");
			if (st.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			st.prepare("SELECT RCV_WAREH_ID, DELIV_WAREH_ID, BXI_ENABLED, IBO_KIND, IBC_NUM FROM IBO WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
			st.setBigDecimal("UNIT_ID", iboUnitId);
			st.setString("IBO_NUM", iboNum);

			ResultSet rs = st.executeQuery();
			rs.next();

			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			boolean bxiEnabled = BoolStr.getBoolean(
					rs.getString("BXI_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");
			String ibcNum = rs.getString("IBC_NUM");
			st.close();

			SysParameterHome shp = WaiterFactory.getWaiter(
					SysParameterHome.class);
			SysUserPaHome suph = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			String privilegeField = shp.getValue(
					"INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			// The combined forms here are written as !(a && b) and !(a || b), which behave like
			// the forms in the other methods.
			if (privilegeField.equals("DELIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_REDO",
														 delivWarehId, messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("RECEIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_REDO", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("DELIVER AND RECEIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_REDO",
														 delivWarehId, messageHolder) &&
							 suph.validate(null,
														 "INTERNAL_ORDER_REDO", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else { //"DELIVER AND/OR RECEIVER"
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_REDO",
														 delivWarehId, messageHolder) ||
							 suph.validate(null,
														 "INTERNAL_ORDER_REDO", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}

			// Only the CN register point registered anything at confirm, so only then is there
			// something to undo.
			if (shp.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN")) {
				if (iboKind.equals("T")) {
					if (bxiEnabled) {
						if (! WaiterFactory.getWaiter(
								AssortedStockHome.class).
								deregisterPending(delivWarehId, "CM",
																	"IBO", iboUnitId,
																	iboNum, messageHolder)) {
							throw new Exception(messageHolder.value);
						}

						if (! WaiterFactory.getWaiter(
								AssortedStockHome.class).
								deregisterPending(rcvWarehId, "EP",
																	"IBO", iboUnitId,
																	iboNum, messageHolder)) {
							throw new Exception(messageHolder.value);
						}

					}
					else {
						if (! WaiterFactory.getWaiter(
								StockHome.class).
								deregisterPending(delivWarehId, "CM",
																	"IBO", iboUnitId,
																	iboNum, messageHolder)) {
							throw new Exception(messageHolder.value);
						}

						if (! WaiterFactory.getWaiter(
								StockHome.class).
								deregisterPending(rcvWarehId, "EP",
																	"IBO", iboUnitId,
																	iboNum, messageHolder)) {
							throw new Exception(messageHolder.value);
						}

					}
				}

				RecordSet iboDtls = new RecordSet();
				st.prepare(
						"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY AS QTY, A.VAL AS VAL, A.TAX AS TAX, A.MKV AS MKV FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				st.setBigDecimal("UNIT_ID", iboUnitId);
				st.setString("IBO_NUM", iboNum);
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, iboDtls);

				RecordSet iboBxis = new RecordSet();
				st.prepare(
						"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				st.setBigDecimal("UNIT_ID", iboUnitId);
				st.setString("IBO_NUM", iboNum);
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, iboBxis);

				RecordSet ibcCtns = new RecordSet();
				st.prepare(
						"SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
				st.setString("DOC_TYPE", "IBO");
				st.setBigDecimal("DOC_UNIT_ID", iboUnitId);
				st.setString("DOC_NUM", iboNum);
				st.setString("CLOSED", "F");
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, ibcCtns);

				if (!WaiterFactory.getWaiter(
						InternalContractHome.class).
						reverseAdmeasure(new Object[] {iboUnitId, ibcNum},
														 new RecordSet[] {iboDtls, iboBxis, ibcCtns},
														 messageHolder)) {
					throw new Exception(messageHolder.value);
				}
			}
			WedgeManager.run(
					InternalOrderWaiter.class.getName() + ".redo", args);

			return resultHolder == null ? true : WaiterFactory.getWaiter(
					InternalOrderHome.class).get(args, resultHolder, messageHolder);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a CN order to CK, makes it effective and stamps the checker and time, then checks
	 * privilege. When the register point is not CN it admeasures the contract and registers CM/EP
	 * pending for transfer orders, as confirm does under CN. Boxes are reattached as CM, the
	 * goods-delivery task is registered, both warehouses are notified, and the hook and audit run.
	 */
	public boolean check(Object args,
											 VariantHolder<Object> resultHolder,
											 VariantHolder<String> messageHolder) throws
			RemoteException {
		try {
			BigDecimal iboUnitId = (BigDecimal) ( (Object[]) args)[0];
			String iboNum = (String) ( (Object[]) args)[1];

			Date now = WaiterFactory.getWaiter(
					SysInformationHome.class).now();

			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare("UPDATE IBO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("UNIT_ID", iboUnitId);
			st.setString("IBO_NUM", iboNum);
			st.setString("PROGRESS", "CN");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			st.setString("NEW_PROGRESS", "CK");
			st.setString("NEW_EFFECTIVE", "T");
			st.setBigDecimal("CHKR_ID",
											 (BigDecimal) WaiterFactory.getSession().getContext().
											 getTopic("USER_ID"));
			// CHK_TIME uses the time from SysInformationHome, the same source add and modify use
			// for OP_TIME.
			st.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			if (st.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}

			st.prepare("SELECT A.IBC_NUM, A.BXI_ENABLED, B.SPL_ENABLED, A.IBO_KIND, A.DELIV_WAREH_ID, A.RCV_WAREH_ID FROM (IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM))  WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			st.setBigDecimal("UNIT_ID", iboUnitId);
			st.setString("IBO_NUM", iboNum);
			ResultSet rs = st.executeQuery();
			rs.next();

			BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			if (delivWarehId == null) {
				delivWarehId = iboUnitId;
			}
			if (rcvWarehId == null) {
				rcvWarehId = iboUnitId;
			}
			String ibcNum = rs.getString("IBC_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(
					rs.getString("BXI_ENABLED"));
			String iboKind = rs.getString("IBO_KIND");
			rs.close();

			SysParameterHome shp = WaiterFactory.getWaiter(
					SysParameterHome.class);
			SysUserPaHome suph = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			String privilegeField = shp.getValue(
					"INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("DELIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_CHECK",
														 delivWarehId, messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("RECEIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_CHECK", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else if (privilegeField.equals("DELIVER AND RECEIVER")) {
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_CHECK",
														 delivWarehId, messageHolder) &&
							 suph.validate(null,
														 "INTERNAL_ORDER_CHECK", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}
			else { //"DELIVER AND/OR RECEIVER"
				if (! (suph.validate(null,
														 "INTERNAL_ORDER_CHECK",
														 delivWarehId, messageHolder) ||
							 suph.validate(null,
														 "INTERNAL_ORDER_CHECK", rcvWarehId,
														 messageHolder))) {
					throw new Exception(messageHolder.value);
				}
			}

			if (!shp.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN")) {
				// Full ordered amounts, BXI boxes and closed boxes are admeasured on the contract.
				RecordSet iboDtls = new RecordSet();
				st.prepare(
						"SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				st.setBigDecimal("UNIT_ID", iboUnitId);
				st.setString("IBO_NUM", iboNum);
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, iboDtls);

				RecordSet iboBxis = new RecordSet();
				st.prepare(
						"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
				st.setBigDecimal("UNIT_ID", iboUnitId);
				st.setString("IBO_NUM", iboNum);
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, iboBxis);

				RecordSet ibcCtns = new RecordSet();
				st.prepare(
						"SELECT DISTINCT BOX_CODE, 1 AS BOX FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED");
				st.setString("DOC_TYPE", "IBO");
				st.setBigDecimal("DOC_UNIT_ID", iboUnitId);
				st.setString("DOC_NUM", iboNum);
				st.setString("CLOSED", "T");
				rs = st.executeQuery();
				RecordSetHelper.loadFromResultSet(rs, ibcCtns);

				if (!WaiterFactory.getWaiter(
						InternalContractHome.class).
						admeasure(new Object[] {iboUnitId, ibcNum},
											new RecordSet[] {iboDtls, iboBxis, ibcCtns},
											messageHolder)) {
					throw new Exception(messageHolder.value);
				}

				if (iboKind.equals("T")) {
					if (bxiEnabled) {
						if (! WaiterFactory.getWaiter(
								AssortedStockHome.class).
								registerPending(delivWarehId, "CM",
																"IBO", iboUnitId,
																iboNum, iboBxis,
																false,
																messageHolder)) {
							throw new Exception(messageHolder.value);
						}

						if (! WaiterFactory.getWaiter(
								AssortedStockHome.class).
								registerPending(rcvWarehId, "EP",
																"IBO", iboUnitId,
																iboNum, iboBxis,
																false,
																messageHolder)) {
							throw new Exception(messageHolder.value);
						}

					}
					else {
						if (! WaiterFactory.getWaiter(
								StockHome.class).
								registerPending(delivWarehId, "CM",
																"IBO", iboUnitId,
																iboNum, iboDtls,
																false,
																messageHolder)) {
							throw new Exception(messageHolder.value);
						}

						if (! WaiterFactory.getWaiter(
								StockHome.class).
								registerPending(rcvWarehId, "EP",
																"IBO", iboUnitId,
																iboNum, iboDtls,
																false,
																messageHolder)) {
							throw new Exception(messageHolder.value);
						}
					}
				}
			}

			// CM boxes of this order are reattached at any warehouse; uncheck and abolish unattach
			// them.
			if (!WaiterFactory.getWaiter(BoxHome.class)
					.reattachByDoc("IBO", iboUnitId, iboNum, null, "CM", messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			// null leaves AUTO_EXEC out of the task, whereas stopDeliver passes false.
			registerDeliveryTask(args, null);

			SysMessageHome sysMessageHome = WaiterFactory.
					getWaiter(SysMessageHome.class);

			sysMessageHome.broadcast("INTERNAL_ORDER_CHECKED", iboUnitId,
															 rcvWarehId,
															 new Object[] {iboNum},
															 "UNIT_ID=" + iboUnitId + ";IBO_NUM=" + iboNum); //公告商品調撥單已確認

			sysMessageHome.broadcast("INTERNAL_ORDER_CHECKED", iboUnitId,
															 delivWarehId,
															 new Object[] {iboNum},
															 "UNIT_ID=" + iboUnitId + ";IBO_NUM=" + iboNum); //公告商品調撥單已確認


			WedgeManager.run(
					InternalOrderWaiter.class.getName() + ".check", args);

			Object[] auditArgs = new Object[2];
			auditArgs[0] = WaiterFactory.getSession().getContext().getTopic(
					"OWNER_CODE");
			auditArgs[1] = iboNum;
			WaiterFactory.getWaiter(SysAuditHome.class).
					audit(iboUnitId, "INTERNAL_ORDER_CHECK", auditArgs);

			return resultHolder == null ? true : WaiterFactory.getWaiter(
					InternalOrderHome.class).get(args, resultHolder, messageHolder);
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, messageHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Undoes a receipt. The order returns to RG from RD, or from DD when SDMR is on. The
	 * contract's receive is reversed and a finished receipt's remainders are posted again.
	 * Transfer orders get IT pending and the submitted boxes back. The submitted amounts are
	 * written into RCV_* and totalled, and the transfer event or the SDMR admeasure and receiving
	 * task are removed. data is a RecordSet[3] of received details, BXI rows and boxes.
	 */
	public boolean reverseReceive(Object key, Object data, VariantHolder<String> errMesg) {

		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String iboNum = (String) ((Object[]) key)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Touch update that fails only when the order is missing or suspended.
			stmt.prepare("UPDATE IBO SET SUSPENDED = SUSPENDED "
						 + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM "
						 + "AND SUSPENDED = :SUSPENDED");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("SUSPENDED", "F");
			if (stmt.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().
						getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
						DataModel.getDefault().getCaption("IBO"), iboNum));
			}
			stmt.prepare("SELECT A.IBC_NUM, A.IBO_KIND, A.BXI_ENABLED, " +
						 "A.RCV_WAREH_ID, A.PROGRESS FROM (IBO A INNER JOIN IBC B " +
						 "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
						 " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			String ibcNum = rs.getString("IBC_NUM");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			String iboKind = rs.getString("IBO_KIND");
			String progress = rs.getString("PROGRESS");
			if (rcvWarehId == null) {
				rcvWarehId = unitId;
			}
			rs.close();

			SysParameterHome sysHome = WaiterFactory.getWaiter(SysParameterHome.class);
			boolean isSdmr = BoolStr.getBoolean(sysHome.getValue("INTERNAL_ORDER_SDMR_ENABLED"));

			// RD is always allowed; DD only with INTERNAL_ORDER_SDMR_ENABLED, which is the state
			// receive leaves when goods are still in transit.
			if (!progress.equals("RD") && !(isSdmr && progress.equals("DD"))) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
																DataModel.getDefault().getCaption("IBO"), iboNum));
			}
			// This update has no guard of its own; the state was checked just above.
			stmt.prepare(
					"UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM ");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("IBO_NUM", iboNum);
			stmt.setString("NEW_PROGRESS", "RG");
			stmt.executeUpdate();
			//合同 取消验收
			InternalContractHome ibcHome = WaiterFactory.getWaiter(
					InternalContractHome.class);
			Object[] ibcParam = new Object[] {unitId, ibcNum};
			if (!ibcHome.reverseReceive(ibcParam, data, errMesg)) {
				throw new Exception(errMesg.value);
			}
			//已收货时 取消计量
			RecordSet ibo_dtl = new RecordSet();
			RecordSet dstData = new RecordSet();
			// Only a finished receipt (RD) posts its unreceived remainders, using the same flags
			// as restartReceive; e.g. QTY 10 with RCV_QTY 6 posts 4.
			if (progress.equals("RD")) {
				ibo_dtl = new RecordSet();
				stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS " +
							 "NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN " +
							 "PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
							 "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibo_dtl);

				stmt.prepare(
						"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
						"A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY " + "FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
						"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("IBO_NUM", iboNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dstData);
				if (ibo_dtl.recordCount() > 0) {
					if (!ibcHome.postAdmeasure(ibcParam, new RecordSet[] {ibo_dtl, dstData}, false, false, true, errMesg)) {
						throw new Exception(errMesg.value);
					}
				}
			}
			// Transfer orders get IT pending at the receiving warehouse for the full delivered
			// amounts, DELIV_BOX or DELIV_QTY with nulls as zero.
			if (iboKind.equals("T")) {
				if (bxiEnabled) {
					stmt.prepare(
							"SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
							"A.EGN_STR, A.SAT_ID, A.UNIT_QTY, $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) AS QTY " +
							"FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dstData);
					AssortedStockHome astHome = WaiterFactory.getWaiter(AssortedStockHome.class);
					if (!astHome.registerPending(rcvWarehId,
												 "IT",
												 "IBO",
												 unitId, iboNum, dstData,false, errMesg)) {
						throw new Exception(errMesg.value);
					}
				} else {
					ibo_dtl = new RecordSet();
					stmt.prepare(
							"SELECT A.PROD_ID, C.STK_ADOPTED, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS QTY " +
							"FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = " +
							"B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = " +
							"C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM ");
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("IBO_NUM", iboNum);
					RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibo_dtl);
					StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
					if (!stockHome.registerPending(rcvWarehId,
												   "IT",
												   "IBO",
												   unitId, iboNum, ibo_dtl,false, errMesg)) {
						throw new Exception(errMesg.value);
					}
				}
			}

			RecordSet ibo_dtl_rece = ((RecordSet[]) data)[0]; //收货明细
			RecordSet ibo_bxi_rece = ((RecordSet[]) data)[1]; //箱明细
			RecordSet box = ((RecordSet[]) data)[2]; //托盘汇总
			//托盘关联
			BoxHome boxHome = WaiterFactory.
							  getWaiter(BoxHome.class);
			int i;
			// Each submitted box is attached again at the receiving warehouse as IT.
			if (rcvWarehId != null) {
				for (i = 0; i < box.recordCount(); i++) {
					String box_code = box.getRecord(i).getField("BOX_CODE").
									  getString();
					if (!boxHome.attach(box_code, "IBO",
										unitId, iboNum, rcvWarehId,
										"IT", false, errMesg)) {
						throw new Exception(errMesg.value);
					}
				}
			}
			// Receive registered a transfer event only when events are on and some line's delivered and
			// received quantities differ, so that is checked before the received quantities are taken back.
			boolean raised = eventRaised(stmt, unitId, iboNum);
			//回写收货数量并汇总
			ResolveHelper resolver = new ResolveHelper();
			HashMap fieldMap = new HashMap();
			resolver.db = TxUnit.getConnection();
			resolver.table = "IBO_DTL";
			HashMap keyValues = new HashMap();
			keyValues.put("UNIT_ID", unitId);
			keyValues.put("IBO_NUM", iboNum);
			resolver.foreignKeyValues = keyValues;
			resolver.map = fieldMap;
			// The submitted amounts are routed into the RCV_* columns and then summed into
			// TTL_RCV_* and the received weight.
			fieldMap.put("RCV_QTY", "QTY");
			fieldMap.put("RCV_VAL", "VAL");
			fieldMap.put("RCV_TAX", "TAX");
			fieldMap.put("RCV_MKV", "MKV");
			resolver.fillIn(ibo_dtl_rece, new String[] {"QTY", "VAL", "TAX", "MKV"}, new String[] {"UNIT_ID", "IBO_NUM", "PROD_ID"});
			fieldMap.clear();
			ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
			aggregates[0] = new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY");
			aggregates[1] = new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL");
			aggregates[2] = new ResolveHelper.Aggregate(0, "RCV_TAX", "TTL_RCV_TAX");
			aggregates[3] = new ResolveHelper.Aggregate(0, "RCV_MKV", "TTL_RCV_MKV");
			resolver.aggregate(aggregates, "IBO");
			DocumentCalculator.weigh(TxUnit.getConnection(), "IBO",
									 "IBO_DTL",
									 new String[] {"UNIT_ID",
									 "IBO_NUM"},
									 new Object[] {unitId, iboNum},
									 "TTL_RCV_WGT", "RCV_QTY");
			if (bxiEnabled) {
				resolver.table = "IBO_BXI";
				fieldMap.put("RCV_BOX", "QTY");
				resolver.fillIn(ibo_bxi_rece, new String[] {"QTY"}, new String[] {"UNIT_ID", "IBO_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
				fieldMap.clear();
				ResolveHelper.Aggregate[] boxAggregates = new ResolveHelper.Aggregate[1];
				boxAggregates[0] = new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX");
				resolver.aggregate(boxAggregates, "IBO");
			}

			// The transfer event is removed only when a received transfer order that raised one is
			// reversed.
			if (iboKind.equals("T") && progress.equals("RD") && raised) {
				TdfEventHome tdfHome = WaiterFactory.getWaiter(TdfEventHome.class);
				Object[] param = new Object[] {unitId,"IBO",
								 iboNum, unitId,"IBO",iboNum};
			   if (!tdfHome.deregister(param, errMesg)) {
					throw new Exception(errMesg.value);
				}
		   }
		   //状态不是待接收时 ，出库调拨单取消接收后 删除待计量信息
		   if (iboKind.equals("T")) {
			   // A DD order under SDMR had its admeasuring restarted and a receiving task
			   // registered by receive; both are undone here.
			   if (!progress.equals("RD")) {
				   if (!ibcHome.stopAdmeasure(new Object[] {unitId,ibcNum}, true, errMesg)) {
					   throw new Exception(errMesg.value);
				   }
				   deregisterReceivingTask(key);
			   }
		   }
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMesg);
			TxUnit.setRollback();
			return false;
		}
	}

  public boolean enquireTodo(Object param, String todoType, BigDecimal[] warehIds, VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> errMesg) {
	try {
	  BigDecimal unitId = (BigDecimal) ( (Object[])param) [1];
	  NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
	  ConditionTree ct = new ConditionTree();
	  ct.setRoot(new ConditionJointNode("AND"));
	  // A type ending in TO_CONFIRM selects PG and one ending in TO_CHECK selects CN; any other
	  // type adds a PROGRESS leaf with the operator ISN.
	  if (todoType.endsWith("TO_CONFIRM")) {
		ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
		cln.setString("PG");
		ct.addChildLast(ct.getRoot(), cln);

	  }
	  else if (todoType.endsWith("TO_CHECK")) {
		ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
		cln.setString("CN");
		ct.addChildLast(ct.getRoot(), cln);

	  }
	  else {
		ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",
			22, "ISN");
		ct.addChildLast(ct.getRoot(), cln);
	  }
	  ConditionLeafNode cln = new ConditionLeafNode("CANCELLED",
		  22, "=");
	  cln.setString("F");
	  ct.addChildLast(ct.getRoot(), cln);
	  cln = new ConditionLeafNode("SUSPENDED",
										 22,
										 "=");
	  cln.setString("F");
	  ct.addChildLast(ct.getRoot(), cln);

	  if( warehIds != null && warehIds.length > 0 ){
		// The warehouse ids form an OR group, so an order matches when its receiving warehouse is
		// any one of them; a null or empty array adds no restriction.
		ConditionJointNode orNode = new ConditionJointNode("OR");
		ct.addChildLast(ct.getRoot(), orNode);
		for(int i=0; i<warehIds.length; i++){
		  ConditionLeafNode clnWarehId = new ConditionLeafNode("RCV_WAREH_ID",
				  1, "=");
		  clnWarehId.setNumber(warehIds[i]);
		  ct.addChildLast(orNode, clnWarehId);
		}
	  }

	  SysParameterHome psHome = WaiterFactory.getWaiter(SysParameterHome.class);
	  // Three days is the default when the parameter is missing or cannot be parsed; the inner
	  // catch swallows that failure.
	  Integer days = 3; //默认为3天
	  try {
		  PatternedCodeTable pct = new PatternedCodeTable( psHome.getValue("TODO_TRACE_DAYS"));
		  days = new Integer(pct.get(new String[] { "IBO" }, null));
	  } catch (Exception e) {
		  //ingnore it!
		  //因为参数没有，或者配置的不正确，使用默认值
		}
	  Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
	  Calendar cal = Calendar.getInstance();
	  cal.setTime(now);
	  // Example: with days 3 the filter keeps DOC_DATE strictly after the moment three days before
	  // now.
	  cal.add(Calendar.DATE, -days);
	  Date startDate = cal.getTime();
	  ConditionLeafNode clnDate = new ConditionLeafNode("DOC_DATE",11, ">");
	  clnDate.setDate(startDate);
	  ct.addChildLast(ct.getRoot(), clnDate);

	  HashMap params  = new HashMap(  );
	  params.put( "filter",  ct );
	  ProvideHelper.composeSql( stmt, "SELECT COUNT(*) AS CNT FROM IBO", "UNIT_ID = :UNIT_ID", "",
								"", "", params, null );
	  stmt.setBigDecimal( "UNIT_ID", unitId );
	  ResultSet rs = stmt.executeQuery();
	  if (rs.next()) {
		count.value = rs.getInt("CNT");
	  }
	  else {
		count.value = 0;
	  }
	  stmt.close();
	  // The same condition tree used for the count is handed back, serialized, so the caller can
	  // list the counted orders.
	  filter.value = new String(ct.marshal());
	  return true;
	}
	catch (Exception ex) {

	  // A failure returns false without filling errMesg.
	  return false;
	}
  }

}
