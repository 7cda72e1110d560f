package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Server-side waiter for external interface document tasks; methods report failure through errMsg
 * and a false return after marking the transaction for rollback, never by throwing.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

	private String USER_CODE = "INTF_USER";


	/**
	 * 根据外部源订单生成销售订单，确认、审核后回填关联单据信息
	 **/
	private boolean generateSlo(HashMap<String, Object> option,
			VariantHolder<Object> backfill, VariantHolder<String> errMsg)
			throws Exception {
		SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		// Remembers whether the caller already held the passkey so the finally block only revokes
		// a passkey this method granted itself.
		boolean hasPasskey = sysUserPa.hasPasskey();
		try {
			sysUserPa.grantPasskey();
			WaiterFactory.getSession().getContext()
					.registerTopic("USER_CODE", USER_CODE);
			// 1. 订单

			// 待生成销售订单的源订单
			RecordSet stbDs = (RecordSet) option.get("MASTER");
			// 待生成销售订单的源订单明细
			RecordSet stbDtlDs = (RecordSet) option.get("DTL");

			SalesOrderHome salesOrderHome = (SalesOrderHome) WaiterFactory
					.getWaiter(SalesOrderHome.class);
			SalesContractHome salesContractHome = (SalesContractHome) WaiterFactory
					.getWaiter(SalesContractHome.class);
			RetailPriceHome retailPriceHome = (RetailPriceHome) WaiterFactory
					.getWaiter(RetailPriceHome.class);
			SalesPriceHome salesPriceHome = (SalesPriceHome) WaiterFactory
					.getWaiter(SalesPriceHome.class);

			Record targetRecord = null;
			RecordSet[] recs = null;
			VariantHolder<Object> data = new VariantHolder<Object>();
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet() };
			if (!salesOrderHome.getStructure(data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			recs = (RecordSet[]) data.value;
			// 订单
			RecordSet ds = recs[0];
			// 订单明细
			RecordSet dtlDs = recs[1];
			// 指定序列号
			RecordSet bxiDs = recs[2];

			RecordSet[] deltas = null;
			Record sourceRecord = null;
			BigDecimal rcvUnitId = null;
			BigDecimal rcvWarehId = null;
			BigDecimal delivUnitId = null;
			BigDecimal delivWarehId = null;
			String extSysId = "";
			String extDocNum = "";
			boolean autoExec = false;
			String extSysDocNum = "";

			// 产生订单
			if (stbDs != null && stbDs.recordCount() == 1) { // 仅处理单条源订单，明细可为空
				sourceRecord = stbDs.getRecord(0);
				targetRecord = ds.append();

				rcvWarehId = sourceRecord.getField("RCV_WAREH_ID").getNumber();
				delivWarehId = sourceRecord.getField("DELIV_WAREH_ID")
						.getNumber();
				// 收货组织 替换 收货仓库 所属组织
				if (rcvWarehId != null
						&& rcvWarehId.compareTo(BigDecimal.ZERO) > 0) {
					rcvUnitId = DataHelper.getOwnerIdByWareh(rcvWarehId);
				} else {
					rcvUnitId = sourceRecord.getField("RCV_UNIT_ID")
							.getNumber();
				}
				// 发货组织 替换 发货仓库 所属组织
				if (delivWarehId != null
						&& delivWarehId.compareTo(BigDecimal.ZERO) > 0) {
					delivUnitId = DataHelper.getOwnerIdByWareh(delivWarehId);
				} else {
					delivUnitId = sourceRecord.getField("DELIV_UNIT_ID")
							.getNumber();
				}
				extSysId = sourceRecord.getField("EXT_SYS_ID").getString();
				extDocNum = sourceRecord.getField("DOC_NUM").getString();
				// 如果同步过来的单据单号为空，则取标准单号（PS单号，日期流水单号），否则直接取同步过来的单号
				extSysDocNum = extDocNum;
				String srcDocNum = sourceRecord.getField("SRC_DOC_NUM")
						.getString();
				// 下游合同
				String slcDocType = sourceRecord.getField("SRC_DOC_TYPE")
						.getString();
				BigDecimal slcUnitId = sourceRecord.getField("SRC_DOC_UNIT_ID")
						.getNumber();

				PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory
						.getWaiter(PurchaseContractHome.class);
				// 下游采购合同KEY
				Object slcKey = purchaseContractHome.getPeerKey(new Object[] {
						slcUnitId, srcDocNum });

				Object gdnKey = DataHelper.getGdnDocBySrcDoc("SLC", slcKey);

				data.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
				// Assumes the peer key is a two-element array of unit id and document number; a
				// null key would fail here with an exception caught below.
				slcUnitId = ((BigDecimal) ((Object[]) slcKey)[0]);
				// Contract lookup runs under the contract's own unit, so OWNER_ID is switched to
				// the unit taken from the peer key before salesContractHome.get and switched to
				// the delivering unit right after.
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", slcUnitId);
				if (!salesContractHome.get(slcKey, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
				recs = (RecordSet[]) data.value;
				// 依据合同单，自动生成销售订单
				RecordSet slcDs = recs[0];
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", delivUnitId);
				// 是否自动执行
				autoExec = BoolStr.getBoolean(sourceRecord.getField(
						"AUTO_EXEC").getString());

				String busiType = slcDs.getRecord(0).getField("SLC_TYPE")
						.getString();
				String pscNum = slcDs.getRecord(0).getField("PSC_NUM")
						.getString();
				String planCtrl = slcDs.getRecord(0).getField("PLAN_CTRL")
						.getString();
				String bxiEnabled = slcDs.getRecord(0).getField("BXI_ENABLED")
						.getString();

				VariantHolder<Object> slcList = new VariantHolder<Object>();
				slcList.value = new TransientRecordSet();
				SlcTypeHome slcTypeHome = (SlcTypeHome) WaiterFactory
						.getWaiter(SlcTypeHome.class);
				if (!slcTypeHome.get(busiType, slcList, errMsg)) {
					throw new Exception(errMsg.value);
				}

				RecordSet slcTypeRcdSet = (RecordSet) slcList.value;
				Record slcTypeRcd = slcTypeRcdSet.getRecord(0);
				// IS_CMS takes precedence over IS_SPOT; if neither flag is true the type falls
				// back to "FT".
				String xpType = BoolStr.getBoolean(slcTypeRcd.getField("IS_CMS").getString()) ? "CM"
						: (BoolStr.getBoolean(slcTypeRcd.getField("IS_SPOT").getString()) ? "SP" : "FT");
				String pscType = slcTypeRcd.getField("PSC_TYPE").getString();

				// 参数 PSO_DEFAULT_KIND 默认“T”，取参数 PSO_DEFAULT_KIND
				SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);
				String defaultPsoKind = sysParameterHome
						.getValue("PSO_DEFAULT_KIND");
				// PSO kind is "T" unless the contract is plan-controlled and PSO_DEFAULT_KIND is
				// set and non-empty, in which case that parameter value is used.
				String psoKind = "T";
				if (!BoolStr.getBoolean(planCtrl)) {
					psoKind = "T";
				} else if (defaultPsoKind != null
						&& defaultPsoKind.length() != 0) {
					psoKind = defaultPsoKind;
				} else {
					psoKind = "T";
				}

				targetRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
				targetRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
				targetRecord.getField("PSC_NUM").setString(pscNum);
				targetRecord.getField("PSO_KIND").setString(psoKind);
				targetRecord.getField("SLO_GEN").setString("T");
				targetRecord.getField("PUO_GEN").setString("F");
				targetRecord.getField("BXI_ENABLED").setString(bxiEnabled);
				targetRecord.getField("DELIV_MTHD").setString("");
				targetRecord.getField("DELIV_PSTD").setString("");
				targetRecord.getField("DELIV_ADDR").setString("");
				targetRecord.getField("EXEC_PSO_NUM").setString("");
				targetRecord.getField("ITMD_PSO_NUM").setString("");
				targetRecord.getField("ST_PSO_NUM").setString("");
				targetRecord.getField("END_PSO_NUM").setString("");
				targetRecord.getField("TTL_QTY").setNumber(
						sourceRecord.getField("TTL_QTY").getNumber());
				targetRecord.getField("TTL_BOX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_VAL").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_TAX").setNumber(BigDecimal.ZERO);
				targetRecord.getField("TTL_MKV").setNumber(BigDecimal.ZERO);
				String remarks = sourceRecord.getField("REMARKS").getString();
				targetRecord.getField("REMARKS").setString(remarks);
				targetRecord.post();

				// 遍历源订单明细，逐条生成销售订单明细

				if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
					// 行号
					BigDecimal lineNum = new BigDecimal(0);

					BigDecimal prodClsId = null;
					BigDecimal prodId = null;
					BigDecimal qty = null;
					BigDecimal unitPrice = null;

					HashMap<String, Record> cachedOrderDtlRecs = new HashMap<String, Record>();

					for (int i = 0; i < stbDtlDs.recordCount(); i++) {
						sourceRecord = stbDtlDs.getRecord(i);
						targetRecord = dtlDs.append();
						prodId = sourceRecord.getField("PROD_ID").getNumber();
						prodClsId = getProdClsId(prodId);

						qty = sourceRecord.getField("QTY").getNumber();
						unitPrice = sourceRecord.getField("UNIT_PRICE")
								.getNumber();
						BigDecimal discRate = sourceRecord.getField("DISC_RATE")
								.getNumber();
						BigDecimal finalPrice = sourceRecord.getField(
								"FNL_PRICE").getNumber();

						targetRecord.getField("PROD_ID").setNumber(
								sourceRecord.getField("PROD_ID").getNumber());
						// Line numbers start at 1 and follow source detail order, e.g. three
						// details get 1, 2, 3.
						lineNum = lineNum.add(BigDecimal.ONE);
						targetRecord.getField("LINE_NUM").setNumber(lineNum);
						targetRecord.getField("UNIT_PRICE").setNumber(unitPrice);
						targetRecord.getField("DISC_RATE").setNumber(discRate);
						targetRecord.getField("FNL_PRICE")
								.setNumber(finalPrice);
						targetRecord.getField("TAX_RATE").setNumber(
								BigDecimal.ZERO);
						targetRecord.getField("MK_UNIT_PRICE").setNumber(
								unitPrice);
						targetRecord.getField("QTY").setNumber(qty);
						// Value uses the final price and market value uses the unit price, both
						// rounded half-up to 2 places, e.g. 19.995 × 3 = 59.985 becomes 59.99. A
						// null price or quantity throws here.
						targetRecord.getField("VAL").setNumber(
								finalPrice.multiply(qty).setScale(2,
										RoundingMode.HALF_UP));
						targetRecord.getField("TAX").setNumber(BigDecimal.ZERO);
						targetRecord.getField("MKV").setNumber(
								unitPrice.multiply(qty).setScale(2,
										RoundingMode.HALF_UP));
						targetRecord.getField("REMARKS").setString("");

						targetRecord.post();
					} // 循环订单明细
				}
			} // 产生订单

			deltas = new DeltaRecordSet[] { new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(ds, deltas[0]);

			RecordSetHelper.saveToDeltaRecordSet(dtlDs, deltas[1]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, deltas[2]);

			VariantHolder<Object> newKey = new VariantHolder<Object>();
			// 单据单号：优先取外部单号，否则取 CP_ 加流水号
			String newDocNum = "";
			// A blank or whitespace-only external number falls back to "CP_" plus a generated
			// number, drawn globally from PSO_NUM when PS_DOCUMENT_UNIQUED_NUMBERED is true,
			// otherwise from SLO_NUM per delivering unit.
			if (extSysDocNum != null && extSysDocNum.trim().length() > 0) {
				newDocNum = extSysDocNum;
			} else {
				SysParameterHome sysParameter = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);
				SysRefNumberHome generator = (SysRefNumberHome) WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				boolean psDocumentUniquedNumbered = BoolStr
						.getBoolean(sysParameter
								.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
				String docNum = psDocumentUniquedNumbered ? (String) generator
						.fetch("PSO_NUM", Global.GLOBAL_ID, 1) : (String) generator
						.fetch("SLO_NUM", delivUnitId, 1);
			
				newDocNum = "CP_" + docNum;
			}
			Object docKey = new Object[] { delivUnitId, newDocNum };
			data.value = new TransientRecordSet[] { new TransientRecordSet(),
					new TransientRecordSet(), new TransientRecordSet(), };
			// Set again because excuteGdnTask and other calls may change OWNER_ID; the add must
			// run under the delivering unit that owns the new order key.
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", delivUnitId);
			
			if (!salesOrderHome.add(docKey, deltas, newKey, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			// Order matters: the order is added, then confirmed, then checked; check fills data,
			// whose first record set supplies the task record read in the non-auto branch below.
			if (!salesOrderHome.confirm(newKey.value, null, errMsg)) {
				throw new Exception(errMsg.value);
			}
			if (!salesOrderHome.check(newKey.value, data, errMsg)) {
				throw new Exception(errMsg.value);
			}
			recs = (RecordSet[]) data.value;
			RecordSet taskDs = recs[0];

			Object sloKey = newKey.value;
			BigDecimal sloUnitId = ((BigDecimal) ((Object[]) sloKey)[0]);
			String sloNum = (String) ((Object[]) sloKey)[1];
			// The peer purchase order key may be null, in which case the unit id is null and the
			// number is empty.
			Object puoKey = salesOrderHome.getPeerKey(sloKey);
			BigDecimal pucUnitId = puoKey != null ? ((BigDecimal) ((Object[]) puoKey)[0])
					: null;
			String puoNum = puoKey != null ? (String) ((Object[]) puoKey)[1]
					: "";
			Object gdnKey = new Object();
			BigDecimal gdnUnitId = null;
			String gdnNum = "";
			Object grnKey = new Object();
			BigDecimal grnUnitId = null;
			String grnNum = "";

			BigDecimal ttlQty = null;
			BigDecimal ttlVal = null;
			String relDocType = null;
			BigDecimal relDocUnitId = null;
			String relDocNum = null;
			String relSrcDocType = "";
			BigDecimal relSrcDocUnitId = null;
			String relSrcDocNum = "";
			String remarks = "";

			// 修改PSO的REMARKS
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// Appends "SLO_<num>   PUO_<num>" to the related PSO remarks; when there is no peer
			// purchase order the PUO part is just "PUO_".
			remarks = "SLO_" + sloNum + "   " + "PUO_" + puoNum;
			st.prepare(	"UPDATE PSO SET REMARKS = REMARKS $+$ :REMARKS "
								+ " WHERE PSO_NUM = (SELECT PSO_NUM FROM SLO WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM) ");
			st.setBigDecimal("UNIT_ID", sloUnitId);
			st.setString("SLO_NUM", sloNum);
			st.setString("REMARKS", remarks);

			st.executeUpdate();
			st.close();

			// Without auto execution the backfill points at the checked sales order; with it, a
			// goods delivery note is found or created and the backfill points at that note.
			if (!autoExec) {
				Record r = taskDs.getRecord(0);
				rcvUnitId = r.getField("VENDEE_ID").getNumber();
				rcvWarehId = r.getField("RCV_WAREH_ID").getNumber();
				ttlQty = r.getField("TTL_QTY").getNumber();
				ttlVal = r.getField("TTL_VAL").getNumber();
				relDocType = "SLC";
				relDocUnitId = sloUnitId;
				relDocNum = sloNum;
				relSrcDocType = null;
				relSrcDocUnitId = null;
				relSrcDocNum = null;
				remarks = r.getField("REMARKS").getString();

			} else {
				// autoexec = true
				gdnKey = DataHelper.getGdnDocBySrcDoc("SLO", sloKey);
				// 未生成发货单
				if (gdnKey == null || ((Object[]) gdnKey)[0] == null
						|| ((Object[]) gdnKey)[1] == null) {
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", delivUnitId);
					if (!excuteGdnTask("SLO", sloUnitId, sloNum, delivWarehId,
							option, backfill, errMsg)) {
						throw new Exception(errMsg.value);
					}

					HashMap<String, Object> backfillMaster = (HashMap<String, Object>) backfill.value;
					gdnNum = (String) backfillMaster.get("REL_DOC_NUM");
					// The newly generated note is assumed to belong to the sales order's unit.
					gdnKey = new Object[] { sloUnitId, gdnNum };

				}
				GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory
						.getWaiter(GoodsDeliveryNoteHome.class);
				gdnUnitId = ((BigDecimal) ((Object[]) gdnKey)[0]);
				gdnNum = (String) ((Object[]) gdnKey)[1];
				data.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };

				if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
					throw new Exception(errMsg.value);
				}
				recs = (RecordSet[]) data.value;
				RecordSet gdnDs = recs[0];
				Record r = gdnDs.getRecord(0);
				rcvUnitId = r.getField("RCV_UNIT_ID").getNumber();
				rcvWarehId = r.getField("RCV_WAREH_ID").getNumber();
				ttlQty = r.getField("TTL_QTY").getNumber();
				ttlVal = r.getField("TTL_VAL").getNumber();
				relDocType = "GDN";
				relDocUnitId = gdnUnitId;
				relDocNum = gdnNum;
				relSrcDocType = r.getField("SRC_DOC_TYPE").getString();
				relSrcDocUnitId = sloUnitId;
				relSrcDocNum = sloNum;
				remarks = r.getField("REMARKS").getString();
			}

			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("DELIV_UNIT_ID", delivUnitId);
			m.put("DELIV_WAREH_ID", delivWarehId);
			m.put("RCV_UNIT_ID", rcvUnitId);
			m.put("RCV_WAREH_ID", rcvWarehId);
			m.put("TTL_QTY", ttlQty);
			m.put("TTL_VAL", ttlVal);
			m.put("REL_DOC_TYPE", relDocType);
			m.put("REL_DOC_UNIT_ID", relDocUnitId);
			m.put("REL_DOC_NUM", relDocNum);
			m.put("REL_SRC_DOC_TYPE", relSrcDocType);
			m.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
			m.put("REL_SRC_DOC_NUM", relSrcDocNum);
			// The outgoing remarks always name the related document as "type_number", replacing
			// the remarks read from the related record.
			m.put("REMARKS", "生成：【" + relDocType + "_" + relDocNum + "】 ");
			backfill.value = m;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			TxUnit.setRollback();
			return false;
		} finally {
			if (!hasPasskey) {
				sysUserPa.revokePasskey();
			}
			// Always restores the caller's OWNER_ID, because the body re-registers it several
			// times (contract unit, then delivering unit) while calling other waiters.
			WaiterFactory.getSession().getContext()
					.registerTopic("OWNER_ID", unitId);
		}
		return true;
	}

}
