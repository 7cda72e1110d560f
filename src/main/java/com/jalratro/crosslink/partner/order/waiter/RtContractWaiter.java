/*
 * Generates and removes the linked return contracts behind an RTC row. generateExecutiveContract
 * reads the row's flags and party ids, resolves stUnitId and endUnitId, and asks SysDomainHome
 * whether each exists. It then calls generateSalesReturn or generatePurchaseReturn, which clone
 * the source SRC or PRC contract into a new one, add and confirm it, and write the new contract's
 * RTC_NUM into this row's EXEC_RTC_NUM. removeExecutiveContract follows EXEC_RTC_NUM back and
 * removes the SRC and PRC contracts hanging off it. All statements share the TxUnit connection,
 * and every public path either returns true or formats the error, marks the transaction for
 * rollback and returns false. The session topic OWNER_ID is switched only inside try/finally
 * blocks that restore the saved value.
 */
package com.jalratro.crosslink.partner.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Implements RtContractHome; it holds no fields, so each call reads everything it needs from the
 * RTC, SRC and PRC tables.
 */
public class RtContractWaiter implements RtContractHome {
	

	/*
	 *@see com.jalratro.crosslink.partner.order.homeintf.RtContractHome#generateExecutiveContract(java.lang.String, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean generateExecutiveContract(String rtcNum, VariantHolder<String> stampDate, VariantHolder<String> errorMessage) {
		// The generator helpers are called with only rtcNum, so they re-read the same RTC row
		// themselves; any false from them is turned into an exception so the single catch below
		// handles it.
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Reads the one RTC row keyed by rtcNum; the cursor is advanced once and the row is
			// used as is.
			statement.prepare("SELECT IS_PR_ITMD, IS_SR_ITMD, VENDEE_ID, VENDER_ID, ST_UNIT_ID, END_UNIT_ID FROM "
					+ "RTC WHERE RTC_NUM = :RTC_NUM ");
			statement.setString("RTC_NUM", rtcNum);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			boolean isPrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_PR_ITMD"));
			boolean isSrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_SR_ITMD"));
			BigDecimal vendeeId = resultSet.getBigDecimal("VENDEE_ID");
			BigDecimal venderId = resultSet.getBigDecimal("VENDER_ID");
			// stUnitId is ST_UNIT_ID only when IS_PR_ITMD is true, otherwise it falls back to the
			// vendee; e.g. flag false and VENDEE_ID 10 gives stUnitId 10.
			BigDecimal stUnitId = null;
			if (isPrItmd) {
				stUnitId = resultSet.getBigDecimal("ST_UNIT_ID");
			} else {
				stUnitId = vendeeId;
			}
			// Same rule on the other side: END_UNIT_ID only when IS_SR_ITMD is true, otherwise
			// VENDER_ID.
			BigDecimal endUnitId = null;
			if(isSrItmd){
				endUnitId = resultSet.getBigDecimal("END_UNIT_ID");
			}else{
				endUnitId = venderId;
			}
			resultSet.close();
			//流入域单位是否存在
			VariantHolder unitHolder = new VariantHolder();
			unitHolder.value = null;
			SysDomainHome sysDomainHome = WaiterFactory.getWaiter(SysDomainHome.class);
			// The two lookups run in this order, and both use the same errorMessage holder as the
			// rest of the method.
			boolean hasStUnit = sysDomainHome.get(stUnitId, unitHolder, errorMessage);
			//流出域单位是否存在
			boolean hasEndUnit = sysDomainHome.get(endUnitId, unitHolder, errorMessage);
			// Three cases by how many units resolve: none means nothing is generated and stampDate
			// is set to null; both means the chosen generator runs with auto true; exactly one
			// means it runs with auto false.
			if(!hasStUnit && !hasEndUnit){
				//如果没有生成联动合同（非联动单位直接执行）
				stampDate.value = null;
				return true;
			}else if(hasStUnit && hasEndUnit){
				// With both units found, the order is: endUnitId equal to VENDER_ID gives a sales
				// return; otherwise stUnitId equal to VENDEE_ID gives a purchase return; otherwise
				// the sales-return branch runs because hasEndUnit is true. E.g. VENDER_ID 20 and
				// endUnitId 30, VENDEE_ID 10 and stUnitId 10, gives a purchase return.
				if(hasEndUnit && endUnitId.compareTo(venderId) == 0){
					//流出域单位生成上游销售退货合同
					if(!generateSalesReturn(rtcNum, true, errorMessage)){
						// The helper has already filled errorMessage; rethrowing moves control to
						// the catch, which formats it and marks rollback.
						throw new Exception(errorMessage.value);
					}
				}else if(hasStUnit && stUnitId.compareTo(vendeeId) == 0){
					if(!generatePurchaseReturn(rtcNum, true, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}else if(hasEndUnit){
					if(!generateSalesReturn(rtcNum, true, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}else if(hasStUnit){
					if(!generatePurchaseReturn(rtcNum, true, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}
			}else{
				//流出域单位是联动单位，收货方单位不是联动单位
				if(hasEndUnit && endUnitId.compareTo(venderId) == 0 && !hasStUnit){
					//流出域单位生成上游销售退货合同
					if(!generateSalesReturn(rtcNum, false, errorMessage)){
						// Only one unit resolved: if it is the end unit, the sales-return path
						// runs whether or not it equals VENDER_ID; if it is the start unit, the
						// purchase-return path runs. In both cases auto is false.
						throw new Exception(errorMessage.value);
					}
				}else if(hasStUnit && stUnitId.compareTo(vendeeId) == 0 && !hasEndUnit){
					//收货方单位是联动单位，流出方单位不是联动单位
					if(!generatePurchaseReturn(rtcNum, false, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}else if(hasEndUnit && !hasStUnit){
					if(!generateSalesReturn(rtcNum, false, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}else if(hasStUnit && !hasEndUnit){
					if(!generatePurchaseReturn(rtcNum, false, errorMessage)){
						throw new Exception(errorMessage.value);
					}
				}
			}
			
			// On this path stampDate is left as the caller passed it; only the no-unit path writes
			// it.
			return true;
		} catch (Exception ex) {
			// Marking rollback here also undoes any inserts or updates a helper made before
			// failing, since all of them share the TxUnit connection.
			ExceptionFormat.format(ex, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}
	/**
	 * 生成销售退货协议
	 * @param rtcNum 合同编号
	 * @param auto 是否自动生成
	 * @param errorMessage
	 */
	private boolean generateSalesReturn(String rtcNum, boolean auto, VariantHolder<String> errorMessage){
		// Copies the SRC contract linked to this RTC into a new sales return under endUnitId as
		// OWNER_ID. It then adds and confirms the copy, checks it when needed, and stores the new
		// contract's RTC_NUM in EXEC_RTC_NUM.
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Same row as the caller reads, plus both warehouse ids that may be moved onto the new
			// head below.
			statement.prepare("SELECT IS_PR_ITMD, IS_SR_ITMD, VENDEE_ID, VENDER_ID, ST_UNIT_ID, END_UNIT_ID, END_WAREH_ID,"
					+"ST_WAREH_ID FROM "
					+ "RTC WHERE RTC_NUM = :RTC_NUM ");
			statement.setString("RTC_NUM", rtcNum);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			boolean isPrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_PR_ITMD"));
			boolean isSrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_SR_ITMD"));
			BigDecimal vendeeId = resultSet.getBigDecimal("VENDEE_ID");
			BigDecimal venderId = resultSet.getBigDecimal("VENDER_ID");
			BigDecimal endWarehId = resultSet.getBigDecimal("END_WAREH_ID");
			BigDecimal stWarehId = resultSet.getBigDecimal("ST_WAREH_ID");
			// stUnitId and endUnitId are derived exactly as in generateExecutiveContract, so both
			// methods agree on which units are involved.
			BigDecimal stUnitId = null;
			if (isPrItmd) {
				stUnitId = resultSet.getBigDecimal("ST_UNIT_ID");
			} else {
				stUnitId = vendeeId;
			}
			BigDecimal endUnitId = null;
			if(isSrItmd){
				endUnitId = resultSet.getBigDecimal("END_UNIT_ID");
			}else{
				endUnitId = venderId;
			}
			resultSet.close();
			//获得上游销售退货合同接口
			SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);
			// srcHolder is reused: first it carries the source record sets from get, then fresh
			// empty sets filled by getStructure. keyHolder receives the new contract's key from
			// add.
			VariantHolder srcHolder = new VariantHolder();
			VariantHolder keyHolder = new VariantHolder();
			VariantHolder extraHolder = new VariantHolder();
			// h is the map argument for copyFrom; for the head it lists fields that include
			// IS_SR_ITMD, PRC_AUTO_GEN, VENDER_ID, VENDEE_ID and ITMD_RTC_NUM, which are written
			// explicitly right after the copy.
			HashMap h = new HashMap();
			//获得用户授权Home接口
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			//获得Session环境中的OWNER_ID
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			//创建结构集Array
			srcHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			//获得源销售退货合同编号和所属单位编号
			statement.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
			// The first SRC row whose RTC_NUM is this contract gives the source key (UNIT_ID,
			// SRC_NUM).
			statement.setString("RTC_NUM", rtcNum);
			ResultSet srcKeySet = statement.executeQuery();
			srcKeySet.next();
			BigDecimal srcUnitId = srcKeySet.getBigDecimal("UNIT_ID"); 
			String srcNum = srcKeySet.getString("SRC_NUM");
			srcKeySet.close();
			// Recorded before the try, so the finally revokes a passkey only when the user held
			// none on entry.
			boolean hasPasskey = sysUserPaHome.hasPasskey();
			// Everything that runs under the switched OWNER_ID sits inside this try, and the
			// finally restores it even when an exception goes on to the outer catch.
			try {
				//修改OWNER_ID为流出域单位编号
				WaiterFactory
						.getSession()
						.getContext()
						.registerTopic(
								"OWNER_ID",
								endUnitId);
				//获得源销售退货合同
				if (!salesReturnContractHome.get(
						new Object[]{srcUnitId, srcNum},
						srcHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//获取Array里结构集合
				RecordSet head = ((RecordSet[]) srcHolder.value)[0];
				RecordSet lines = ((RecordSet[]) srcHolder.value)[1];
				RecordSet attachs = ((RecordSet[]) srcHolder.value)[2];
				RecordSet printSet = ((RecordSet[]) srcHolder.value)[3];

				// A new array makes getStructure fill empty sets distinct from the source ones, so
				// the targets start with no rows.
				srcHolder.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet(), new RecordSet() };

				if (!salesReturnContractHome.getStructure(
						srcHolder,
						errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//获取Array结构集合，注意新的和上面的是不一样的
				RecordSet targetHead = ((RecordSet[]) srcHolder.value)[0];
				RecordSet targetLine = ((RecordSet[]) srcHolder.value)[1];
				RecordSet targetAttach = ((RecordSet[]) srcHolder.value)[2];
				RecordSet targetPrint = ((RecordSet[]) srcHolder.value)[3];
				//1、将销售退货合同头信息记录集拷贝到新合同头信息记录集上，同时将状态设置为非联动的，同时处理联动公司单位信息
				//2、复制行、附件及打印设置信息
				//3、确认并检验销售退货合同
				//4、更新新合同编号到本合同信息上
				Record targetHeadRec = targetHead.append();
				h.put("SRC_TYPE", null);
				h.put("IS_SR_ITMD", null);
				h.put("PRC_AUTO_GEN", null);
				h.put("VENDER_ID", null);
				h.put("VENDEE_ID", null);
				h.put("ITMD_RTC_NUM", null);
				h.put("SRC_DOC_TYPE", null);
				h.put("SRC_DOC_UNIT_ID", null);
				h.put("SRC_DOC_NUM", null);
				targetHeadRec.copyFrom(head.getRecord(0), h);
				targetHeadRec.getField("IS_SR_ITMD").setString("F");	//不允许设置流出域或目的联动
				targetHeadRec.getField("IS_PR_ITMD").setString("F");	//不允许设置流入域或目的联动
				targetHeadRec.getField("PRC_AUTO_GEN").setString(BoolStr.getString(auto)); //自动生成的协议必须设置为自动生成
				targetHeadRec.getField("VENDER_ID").setNumber(endUnitId);	//流出方对于新合同来说是本合同流出域的相对方
				targetHeadRec.getField("VENDEE_ID").setNumber(stUnitId);	//流入方对于新合同来说是本合同流入域的相对方
				targetHeadRec.getField("ITMD_RTC_NUM").setString(rtcNum); //原合同编号
				// When IS_SR_ITMD made endUnitId differ from VENDER_ID (e.g. 30 vs 20), the new
				// head takes END_WAREH_ID as VDR_WAREH_ID and clears END_UNIT_ID and END_WAREH_ID.
				// When they are equal, the copied values stay.
				if(venderId.compareTo(endUnitId) != 0){
					targetHeadRec.getField("VDR_WAREH_ID").setNumber(endWarehId);	//设置新合同流入仓库编号
					targetHeadRec.getField("END_UNIT_ID").setNumber(null);		//置空目的单位
					targetHeadRec.getField("END_WAREH_ID").setNumber(null);		//置空目的仓库
				}
				// Mirror of the block above for the vendee side, using ST_WAREH_ID as
				// VDE_WAREH_ID.
				if(vendeeId.compareTo(stUnitId) != 0){
					targetHeadRec.getField("VDE_WAREH_ID").setNumber(stWarehId);	//设置新合同流出仓库编号
					targetHeadRec.getField("ST_UNIT_ID").setNumber(null);		//置空起始单位
					targetHeadRec.getField("ST_WAREH_ID").setNumber(null);		//置空起始仓库
				}
				// The record is posted before saveToDeltaRecordSet so the delta built from
				// targetHead contains it.
				targetHeadRec.post();

				//复制行信息
				h.clear();
				// The map is cleared first, so each line is copied field for field; a source with
				// no lines yields an empty target set.
				for(int i = 0; i < lines.recordCount(); i++){
					Record targetLineRec = targetLine.append();
					targetLineRec.copyFrom(lines.getRecord(i), h);
					targetLineRec.post();
				}
				
				//复制附件信息
				h.clear();
				for(int i = 0; i < attachs.recordCount(); i++){
					Record targetAttachRec = targetAttach.append();
					targetAttachRec.copyFrom(attachs.getRecord(i), h);
					targetAttachRec.post();
				}

				//复制打印设置
				h.clear();
				for(int i = 0;i < printSet.recordCount(); i++){
					Record targetPrintRec = targetPrint.append();
					targetPrintRec.copyFrom(printSet.getRecord(i), h);
					targetPrintRec.post();
				}
				
				//加入新生成的销售退货合同
				DeltaRecordSet results[] = new DeltaRecordSet[4];
				results[0] = new DeltaRecordSet();
				results[1] = new DeltaRecordSet();
				results[2] = new DeltaRecordSet();
				results[3] = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(targetHead, results[0]);
				RecordSetHelper.saveToDeltaRecordSet(targetLine, results[1]);
				RecordSetHelper.saveToDeltaRecordSet(targetAttach, results[2]);
				RecordSetHelper.saveToDeltaRecordSet(targetPrint, results[3]);

				if (!salesReturnContractHome.add(null, results, keyHolder, extraHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				// keyHolder holds the new key as unit id then contract number; only those two
				// entries are used for confirm and check.
				Object[] srcKey = new Object[]{((Object[])keyHolder.value)[0],((Object[])keyHolder.value)[1] };
				//确认上游销售退货合同
				if (!salesReturnContractHome.confirm(srcKey,
						null, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//检验上游销售退货合同
				if(venderId.compareTo(endUnitId) == 0 && !salesReturnContractHome.check(srcKey, null, errorMessage)){
					throw new Exception(errorMessage.value);
				}
				
			} finally {
				
				//撤销授权码
				if (!hasPasskey) {
					// A passkey the user already held on entry is left in place.
					sysUserPaHome.revokePasskey();
				}
				//改回OWNER_ID
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);				
			}
			
			//更新新销售退货合同编号到本合同的执行合同编号上
			statement.prepare("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID " +
					" AND SRC_NUM = :SRC_NUM ");
			// Runs after OWNER_ID is restored; the new SRC row found by its key supplies its
			// RTC_NUM, the id of the generated executive contract.
			statement.setBigDecimal("UNIT_ID", (BigDecimal)((Object[])keyHolder.value)[0]);
			statement.setString("SRC_NUM", (String)((Object[])keyHolder.value)[1]);
			ResultSet resultSet2 = statement.executeQuery();
			resultSet2.next();
			String rtcNe = resultSet2.getString("RTC_NUM");
			resultSet2.close();
			//修改本合同执行合同编号信息
			statement.prepare("UPDATE RTC SET EXEC_RTC_NUM = :EXEC_RTC_NUM WHERE RTC_NUM = :RTC_NUM ");
			statement.setString("EXEC_RTC_NUM", rtcNe);
			statement.setString("RTC_NUM", rtcNum);
			// Exactly one RTC row must change; any other count throws so the catch marks rollback.
			if (statement.executeUpdate() != 1) {
				throw new Exception("\u66f4\u65b0\u5c45\u95f4\u5408\u540c\u5931\u8d25\uff01");
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);

			TxUnit.setRollback();

			return false;
		}
	}
	
	/**
	 * 生成采购退货协议
	 * @param rtcNum 合同编号
	 * @param auto 是否自动生成
	 * @param errorMessage
	 */
	
	private boolean generatePurchaseReturn(String rtcNum, boolean auto, VariantHolder<String> errorMessage){
		// Mirrors generateSalesReturn on PRC: the copy is made under stUnitId as OWNER_ID,
		// SRC_AUTO_GEN carries auto, and the check runs only when VENDEE_ID equals stUnitId.
		try {
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare("SELECT IS_PR_ITMD, IS_SR_ITMD, VENDEE_ID, VENDER_ID, ST_UNIT_ID, END_UNIT_ID, END_WAREH_ID,"
					+"ST_WAREH_ID FROM "
					+ "RTC WHERE RTC_NUM = :RTC_NUM ");
			statement.setString("RTC_NUM", rtcNum);
			ResultSet resultSet = statement.executeQuery();
			resultSet.next();
			boolean isPrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_PR_ITMD"));
			boolean isSrItmd = BoolStr.getBoolean(resultSet
					.getString("IS_SR_ITMD"));
			BigDecimal vendeeId = resultSet.getBigDecimal("VENDEE_ID");
			BigDecimal venderId = resultSet.getBigDecimal("VENDER_ID");
			BigDecimal endWarehId = resultSet.getBigDecimal("END_WAREH_ID");
			BigDecimal stWarehId = resultSet.getBigDecimal("ST_WAREH_ID");
			BigDecimal stUnitId = null;
			if (isPrItmd) {
				stUnitId = resultSet.getBigDecimal("ST_UNIT_ID");
			} else {
				stUnitId = vendeeId;
			}
			BigDecimal endUnitId = null;
			if(isSrItmd){
				endUnitId = resultSet.getBigDecimal("END_UNIT_ID");
			}else{
				endUnitId = venderId;
			}
			resultSet.close();
			//获得采购退货合同接口
			PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
			// prcHolder is reused like srcHolder: source sets from get, then empty sets from
			// getStructure.
			VariantHolder prcHolder = new VariantHolder();
			VariantHolder keyHolder = new VariantHolder();
			VariantHolder extraHolder = new VariantHolder();
			HashMap h = new HashMap();
			//获得用户授权Home接口
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			//获得Session环境中的OWNER_ID
			BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			//创建结构集Array
			prcHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };
			//获得源采购退货合同编号和所属单位编号
			statement.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
			// The first PRC row whose RTC_NUM is this contract gives the source key (UNIT_ID,
			// PRC_NUM).
			statement.setString("RTC_NUM", rtcNum);
			ResultSet prcKeySet = statement.executeQuery();
			prcKeySet.next();
			BigDecimal prcUnitId = prcKeySet.getBigDecimal("UNIT_ID"); 
			String prcNum = prcKeySet.getString("PRC_NUM");
			prcKeySet.close();
			// As in the sales version, only a passkey absent on entry is revoked in the finally.
			boolean hasPasskey = sysUserPaHome.hasPasskey();
			try {
				//修改OWNER_ID为流入域单位编号
				WaiterFactory
						.getSession()
						.getContext()
						.registerTopic(
								"OWNER_ID",
								stUnitId);
				//获得源采购退货合同
				Object[] prcKey = new Object[]{prcUnitId, prcNum};

				/*
				 * 用来改变prcHolder中的数组的引用
				 * */
				prcHolder.value = new RecordSet[] { new RecordSet(),
					new RecordSet(), new RecordSet(), new RecordSet() };

				if (!purchaseReturnContractHome.get(prcKey, prcHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//获取Array里结构集合
				RecordSet head = ((RecordSet[]) prcHolder.value)[0];
				RecordSet lines = ((RecordSet[]) prcHolder.value)[1];
				RecordSet attachs = ((RecordSet[]) prcHolder.value)[2];
				RecordSet printSet = ((RecordSet[]) prcHolder.value)[3];

				prcHolder.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet(), new RecordSet() };

				if (!purchaseReturnContractHome.getStructure(prcHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//获取Array结构集合，注意新的和上面的是不一样的
				RecordSet targetHead = ((RecordSet[]) prcHolder.value)[0];
				RecordSet targetLine = ((RecordSet[]) prcHolder.value)[1];
				RecordSet targetAttach = ((RecordSet[]) prcHolder.value)[2];
				RecordSet targetPrint = ((RecordSet[]) prcHolder.value)[3];
				//1、将采购退货合同头信息记录集拷贝到新合同头信息记录集上，同时将状态设置为非联动的，同时修改相应字段值为联动公司单位信息
				//2、复制行、附件及打印设置信息
				//3、确认并检验采购退货合同
				//4、更新新合同编号到本合同信息上
				Record targetHeadRec = targetHead.append();
				h.put("PRC_TYPE", null);
				h.put("IS_PR_ITMD", null);
				h.put("SRC_AUTO_GEN", null);
				h.put("VENDER_ID", null);
				h.put("VENDEE_ID", null);
				h.put("ITMD_RTC_NUM", null);//为合同编号，关联到本联动公司间合同
				h.put("SRC_DOC_TYPE", null);
				h.put("SRC_DOC_UNIT_ID", null);
				h.put("SRC_DOC_NUM", null);
				targetHeadRec.copyFrom(head.getRecord(0), h);//headrecord  仅有一条记录
				targetHeadRec.getField("IS_PR_ITMD").setString("F");	//不允许设置流入域或目的联动
				targetHeadRec.getField("IS_SR_ITMD").setString("F");	//不允许设置流出域或目的联动
				targetHeadRec.getField("SRC_AUTO_GEN").setString(BoolStr.getString(auto)); //自动生成的协议必须设置为自动生成
				targetHeadRec.getField("VENDER_ID").setNumber(endUnitId);	//流出方对于新合同来说是本合同流入域的相对方
				targetHeadRec.getField("VENDEE_ID").setNumber(stUnitId);	//流入方对于新合同来说是本合同流出域的相对方
				targetHeadRec.getField("ITMD_RTC_NUM").setString(rtcNum); //原合同编号,本合同编号
				// Same warehouse move as the sales version: a differing endUnitId moves
				// END_WAREH_ID to VDR_WAREH_ID and clears the end fields.
				if(venderId.compareTo(endUnitId) != 0){
					targetHeadRec.getField("VDR_WAREH_ID").setNumber(endWarehId);	//设置新合同流入仓库编号
					targetHeadRec.getField("END_UNIT_ID").setNumber(null);		//置空目的单位
					targetHeadRec.getField("END_WAREH_ID").setNumber(null);		//置空目的仓库
				}
				if(vendeeId.compareTo(stUnitId) != 0){
					targetHeadRec.getField("VDE_WAREH_ID").setNumber(stWarehId);	//设置新合同流出仓库编号
					targetHeadRec.getField("ST_UNIT_ID").setNumber(null);		//置空起始单位
					targetHeadRec.getField("ST_WAREH_ID").setNumber(null);		//置空起始仓库
				}
				targetHeadRec.post();

				//复制行信息
				h.clear();
				// The map was cleared just before, so lines copy unchanged and an empty source
				// gives an empty target.
				for(int i = 0; i < lines.recordCount(); i++){
					Record targetLineRec = targetLine.append();
					targetLineRec.copyFrom(lines.getRecord(i), h);
					targetLineRec.post();
				}
				
				//复制附件信息
				h.clear();
				for(int i = 0; i < attachs.recordCount(); i++){
					Record targetAttachRec = targetAttach.append();
					targetAttachRec.copyFrom(attachs.getRecord(i), h);
					targetAttachRec.post();
				}

				//复制打印设置
				h.clear();
				for(int i = 0;i < printSet.recordCount(); i++){
					Record targetPrintRec = targetPrint.append();
					targetPrintRec.copyFrom(printSet.getRecord(i), h);
					targetPrintRec.post();
				}
				
				//加入新生成的采购退货合同
				DeltaRecordSet results[] = new DeltaRecordSet[4];
				results[0] = new DeltaRecordSet();
				results[1] = new DeltaRecordSet();
				results[2] = new DeltaRecordSet();
				results[3] = new DeltaRecordSet();

				RecordSetHelper.saveToDeltaRecordSet(targetHead, results[0]);
				RecordSetHelper.saveToDeltaRecordSet(targetLine, results[1]);
				RecordSetHelper.saveToDeltaRecordSet(targetAttach, results[2]);
				RecordSetHelper.saveToDeltaRecordSet(targetPrint, results[3]);

				// The deltas are in slot order head, lines, attachments, print settings; keyHolder
				// receives the new key.
				if (!purchaseReturnContractHome.add(null, results, keyHolder, extraHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				Object[] srcKey = new Object[]{((Object[])keyHolder.value)[0],((Object[])keyHolder.value)[1] };
				//确认采购退货合同
				if (!purchaseReturnContractHome.confirm(srcKey, null, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				//检验采购退货合同
				if(vendeeId.compareTo(stUnitId) == 0 && !purchaseReturnContractHome.check(srcKey, null, errorMessage)){
					throw new Exception(errorMessage.value);
				}
				
			} finally {
				
				//撤销授权码
				if (!hasPasskey) {
					sysUserPaHome.revokePasskey();
				}
				//改回OWNER_ID
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);				
			}
			
			//更新新采购退货合同编号到本合同的执行合同编号上
			statement.prepare("SELECT RTC_NUM FROM PRC WHERE UNIT_ID = :UNIT_ID " +
					" AND PRC_NUM = :PRC_NUM ");
			// The new PRC row's RTC_NUM is read back with the restored OWNER_ID in place.
			statement.setBigDecimal("UNIT_ID", (BigDecimal)((Object[])keyHolder.value)[0]);
			statement.setString("PRC_NUM", (String)((Object[])keyHolder.value)[1]);
			ResultSet resultSet2 = statement.executeQuery();
			resultSet2.next();
			String rtcNe = resultSet2.getString("RTC_NUM");
			resultSet2.close();
			//修改本合同执行合同编号信息
			statement.prepare("UPDATE RTC SET EXEC_RTC_NUM = :EXEC_RTC_NUM WHERE RTC_NUM = :RTC_NUM ");
			statement.setString("EXEC_RTC_NUM", rtcNe);
			statement.setString("RTC_NUM", rtcNum);
			// A count other than one throws, and the catch marks rollback of the contract just
			// added.
			if (statement.executeUpdate() != 1) {
				throw new Exception("\u66f4\u65b0\u5c45\u95f4\u5408\u540c\u5931\u8d25\uff01");
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);

			TxUnit.setRollback();

			return false;

		}
	}
	
	/*
	 *@see com.jalratro.crosslink.partner.order.homeintf.RtContractHome#removeExecutiveContract(java.lang.String, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean removeExecutiveContract(String rtcNum, VariantHolder<String> errorMessage){
		// Follows EXEC_RTC_NUM from this contract and removes what generation created. It clears
		// the executive contract's ITMD_RTC_NUM, removes any SRC or PRC linked to it, then clears
		// EXEC_RTC_NUM here.
		try {
			//取消联动合同如果有生成的执行合同则一起删除掉
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT EXEC_RTC_NUM FROM RTC WHERE RTC_NUM = :RTC_NUM");
			statement.setString("RTC_NUM", rtcNum);
			ResultSet resultSet = statement.executeQuery();
			// No RTC row for rtcNum, or a null EXEC_RTC_NUM, counts as success with nothing
			// changed.
			if(!resultSet.next()){
				return true;
			}else{
				//获得执行合同编号
				String execRtcNum = resultSet.getString("EXEC_RTC_NUM");
				resultSet.close();
				if (execRtcNum == null) {
					return true;
				}
				//清空执行合同的居间合同编号
				statement.prepare("UPDATE RTC SET ITMD_RTC_NUM = :ITMD_RTC_NUM WHERE RTC_NUM = :RTC_NUM ");
				statement.setString("ITMD_RTC_NUM", null);
				statement.setString("RTC_NUM", execRtcNum);
				if (statement.executeUpdate() != 1) {
					throw new Exception("\u6267\u884c\u5408\u540c\u66f4\u65b0\u5931\u8d25\uff01");
				}
				//删除相应的销售退货合同
				statement.prepare("SELECT UNIT_ID, SRC_NUM FROM SRC WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", execRtcNum);
				ResultSet resultSet2 = statement.executeQuery();
				BigDecimal unitId = null;
				String srcNum = null;
				if(resultSet2.next()){
					//如果有，则获得原始退货单编号和所属单位信息
					unitId = resultSet2.getBigDecimal("UNIT_ID");
					srcNum = resultSet2.getString("SRC_NUM");
					resultSet2.close();
				}
				//获得session环境中的OWNER_ID
				BigDecimal ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
				if(unitId != null && srcNum != null ){  //如果有合同则删掉 
					//获得销售退货接口
					SalesReturnContractHome salesReturnContractHome = WaiterFactory.getWaiter(SalesReturnContractHome.class);
					Object[] keyArray = new Object[]{unitId, srcNum};
					VariantHolder holderArray = new VariantHolder();
					holderArray.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet() };
					//删除上游销售退货合同
					if(salesReturnContractHome.get(keyArray, holderArray, errorMessage)){
					
						//获得用户授权码接口
						SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
						// Unlike the generators, this path grants a passkey before removing and
						// revokes it in the finally only if the user had none on entry.
						boolean  hasPhrasekey = sysUserPaHome.hasPasskey();
						//修改Owner_ID为合同建立单位编号
						try {
							sysUserPaHome.grantPasskey();
							// OWNER_ID becomes the SRC's owning unit for the remove call.
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
							if (!salesReturnContractHome.remove(keyArray, errorMessage)) {
								throw new Exception(errorMessage.value);
							}
						} finally{
							if(!hasPhrasekey){
								sysUserPaHome.revokePasskey();
							}
							//修改回自己的Owner_ID
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
						}
					}
				}
				//删除相应的采购退货合同
				statement.prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
				statement.setString("RTC_NUM", execRtcNum);
				ResultSet resultSet3 = statement.executeQuery();
				BigDecimal prcUnitId = null;
				String prcNum = null;
				if(resultSet3.next()){
					//如果有，则获得原始退货单编号和所属单位信息
					prcUnitId = resultSet3.getBigDecimal("UNIT_ID");
					prcNum = resultSet3.getString("PRC_NUM");
					resultSet3.close();
				}
				if(prcUnitId != null && prcNum != null ){  //如果有合同则删掉 
					//获得采购退货接口
					PurchaseReturnContractHome purchaseReturnContractHome = WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
					Object[] keyArray = new Object[]{prcUnitId, prcNum};
					VariantHolder holderArray = new VariantHolder();
					holderArray.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet(), new RecordSet() };
					//删除采购退货合同
					if(purchaseReturnContractHome.get(keyArray, holderArray, errorMessage)){
					
						//获得用户授权码接口
						SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
						boolean  hasPhrasekey = sysUserPaHome.hasPasskey();
						//修改Owner_ID为合同建立单位编号
						try {
							sysUserPaHome.grantPasskey();
							// OWNER_ID becomes the PRC's owning unit while remove runs.
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prcUnitId);
							if (!purchaseReturnContractHome.remove(keyArray, errorMessage)) {
								throw new Exception(errorMessage.value);
							}
						} finally{
							if(!hasPhrasekey){
								sysUserPaHome.revokePasskey();
							}
							//修改回自己的Owner_ID
							WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
						}
					}
				}
					
				//清空本合同的执行合同编号
				statement.prepare("UPDATE RTC SET EXEC_RTC_NUM = :EXEC_RTC_NUM WHERE RTC_NUM = :RTC_NUM ");
				// Clearing the link last means a failure in either removal leaves EXEC_RTC_NUM
				// set, and the rollback undoes the earlier steps.
				statement.setString("EXEC_RTC_NUM", null);
				statement.setString("RTC_NUM", rtcNum);
				if(statement.executeUpdate() != 1){
					throw new Exception("\u5c45\u95f4\u5408\u540c\u66f4\u65b0\u5931\u8d25!");
				}
				return true;
			}		
		} catch (Exception ex) {
	        // Any failure is formatted into errorMessage, and the shared transaction is marked for
	        // rollback before returning false.
	        ExceptionFormat.format(ex, errorMessage);
	        TxUnit.setRollback();
	        return false;
	    }		
	}

}
