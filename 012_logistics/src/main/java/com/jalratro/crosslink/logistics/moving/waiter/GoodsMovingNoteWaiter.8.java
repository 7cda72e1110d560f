package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome{
	/**
	 * Turns a comma-separated id string into a plain-number list for an SQL IN clause. Example: "
	 * 7, 12" becomes "7, 12". A blank entry fails the BigDecimal parse.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String s : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(new BigDecimal(s.trim()).toPlainString());
		}
		return sb.toString();
	}

	/**
	 * 单据自动分摊
	 * 
	 * @param unitId
	 *            单位ID
	 * @param params
	 *            参数集合
	 * @param errHolder
	 *            错误实体对象
	 * @throws Exception
	 */
	private void allocateGoodsMoving(BigDecimal unitId,
			HashMap<String,Object> params, VariantHolder<String> errHolder)
			throws Exception {
		// 参数
		String source = (String) params.get("SOURCE");
		BigDecimal warehId = (BigDecimal) params.get("WAREH_ID");
		String productIds = (String) params.get("PRODUCTS");
		BigDecimal fromZoneId = null;
		if (params.get("FROM_ZONE_ID") != null) {
			fromZoneId = (BigDecimal) params.get("FROM_ZONE_ID");
		}
		BigDecimal toZoneId = null;
		if (params.get("TO_ZONE_ID") != null) {
			toZoneId = (BigDecimal) params.get("TO_ZONE_ID");
		}
		String gmaNum = (String) params.get("GMA_NUM");

		// The complete-all flag decides whether the actual quantity is filled with the planned
		// quantity or left at zero on every generated line.
		boolean doAll = BoolStr.getBoolean(params.get("GMN_DEFAULT_COMPLETE_ALL").toString());

		
		// 临时变量
		NamedStatement st = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		String fromStkForm = "";
		String toStkForm = "";
		String locations = "";
		String pdtNotIn = "";
       //判断提供的产品不为空且拼接对应的语句
		if(productIds!=null && productIds.length()>0){
			productIds = " AND A.PROD_ID IN (" + toIdList(productIds) + ")";
			pdtNotIn = " AND A1.PROD_ID IN (" + productIds + ")";
		}
		
		//获取参数库存理货规则--分托优先理货
		SysParameterHome sphome = (SysParameterHome)WaiterFactory.
		getWaiter(SysParameterHome.class);
		// The fragment-first setting picks the sort direction: ascending when set, descending
		// otherwise. The same direction is used for every capacity list and for the pairing
		// indexes below.
		boolean ruleFirst = BoolStr.getBoolean(sphome.getValue("PUTTING_AWAY_RULE_FRAGMENT_FIRST"));//获取参数PUTTING_AWAY_RULE_FRAGMENT_FIRST的值
		String sort="ASC";//排序
		if(ruleFirst){
			sort="ASC";
		}
		else{
			  sort="DESC";
		}
		//新建一个记录的结果集
		RecordSet official = new RecordSet();
		RecordSet oProds = new RecordSet();
		RecordSet oBxis = new RecordSet();
		RecordSet oBsts = new RecordSet();
		RecordSet lsAvas = new RecordSet();
		VariantHolder oVH = new VariantHolder();//放变体数据的载体

		// 获取流向单、流向单详情、流向单散装明细、流向单箱子明细、产品分配可用数量
		if (source.equals("GMA")) {
			// =========================================
			// 从流向单获取
			// =========================================
			// 检查流向单状态
			st.prepare("UPDATE GMA SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMA_NUM = :GMA_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GMA_NUM", gmaNum);
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			// 锁定流向单
			if (st.executeUpdate() == 0) {
				// 单据无效: 流向单 {1}
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_IS_NOT_VALID"), DataModel
								.getDefault().getCaption("GMA"), gmaNum));
			}

			// 获取流向单数据

			oVH.value = new RecordSet[] { new RecordSet(), // 流向单
					new RecordSet(),// 流向单产品明细
					new RecordSet(),// 流向单箱子散装明细
					new RecordSet() // 流向单箱子明细
			};

			Object[] keys = new Object[] {// 单位ID与流向单号
			unitId, gmaNum };
			GoodsMovingApplicationHome gmaHome = (GoodsMovingApplicationHome) WaiterFactory
					.getWaiter(GoodsMovingApplicationHome.class);
			//获取流向单数据失败则抛出错误信息
			if (!gmaHome.get(keys, oVH, errHolder)) {
				throw new Exception(errHolder.value);
			}

			//取出获取到的各数据集
			RecordSet gma = ((RecordSet[]) oVH.value)[0];
			oProds = ((RecordSet[]) oVH.value)[1];
			oBxis = ((RecordSet[]) oVH.value)[2];
			oBsts = ((RecordSet[]) oVH.value)[3];

			warehId = gma.getRecord(0).getField("WAREH_ID").getNumber();
			fromStkForm = gma.getRecord(0).getField("FROM_STK_FORM").getString();
			toStkForm = gma.getRecord(0).getField("TO_STK_FORM").getString();
		} else {
			// =========================================
			// 仓库库存下限、箱数量、产品数量
			// =========================================
			// 可用数量
			st
					.prepare("SELECT A.PROD_ID, A.LOC_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY "
							+ "FROM ((LOC_STK_LMT A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) "
							+ "INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID)) "
							+ "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND (B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK AND (B.STK_ON_HAND - B.QTY_CMTD) >= A.MAX_STK "
							+ productIds
							+ "ORDER BY A.PROD_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");

			RecordSetHelper.loadFromResultSet(st.executeQuery(), lsAvas);
		}
      
		/** 收货库位 与 发货库位 */
		st
				.prepare("SELECT B.ZONE_ID, A.RCV_LOC_ID, A.DELIV_LOC_ID "
						+ " FROM (WAREH A LEFT OUTER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.RCV_LOC_ID = B.LOC_ID)) "
						+ "WHERE A.WAREH_ID = :WAREH_ID");
		st.setBigDecimal("WAREH_ID", warehId);

		ResultSet rs = st.executeQuery();
		// The warehouse row is assumed to exist; its receiving location is the fallback for
		// anything that cannot be placed, and its zone is used for bulk boxes when no target zone
		// is given.
		rs.next();

		BigDecimal rsLocId = rs.getBigDecimal("RCV_LOC_ID");
		BigDecimal dsLocId = rs.getBigDecimal("DELIV_LOC_ID");
		BigDecimal zoneId = rs.getBigDecimal("ZONE_ID");
		rs.close();

		// 未分配成功数量
		String unalloc = "";

		// Receiving and delivery locations are left out of every free-location search, so they are
		// only used as the explicit fallback target.
		String lRDSql = " AND NOT A.LOC_ID IN (" + rsLocId.toString()
				+ ", " + dsLocId.toString() + ") ";

		// 是否捆包管理
		boolean isBoxed = (StockForm.ASSORTED_BOXED.equals(fromStkForm) || StockForm.BULK_BOXED
				.equals(fromStkForm)) ? true : false;
		// 是否混杂托盘
		boolean isAssorted = (StockForm.ASSORTED.equals(fromStkForm)) ? true
				: false;

		// 新建流向
		GoodsMovingNoteHome gmnHome = (GoodsMovingNoteHome) WaiterFactory.getWaiter(GoodsMovingNoteHome.class);

		//获得structure
		VariantHolder VHStruct = new VariantHolder();
		VHStruct.value = new RecordSet[] { new RecordSet(), new RecordSet(),
				new RecordSet(), new RecordSet() };
		//存入数据
		if(!gmnHome.getStructure(VHStruct, errHolder)){
			throw new Exception(errHolder.value);
		}
		//类型转换
		RecordSet gmn = ((RecordSet[]) VHStruct.value)[0];
		RecordSet gmnp = ((RecordSet[]) VHStruct.value)[1];
		RecordSet gmna = ((RecordSet[]) VHStruct.value)[2];
		RecordSet gmnb = ((RecordSet[]) VHStruct.value)[3];

		// 根据规则确定散装基本库位
		// *****************************************
		// *****************assorted_boxed
		// *****************************************
		RecordSet aBoxed = new RecordSet();
		// *****************************************
		// *****************bulk_boxed
		// *****************************************
		RecordSet bBoxed = new RecordSet();

		// *****************************************
		// *****************assorted 散装
		// *****************************************
		RecordSet aProd = new RecordSet();

		// *****************************************
		// *****************bulk  不成组
		// *****************************************
		RecordSet bProd = new RecordSet();

		// *****************************************
		// *****************库位容量
		// *****************************************
		RecordSet lCap = new RecordSet();

		// 按库存形态获取待分配的托盘、箱子与产品
		if (toZoneId == null && fromStkForm.equals(StockForm.BULK_BOXED)) {
			// 未指定目标区域的 bulk_boxed 直接放到收货库位
			if (source.equals("GMA")) {
				st.prepare("SELECT A.BOX_CODE, " + zoneId.toString()
						+ " AS ZONE_ID, " + rsLocId.toString() + " AS LOC_ID, "
						+ "B.BXI_ENABLED, 1 AS QTY FROM GMA_BOX A "
						+ "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND B.BXI_ENABLED = :BXI_ENABLED "
						+ "ORDER BY A.BOX_CODE");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("GMA_NUM", gmaNum);
				st.setString("BXI_ENABLED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), bBoxed);
			}
		} else if (toZoneId != null || !fromStkForm.equals(StockForm.BULK_BOXED)) {
			if (source.equals("GMA")) {
				if (fromStkForm.equals(StockForm.ASSORTED_BOXED)) {
					st.prepare("SELECT A.BOX_CODE, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP AS BOX_STD_LOC_CAP, D.STD_LOC_CAP, A.UNIT_QTY, A.QTY FROM (((SELECT A.WAREH_ID, A.BOX_CODE, B.PROD_CLS_ID, C.BOX_STD_ID, 1 AS QTY, C.TTL_QTY AS UNIT_QTY FROM ((GMA A INNER JOIN GMA_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND C.BXI_ENABLED = :BXI_ENABLED ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_BOX_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.BOX_STD_ID = C.BOX_STD_ID)) LEFT OUTER JOIN WAREH_PROD_VOL D ON (A.WAREH_ID = D.WAREH_ID AND A.PROD_CLS_ID = D.PROD_CLS_ID) ");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					st.setString("BXI_ENABLED", "T");
					RecordSetHelper.loadFromResultSet(st.executeQuery(), aBoxed);
				} else if (fromStkForm.equals(StockForm.BULK_BOXED)) {
					st.prepare("SELECT A.BOX_CODE, C.LOC_ID, B.STD_LOC_CAP, A.QTY FROM ((SELECT A.WAREH_ID, C.BOX_STD_ID, B.BOX_CODE, 1 AS QTY FROM (GMA A INNER JOIN GMA_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND C.BXI_ENABLED = :BXI_ENABLED ) A LEFT OUTER JOIN WAREH_BOX_VOL B ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID)) LEFT OUTER JOIN WAREH_LOC C ON (B.WAREH_ID = C.WAREH_ID AND C.LOC_ID <> C.LOC_ID)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					st.setString("BXI_ENABLED", "F");
					RecordSetHelper.loadFromResultSet(st.executeQuery(), bBoxed);
				} else if (fromStkForm.equals(StockForm.ASSORTED)) {
					st.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP, A.UNIT_QTY, A.BOX FROM ((SELECT A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS BOX, B.UNIT_QTY FROM GMA A INNER JOIN GMA_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM GROUP BY A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					RecordSetHelper.loadFromResultSet(st.executeQuery(), aProd);
				} else if (fromStkForm.equals(StockForm.BULK)) {
					st.prepare("SELECT A.PROD_ID, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP,A.QTY FROM (((SELECT A.WAREH_ID, B.PROD_ID, C.PROD_CLS_ID, SUM(B.QTY) AS QTY FROM (GMA A INNER JOIN GMA_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM GROUP BY A.WAREH_ID, B.PROD_ID, C.PROD_CLS_ID ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID))");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					RecordSetHelper.loadFromResultSet(st.executeQuery(), bProd);
				}
			} else {
				// 按库存上下限计算需补货的产品
				st.prepare("SELECT A.PROD_ID, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP,A.QTY FROM ((SELECT A.WAREH_ID, A.PROD_ID, D.PROD_CLS_ID, SUM($IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY FROM ((LOC_STK_LMT A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID)) INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) WHERE A.WAREH_ID = :WAREH_ID "
						+ (fromZoneId != null ? "AND C.ZONE_ID = " + fromZoneId + " " : " ")
						+ productIds + " "
						+ "AND (B.STK_ON_HAND - B.QTY_CMTD) >= A.MAX_STK "
						+ "GROUP BY A.WAREH_ID, A.PROD_ID, D.PROD_CLS_ID " + ") A "
						+ "LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
						+ "LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID)");
				st.setBigDecimal("WAREH_ID", warehId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), bProd);
			}
		}

		// 获取已用容量 SQL
		// 散托
		String sUF = "SELECT A.LOC_ID, SUM(A.BOX/B.STD_LOC_CAP) AS LOC_CAP FROM ("
				+ " SELECT A.WAREH_ID, A.LOC_ID, A.BOX_CODE, B.BOX_STD_ID, A.STK_ON_HAND + A.QTY_EXPD AS BOX"
				+ " FROM LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
				+ " WHERE A.WAREH_ID = "
				+ warehId
				+ " AND B.BOX_STD_ID IS NOT NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 "
				+ ") A INNER JOIN WAREH_BOX_VOL B ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID)"
				+ " GROUP BY A.LOC_ID";
		// 杂托
		String sAF = "SELECT A.LOC_ID, SUM($IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP = 0, 0, A.QTY / B.STD_LOC_CAP)) AS LOC_CAP FROM ("
				+ " SELECT A.WAREH_ID, A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.TTL_QTY * SUM(A.STK_ON_HAND + A.QTY_EXPD) AS QTY"
				+ " FROM LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
				+ " WHERE A.WAREH_ID = "
				+ warehId
				+ " AND A.BXI_ENABLED = '"
				+ "T"
				+ "' AND B.BOX_STD_ID IS NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 "
				+ "GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.TTL_QTY "
				+ ") A INNER JOIN WAREH_PROD_VOL B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" + " GROUP BY A.LOC_ID";
		// 成组
		String sBF = "SELECT A.LOC_ID, SUM($IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP = 0, 0, A.QTY / B.STD_LOC_CAP)) AS LOC_CAP FROM "
				+ "( SELECT A.WAREH_ID, A.LOC_ID, C.PROD_CLS_ID, SUM(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) AS QTY "
				+ "FROM (LOC_STK A LEFT OUTER JOIN ( SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.QTY) AS QTY "
				+ "FROM LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) "
				+ "WHERE (A.STK_ON_HAND + A.QTY_EXPD) > 0 GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID ) B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) "
				+ "GROUP BY A.WAREH_ID, A.LOC_ID, C.PROD_CLS_ID HAVING SUM(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) > 0 ) A INNER JOIN WAREH_PROD_VOL B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) GROUP BY A.LOC_ID";

		int i = -1;
		int j = 0;
		// 拆托
		if (aBoxed.recordCount() > 0) {
			// 找到拆托后，新的托负责生产的产品类别属于同一库位原始托盘类，即为合法托盘上架
			// 查证托盘负责产品类别所在最小集合
			String pClsId1 = "EXISTS(SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
					+ "SELECT A1.WAREH_ID, B1.PROD_CLS_ID FROM "
					+ "(GMA A1 INNER JOIN GMA_BXI B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) "
					+ "WHERE A1.UNIT_ID = "
					+ unitId
					+ " AND A1.GMA_NUM = :GMA_NUM "
					+ "GROUP BY A1.WAREH_ID, B1.PROD_CLS_ID "
					+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
					+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
					+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID)";

			String zoneSql = "";
			// A given target zone replaces the default-zone test, and then the GMA_NUM parameter
			// is not bound because the query no longer names it.
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			if (toZoneId == null) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			// 为拆托盘分配库位集
			i = 0;
			nextBoxed: while (i < aBoxed.recordCount()) {
				// 提取变量
				// 托盘标准容量
				BigDecimal bsCap = aBoxed.getRecord(i).getField("BOX_STD_LOC_CAP").getNumber();
				// 产品标准容量
				BigDecimal psCap = aBoxed.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// 每箱数量
				BigDecimal uQty = aBoxed.getRecord(i).getField("UNIT_QTY").getNumber();
				// 箱数
				BigDecimal qty = aBoxed.getRecord(i).getField("QTY").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!aBoxed.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (bsCap.compareTo(BigDecimal.ZERO) > 0 || psCap.compareTo(BigDecimal.ZERO) > 0)) {
						if((j = lCap.locate(0,"LOC_ID",aBoxed.getRecord(i).getField("LOC_ID").getAsObject(),0))>= 0 && lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
       
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							
							// A location already chosen on the box row still uses up capacity: a
							// box standard volume is taken as is, otherwise boxes times quantity
							// per box are divided by the product standard volume to four places.
							rCap = rCap.add((bsCap.compareTo(BigDecimal.ZERO) > 0 ? bsCap : qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP)).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
							}
					}
					i++;
					continue;
				}
				// 找库位
				if (aBoxed.getRecord(i).getField("ZONE_ID").isNull() && toZoneId == null) {
					//没有找到可用库位，分配到接收库位
					aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
					i++;
					continue;
				}
				if (lCap.recordCount() > 0) {
					// 查找满足容量库位
					if(toZoneId != null){
						j = lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j = lCap.locate(0, "ZONE_ID", aBoxed.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						do {
							if (j >= lCap.recordCount()) {
								continue nextBoxed;
							}
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							BigDecimal ios;
							if (bsCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = bsCap;
							} else if (psCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP);
							} else {
								ios = BigDecimal.ZERO;
							}
							// 满足容量
							if (ios.compareTo(canCap) <= 0) {
								lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(ios.negate()));
								i++;
								continue nextBoxed;
							}
							j++;
						} while (j != lCap.recordCount()
								&& aBoxed.getRecord(i).getField("ZONE_ID").getNumber().compareTo(lCap.getRecord(j).getField("ZONE_ID").getNumber()) == 0);

						// 没有找到可用库位，分配到接收库位
						aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
				i++;
			}
		}

		// 捆包
		if ((toZoneId != null || !fromStkForm.equals(StockForm.BULK_BOXED)) && bBoxed.recordCount() > 0) {
			// 在目标区域内为 bulk_boxed 托盘查找可用库位
			st.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.ZONE_ID = :TO_ZONE_ID "
							+ "AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setBigDecimal("TO_ZONE_ID", toZoneId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			for (i = 0; i < bBoxed.recordCount(); i++) {
				// 散托
				BigDecimal psCap = bBoxed.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// A bulk box with a standard volume takes the first location whose free capacity
				// covers it; if none does, it falls back to the receiving location.
				if (psCap.compareTo(BigDecimal.ZERO) > 0) {
					j = 0;
					// 查找符合可用容量的库位
					while (j < lCap.recordCount()) {
						if (lCap.getRecord(j).getField("CAN_CAP").getNumber()
								.compareTo(BigDecimal.ZERO) != 1) {
							j++;
							if (j == lCap.recordCount()) {
								// 没有找到可用库位，分配到接收库位
								bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								break;
							}
							continue;
						}
						if (lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(psCap) >= 0) {
							// 有找到可用库位
							lCap.getRecord(j).getField("CAN_CAP").setNumber(lCap.getRecord(j).getField("CAN_CAP").getNumber().add(psCap.negate()));
							bBoxed.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
							break;
						} else {
							// 没有找到可用库位
							j++;
							if (j == lCap.recordCount()) {
								// 没有找到可用库位，分配到接收库位
								bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								break;
							}
							continue;
						}
					}
				}
				// 成托
				else {
					// A bulk box without a standard volume needs no capacity and goes to the first
					// location in the list, or to receiving when the list is empty.
					if (lCap.recordCount() == 0) {
						bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					} else {
						bBoxed.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(0).getField("LOC_ID").getNumber());
					}
				}
			}
		}

		// 混杂托盘
		if (aProd.recordCount() > 0) {
			// 混杂托盘为自动流向单产生
			// =========================================
			// 找到的托盘必须是合法类托盘
			// =========================================
			// 查证托盘负责产品类别所在最小集合
			String pClsId1 = "EXISTS(SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
					+ "SELECT A1.WAREH_ID, B1.PROD_CLS_ID FROM "
					+ "(GMA A1 INNER JOIN GMA_BXI B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) "
					+ "WHERE A1.UNIT_ID = "
					+ unitId
					+ " AND A1.GMA_NUM = :GMA_NUM "
					+ "GROUP BY A1.WAREH_ID, B1.PROD_CLS_ID "
					+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
					+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
					+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";

			String zoneSql = "";
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			if (toZoneId == null) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			// 为混杂托盘分配库位集
			i = 0;
			nextAssorted: while (i < aProd.recordCount()) {
				// 提取变量
				// 产品类别
				BigDecimal cls = aProd.getRecord(i).getField("PROD_CLS_ID").getNumber();
				// 颜色
				BigDecimal color = aProd.getRecord(i).getField("COLOR_ID").getNumber();
				// 版次
				String edition = aProd.getRecord(i).getField("EDITION").getString();
				// EGN表格式编码
				String eStr = aProd.getRecord(i).getField("EGN_STR").getString();
				// 每箱数量
				BigDecimal uQty = aProd.getRecord(i).getField("UNIT_QTY").getNumber();
				// 箱数
				BigDecimal qty = aProd.getRecord(i).getField("BOX").getNumber();
				// 托盘标准容量
				BigDecimal psCap = aProd.getRecord(i).getField("STD_LOC_CAP").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!aProd.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (psCap.compareTo(BigDecimal.ZERO) > 0)) {
						if((j = lCap.locate(0,"LOC_ID",aProd.getRecord(i).getField("LOC_ID").getAsObject(),0))>= 0 && lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							rCap = rCap.add(qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
						}
					}
					i++;
					continue;
				}
				// 找库位
				if (aProd.getRecord(i).getField("ZONE_ID").isNull() && toZoneId == null) {
					//没有找到可用库位，分配到接收库位
					aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				if (lCap.recordCount() > 0) {
					// 查找满足容量库位
					if(toZoneId != null){
						j= lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j= lCap.locate(0, "ZONE_ID", aProd.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						while (true) {
							if (j >= lCap.recordCount()) {
								continue nextAssorted;
							}
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();

							// 托容量
							BigDecimal ios;
							// Capacity per box is the quantity per box over the product standard
							// volume, to four places; without a standard volume no capacity is
							// needed.
							if (psCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = uQty.divide(psCap, 4, RoundingMode.HALF_UP);
							} else {
								ios = BigDecimal.ZERO;
							}

							// 不需要容量
							if (ios.compareTo(BigDecimal.ZERO) == 0) {
								// 分配容量
								aProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								continue nextAssorted;
							}

							// 容量已满
							if (canCap.compareTo(BigDecimal.ZERO) == 0) {
								j++;
								if (j != lCap.recordCount()
										&& aProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
									continue;
								}
								aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								continue nextAssorted;
							}

							if (canCap.compareTo(ios) >= 0) {
								// Whole boxes this location still holds, rounded up. Example: free
								// capacity 1.0 with 0.3 per box gives 4.
								BigDecimal i2 = canCap.divide(ios, 0, RoundingMode.CEILING);// 本库位能容纳的托数
								if (i2.compareTo(qty) >= 0) {
									// 计算并分配容量给 托盘
									aProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
									lCap.getRecord(j).getField("CAN_CAP").setNumber(qty.multiply(uQty).divide(psCap));
									i++;
									continue nextAssorted;
								}
								// 托不够放或刚好容量爆满 做分配
								// 插入托盘
								Record row = aProd.insert(i);
								row.getField("PROD_CLS_ID").setNumber(cls);
								row.getField("COLOR_ID").setNumber(color);
								row.getField("EDITION").setString(edition);
								row.getField("EGN_STR").setString(eStr);
								row.getField("UNIT_QTY").setNumber(uQty);
								row.getField("BOX").setNumber(i2);
								// 记录分配库位
								row.getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								row.post();
								i++;
								// 拟分配容量
								lCap.getRecord(j).getField("CAN_CAP").setNumber(i2.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP));
								// 扣除已分配件数
								qty = qty.add(i2.negate());

								// 修改原托盘件数
								aProd.getRecord(i).getField("BOX").setNumber(qty);

								j++;
								if (j != lCap.recordCount()
										&& aProd.getRecord(i).getField("ZONE_ID").equals(lCap.getRecord(j).getField("ZONE_ID"))) {
									// 寻找其他库位
									continue;
								}
								aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								continue nextAssorted;
							}

							j++;
							if (j == lCap.recordCount()
									|| !aProd.getRecord(i).getField("ZONE_ID").equals(lCap.getRecord(j).getField("ZONE_ID"))) {
								break;
							}
						}
						aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				i++;
			}
		}

		// 不成托
		if (bProd.recordCount() > 0) {
			// 不成托应该为流向单创建的汇总
			// 不成托托盘为自动流向单产生
			// =========================================
			// 按照不成托分配类别直接找到库位，用完后继续找其他类别，可能需要按照类别插入新托盘
			// =========================================
			// 查找托盘负责产品类别
			String pClsId1;
			// For an application the qualifying zones come from the product classes on its detail
			// lines; otherwise from the products found below their stock limits.
			if (source.equals("GMA")) {// 流向单产品明细从资料表中
				pClsId1 = "EXISTS (SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
						+ "SELECT A1.WAREH_ID, C1.PROD_CLS_ID FROM "
						+ "(GMA A1 INNER JOIN GMA_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) INNER JOIN "
						+ "PRODUCT C1 ON (B1.PROD_ID = C1.PROD_ID) WHERE A1.UNIT_ID = " + unitId + " "
						+ "AND A1.GMA_NUM = :GMA_NUM "
						+ "GROUP BY A1.WAREH_ID, C1.PROD_CLS_ID "
						+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
						+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
						+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";
			} else {
				pClsId1 = "EXISTS (SELECT B1.DFLT_ZONE_ID FROM ((SELECT A1.WAREH_ID, A1.PROD_ID, D1.PROD_CLS_ID, SUM($IIF$((B1.STK_ON_HAND - B1.QTY_CMTD) <= A1.MIN_STK, A1.MIN_STK - 1, (B1.STK_ON_HAND - B1.QTY_CMTD))) AS QTY FROM "
						+ "((LOC_STK_LMT A1 INNER JOIN LOC_STK B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.LOC_ID = B1.LOC_ID AND A1.PROD_ID = B1.PROD_ID)) "
						+ "INNER JOIN WAREH_LOC C1 ON (A.WAREH_ID = C1.WAREH_ID AND A1.LOC_ID = C1.LOC_ID)) "
						+ "INNER JOIN PRODUCT D1 ON (A.PROD_ID = D.PROD_ID) WHERE A1.WAREH_ID = "
						+ warehId
						+ (fromZoneId != null ? " AND C1.ZONE_ID = " + fromZoneId
								: " ")
						+ pdtNotIn
						+ " AND (B1.STK_ON_HAND - B1.QTY_CMTD) >= A1.MAX_STK GROUP BY A1.WAREH_ID, A1.PROD_ID, D1.PROD_CLS_ID ) A1 "
						+ "INNER OUTER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID)) "
						+ "WHERE B1.DFLT_ZONE_ID IS NOT NULL AND B1.DFLT_LOC_ID IS NULL "
						+ "GROUP BY B1.DFLT_ZONE_ID ) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";
			}

			String zoneSql = "";
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			// GMA_NUM is bound only when the zone test built from the application is in the query.
			if (toZoneId == null && source.equals("GMA")) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);
			

			i = 0;
			while (i < bProd.recordCount()) {
				// 提取变量
				// 产品
				BigDecimal prod = bProd.getRecord(i).getField("PROD_ID").getNumber();
				// 标准容量
				BigDecimal stdQty = bProd.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// 数量
				BigDecimal qty = bProd.getRecord(i).getField("QTY").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!bProd.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (stdQty.compareTo(BigDecimal.ZERO) > 0)) {
						if ((j = lCap.locate(0, "LOC_ID", bProd.getRecord(i).getField("LOC_ID").getAsObject(), 0)) >= 0
								&& lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							rCap = rCap.add(qty.divide(stdQty).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
						}
					}
					i++;
					continue;
				}
				// 找库位
				if (!bProd.getRecord(i).getField("ZONE_ID").isNull()) {
					if (lCap.recordCount() <= 0 && zoneId == null) {
						// 没有找到可用库位，分配到接收库位
						bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}

					// 查找满足容量库位
					if(zoneId != null){
						j= lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j= lCap.locate(0, "ZONE_ID", bProd.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						while (j < lCap.recordCount()) {
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();

							// 不需要容量
							if (stdQty.compareTo(BigDecimal.ZERO) == 0) {
								// 分配容量
								bProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								break;
							}

							// 容量已满
							if (canCap.compareTo(BigDecimal.ZERO) == 0) {
								j++;
								if (j != lCap.recordCount()
										&& bProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
									continue;
								}
								bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								break;
							}

							// Capacity times the standard quantity gives the number of pieces the
							// location can take; at least one piece must fit before any split is
							// made.
							if (canCap.multiply(stdQty).compareTo(BigDecimal.ONE) >= 0) {
								//查找的库位可用容量大于或等于本批次可分配件数，则仅分配到当前库位
								//否则先分配满容量的库位，再进行之后的可用库位查找
								BigDecimal number = new BigDecimal(Math.min(
										canCap.multiply(stdQty).doubleValue(), qty
												.doubleValue()));

								if (number.compareTo(qty) < 0) {
									// 仅满足一部分
									// 插入新行并录入
									Record row = bProd.insert(i);
									row.getField("PROD_ID").setNumber(prod);
									row.getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
									row.getField("QTY").setNumber(number);
									row.post();
									i++;
									// 拟分配数量已满
									qty = qty.add(number.negate());
									// 修改原托盘件数
									bProd.getRecord(i).getField("QTY").setNumber(qty);
									// 拟分配容量
									lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(number.divide(stdQty, 4, RoundingMode.HALF_UP).negate()));
									j++;
									if (j != lCap.recordCount()
											&& bProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
										continue;
									}
									bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
									i++;
									break;
								}
								// 计算并分配容量给 托盘
								bProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								break;
							}
							j++;
							if (j == lCap.recordCount()) {
								bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								break;
							}
						}
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				i++;
			}
		}
		// 如果为捆包管理的流向单，需要进行数量差异分配
		// =========================================
		// 流向单产品、箱子、详情、箱子详情
		// =========================================
		ArrayList<RecordSet> obj = new ArrayList<RecordSet>();

		HashMap<String, RecordSet[]> temp = new HashMap<String, RecordSet[]>();
		// Bulk packaged，Bulk，Assorted Packaged，Assorted 
		int x = 0;
		// Source stock form decides which pairing pass runs: boxed forms pair boxes, assorted
		// pairs box groups, everything else pairs product quantities.
		if (isBoxed) {
			// *****************************************
			// *****************assorted_boxed或者bulk_boxed
			// *****************************************
			if (aBoxed.recordCount() > 0 || bBoxed.recordCount() > 0) {
				// 流向单箱子明细(包括数量)为拟分配库位和托盘数量
				// 默认以托盘编码排序
				String[] sO = { "BOX_CODE" };
				Index indi1 = new Index(sO);
				indi1.build(oBsts);

				Record o[] = indi1.list();

				Index p = new Index(new String[] { "BOX_CODE" });
				if (StockForm.ASSORTED_BOXED.equals(fromStkForm)) {
					p.build(aBoxed);
				} else {
					p.build(bBoxed);
				}
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				// Both lists are sorted by box code and walked together: a source box with no
				// planned match is skipped by advancing x, and the loop stops as soon as either
				// list runs out.
				while (xi < pr.length) {
					if (x >= o.length) {
						break;
					}
					
					if (!pr[xi].getField("BOX_CODE").getString().equals(o[x].getField("BOX_CODE").getString())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}
					// 产品与数量
					Record row = gmnb.append();
					row.getField("BOX_CODE").setString(pr[xi].getField("BOX_CODE").getString());
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());
					row.getField("ALLOC_BOX").setNumber(BigDecimal.ONE);
					row.getField("ACT_BOX").setNumber(doAll ? BigDecimal.ONE : BigDecimal.ZERO);
					row.post();

					xi++;
					x++;
				}

				if (gmnb.recordCount() > 0) {
					obj.add(gmnb);
		            if(StockForm.ASSORTED_BOXED.equals(fromStkForm)){
		            	// Each stock form stores its finished line set under its own key; only the
		            	// first key is turned into a note below.
		            	temp.put(StockForm.ASSORTED_BOXED, obj.toArray(new RecordSet[0]));
		            }else{
						temp.put(StockForm.BULK_BOXED, obj.toArray(new RecordSet[0]));
		            }
					//清空数组
					obj.clear();
				}
			}
		} else if(isAssorted && !isBoxed) {
			// *****************************************
			// *****************assorted 托盘
			// *****************************************
			if (aProd.recordCount() > 0) {
				// 流向单箱子散装明细为拟分配库位和托盘数量
				// 分配托盘
				String[] sO = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
						"EGN_STR", "BOX" };
				// The last key direction comes from the fragment-first setting, so source rows and
				// planned rows for the same class, colour, edition and size string are paired in
				// the same box order on both sides.
				boolean[] dir = { false, false, false, false, ruleFirst };
				Index indi1 = new Index(sO, dir, false);
				indi1.build(oBxis);

				Record o[] = indi1.list();

				String[] nR = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
						"EGN_STR", "BOX" };
				boolean[] nC = { false, false, false, false, ruleFirst };
				Index p = new Index(nR, nC, false);
				p.build(aProd);
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				while (xi < pr.length) {
					// 提取可分配容量
					// 产品类别
					BigDecimal cls = pr[xi].getField("PROD_CLS_ID").getNumber();
					// 颜色
					BigDecimal color = pr[xi].getField("COLOR_ID").getNumber();
					// 版次
					String edition = pr[xi].getField("EDITION").getString();
					// EGN表格式编码
					String eStr = pr[xi].getField("EGN_STR").getString();

					if (x >= o.length) {
						break;
					}

					// 产品类别
					if (!cls.equals(o[x].getField("PROD_CLS_ID").getNumber())
							|| !color.equals(o[x].getField("COLOR_ID").getNumber())
							|| !edition.equals(o[x].getField("EDITION").getString())
							|| !eStr.equals(o[x].getField("EGN_STR").getString())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}

					// 箱数
					BigDecimal before = o[x].getField("BOX").getNumber();
					BigDecimal after = pr[xi].getField("BOX").getNumber();
					BigDecimal qty = new BigDecimal(Math.min(before.doubleValue(),
							after.doubleValue()));
					// 产品与数量
					Record row = gmna.append();
					row.getField("PROD_CLS_ID").setNumber(cls);
					row.getField("COLOR_ID").setNumber(color);
					row.getField("EDITION").setString(edition);
					row.getField("EGN_STR").setString(eStr);
					row.getField("SAT_ID").setAsObject(o[x].getField("SAT_ID").getAsObject());
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());

					row.getField("UNIT_QTY").setNumber(o[x].getField("UNIT_QTY").getNumber());
					row.getField("ALLOC_BOX").setNumber(qty);
					row.getField("ACT_BOX").setNumber(doAll ? qty : BigDecimal.ZERO);
					row.post();

					// Two-pointer split: the side with the larger count keeps the remainder and
					// stays put. Example: before 5, after 3 writes 3, leaves 2 on the source row
					// and moves to the next planned row.
					if (after.compareTo(before) == 0) {
						x++;
						xi++;
					} else if (after.compareTo(before) > 0) {
						pr[xi].getField("BOX").setNumber(after.add(before.negate()));
						x++;
					} else {
						o[x].getField("BOX").setNumber(before.add(after.negate()));
						xi++;
					}
				}
				if (gmna.recordCount() > 0) {
					obj.add(gmna);
					temp.put(StockForm.ASSORTED, obj.toArray(new RecordSet[0]));
					//清空数组
					obj.clear();
				}
			}
		}else{
			// *****************************************
			// *****************bulk 
			// *****************************************
			if (bProd.recordCount() > 0) {
				// 流向单产品散装明细为拟分配库位和数量
				// 分配产品
				String[] sO = { "PROD_ID", "QTY" };
				// The quantity key direction follows the fragment-first setting, matching the
				// order used for the planned rows below, so both lists walk the same product in
				// the same quantity order.
				boolean[] dir = { false, ruleFirst };
				Index indi1 = new Index(sO, dir, false);
				// For an application the source rows are its product lines; otherwise the
				// available stock rows found above.
				if (source.equals("GMA")) {
					indi1.build(oProds);
				} else {
					indi1.build(lsAvas);
				}
				Record o[] = indi1.list();

				String[] nR = { "PROD_ID", "QTY", };
				boolean[] nC = { false, ruleFirst };
				Index p = new Index(nR, nC, false);
				p.build(bProd);
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				while (xi < pr.length) {
					// 提取可分配容量
					// 产品
					BigDecimal prod = pr[xi].getField("PROD_ID").getNumber();

					if (x >= o.length) {
						break;
					}

					// 产品
					if (!prod.equals(o[x].getField("PROD_ID").getNumber())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}

					// 数量
					BigDecimal before = o[x].getField("QTY").getNumber();
					BigDecimal after = pr[xi].getField("QTY").getNumber();
					BigDecimal qty = new BigDecimal(Math.min(before.doubleValue(),
							after.doubleValue()));
					// 产品与数量
					Record row = gmnp.append();
					row.getField("PROD_ID").setNumber(prod);
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());
					row.getField("ALLOC_QTY").setNumber(qty);
					row.getField("ACT_QTY").setNumber(doAll ? qty : BigDecimal.ZERO);
					row.post();

					// Same split rule as the box pass. Example: before 4, after 10 writes 4,
					// leaves 6 on the planned row and moves to the next source row.
					if (after.compareTo(before) == 0) {
						x++;
						xi++;
					} else if (after.compareTo(before) > 0) {
						pr[xi].getField("QTY").setNumber(after.add(before.negate()));
						x++;
					} else {
						o[x].getField("QTY").setNumber(before.add(after.negate()));
						xi++;
					}
				}
				if (gmnp.recordCount() > 0) {
					obj.add(gmnp);
					temp.put(StockForm.BULK, obj.toArray(new RecordSet[0]));
					//清空数组
					obj.clear();
				}
			}
		}

		ArrayList<RecordSet> tempgm = new ArrayList<RecordSet>();//流向单列表
		//保存的时候进行下列操作
		//1.一种流向类型保存一张流向单（默认如此）
		//2.相同产品的数量整合
		Iterator<String> it = temp.keySet().iterator();
		DeltaRecordSet[] gmn4insert = new DeltaRecordSet[4];
		gmn4insert[0] = new DeltaRecordSet();
		gmn4insert[1] = new DeltaRecordSet();
		gmn4insert[2] = new DeltaRecordSet();
		gmn4insert[3] = new DeltaRecordSet();
		VariantHolder vh = new VariantHolder();
		  
		NamedStatement inst = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		NamedStatement instb = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		NamedStatement instc = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		inst.prepare("SELECT A.PROD_ID, B.QTY," + Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) "
				+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
				+ "AND B.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
		instb.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID,"
				+ " A.TTL_QTY AS UNIT_QTY, 0 AS ALLOC_BOX, "
				+ (doAll?1:0) + " AS ACT_BOX, " 
				+ "B.LOC_ID AS FROM_LOC_ID, C.LOC_ID AS TO_LOC_ID," + " " + Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM BOX A, WAREH_LOC B, WAREH_LOC C "
				+ "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :FROM_LOC_ID AND D.LOC_ID = :TO_LOC_ID"	);
		
		instc.prepare("SELECT B.PROD_ID, B.QTY AS ALLOC_QTY,"
				+ (doAll ? "B.QTY " : 0) + " AS ACT_QTY, C.LOC_ID AS FROM_LOC_ID, D.LOC_ID AS TO_LOC_ID, "
				+ Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM BOX A INNER JOIN BOX_DTL B "
				+ "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C, WAREH_LOC D "
				+ "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :FROM_LOC_ID AND D.LOC_ID = :TO_LOC_ID");
		ResultSet ers = null;
 
		// One note is created per stock form key, with the allocation form, the actual form taken
		// from the key and the destination form.
		if (it.hasNext()) {
			//取流向单
			String key = it.next();
			RecordSet[] noteSets = temp.get(key);
			//流向单
			Record row = gmn.append();
			if(source.equals("GMA")){
				row.getField("GMA_NUM").setString(gmaNum);
			}
			row.getField("UNIT_ID").setNumber(unitId);
			row.getField("WAREH_ID").setNumber(warehId);
			row.getField("ALLOC_STK_FORM").setString(fromStkForm);
			row.getField("ACT_STK_FORM").setString(key);
			row.getField("DEST_STK_FORM").setString(toStkForm);
			row.post();//流向单保存到流向单表头类；
			//整理流向单详情，相同产品的数量加到一条中
			for(int m = 0; m < noteSets.length; m++){
				if(key.equals(StockForm.BULK)){
					gmnp = noteSets[m];
				}
				if(key.equals(StockForm.ASSORTED)){//处理得到的产品插入到明细表
					gmna = noteSets[m];
					// Each assorted line is expanded into product lines using the size table
					// quantities, multiplied by the boxes and rounded to four places.
					for(int n = 0; n <gmna.recordCount(); n++){
						inst.setBigDecimal("PROD_CLS_ID", gmna.getRecord(n).getField("PROD_CLS_ID").getNumber());
						inst.setBigDecimal("COLOR_ID", gmna.getRecord(n).getField("COLOR_ID").getNumber());
						inst.setString("EDITION", gmna.getRecord(n).getField("EDITION").getString());
						inst.setString("EGN_STR", gmna.getRecord(n).getField("EGN_STR").getString());
						ers = inst.executeQuery();
						while(ers.next()){
							Record r = gmnp.append();
							r.getField("PROD_ID").setNumber(ers.getBigDecimal("PROD_ID"));
							r.getField("ALLOC_QTY").setNumber((new BigDecimal(
									ers.getBigDecimal("QTY").doubleValue()*
									gmna.getRecord(n).getField("ALLOC_BOX").getNumber().doubleValue())).setScale(4, BigDecimal.ROUND_HALF_UP));
							if(doAll){
								r.getField("ACT_QTY").setNumber(r.getField("ALLOC_QTY").getNumber());
							}else{
								r.getField("ACT_QTY").setNumber(BigDecimal.ZERO);
							}
							r.getField("FROM_LOC_ID").setNumber(gmna.getRecord(n).getField("FROM_LOC_ID").getNumber());
							r.getField("TO_LOC_ID").setNumber(gmna.getRecord(n).getField("TO_LOC_ID").getNumber());
							r.getField("LINE_NUM").setNumber(ers.getBigDecimal("LINE_NUM"));
							r.post();
						}
					}
					// Lines for the same product, source and target location are merged by summing
					// planned and actual quantities.
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
				}
				if(key.equals(StockForm.ASSORTED_BOXED)){//处理得到的产品插入到明细表
					gmnb = noteSets[m];
					for(int n = 0; n <gmnb.recordCount(); n++){
						instc.setString("BOX_CODE", gmnb.getRecord(n).getField("BOX_CODE").getString());
						instc.setBigDecimal("FROM_LOC_ID", gmnb.getRecord(n).getField("FROM_LOC_ID").getNumber());
						instc.setBigDecimal("TO_LOC_ID", gmnb.getRecord(n).getField("TO_LOC_ID").getNumber());
						// Each box is expanded into its product lines for the same source and
						// target locations before merging.
						RecordSetHelper.appendFromResultSet(instc.executeQuery(), gmnp);
					}
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
					gmna = RecordSetHelper.aggregateRecordSet(gmna,
							new String[]{"PROD_CLS_ID","COLOR_ID","EDITION","EGN_STR","FROM_LOC_ID","TO_LOC_ID"},
							new String[]{"ALLOC_BOX","ACT_BOX"}, new String[]{"SAT_ID","UNIT_QTY","LINE_NUM"});
				}
				if(key.equals(StockForm.BULK_BOXED)){//处理得到的产品插入到明细表
					gmnb = noteSets[m];
					for(int n = 0; n <gmnb.recordCount(); n++){
						instc.setString("BOX_CODE", gmnb.getRecord(n).getField("BOX_CODE").getString());
						instc.setBigDecimal("FROM_LOC_ID", gmnb.getRecord(n).getField("FROM_LOC_ID").getNumber());
						instc.setBigDecimal("TO_LOC_ID", gmnb.getRecord(n).getField("TO_LOC_ID").getNumber());
						RecordSetHelper.appendFromResultSet(instc.executeQuery(), gmnp);
					}
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
				}
				//流向单表头类、明细、箱子、托盘放入到标准数据集中
					RecordSetHelper.saveToDeltaRecordSet(gmn, gmn4insert[0]);
					copyToDelta(gmnp, gmn4insert[1]);
					copyToDelta(gmna, gmn4insert[2]);
					copyToDelta(gmnb, gmn4insert[3]);
				// The note is saved through the home interface; on failure the error text from it
				// is raised.
				if(!gmnHome.add(null, gmn4insert, vh, null ,errHolder)){
					throw new Exception(errHolder.value);
				}
				// The working sets are emptied after saving so another note would start from empty
				// sets.
				gmn.clear();
				gmnp.clear();
				gmna.clear();
				gmnb.clear();
			}
		}
	}
}
