/*
 * Serves one sales-plan document, stored as a single ESP header row plus ESP_DTL lines and keyed
 * by UNIT_ID and ESP_NUM. get, list and getStructure fill caller-supplied RecordSet arrays from
 * the two SELECT templates. add and modify save client DeltaRecordSet changes through
 * ResolveHelper and then recompute the header totals from the lines. Every state action checks a
 * permission code with SysUserPaHome and then runs one guarded UPDATE whose WHERE clause lists the
 * allowed PROGRESS, SUSPENDED and CANCELLED values, so a zero row count means the document is
 * missing or in the wrong state. PROGRESS moves from PG to CN (confirm), then CK (check), then AD
 * (assess), and steps back through redo, uncheck and unassess. Failures become error text, and the
 * writing methods call TxUnit.setRollback before returning false.
 */
package com.jalratro.crosslink.sales.assess.waiter;

import com.jalratro.crosslink.sales.assess.homeintf.VendeeSalesPlanAssessHome;
import com.jalratro.crosslink.sales.assess.homeintf.VendeeSalesPlanHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * ESP服务器端控制器
 */
public class VendeeSalesPlanWaiter implements VendeeSalesPlanHome {
	/**
	 * 主集合 查询 Select 语句模板
	 */
	private static final String MASTER_SELECT = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.ESP_NUM, "
			+ "A.DOC_DATE, A.CSP_NAME, A.FROM_DATE, A.TO_DATE, A.TTL_QTY , A.TTL_VAL, A.TTL_FIN_VAL, A.TTL_FIN_QTY, "
			+ "A.OPR_ID, H.PRSNL_CODE AS OPR_CODE, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.ASSR_ID, E.PRSNL_NUM AS ASSR_NUM, F.FULL_NAME AS ASSR_NAME, A.AS_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " + "FROM (("
			+ "((((ESP A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.ASSR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.ASSR_ID = F.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))";

	/**
	 * 明细集合 查询 Select 语句模板
	 */
	private static final String DETAIL_SELECT = "SELECT A.UNIT_ID, B.UNIT_CODE AS UNIT_CODE, B.UNIT_NAME AS UNIT_NAME, A.ESP_NUM, "
			+ "A.VENDEE_ID, C.UNIT_CODE AS VENDEE_CODE, D.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, "
			+ "A.QTY, A.VAL, A.FIN_QTY, A.FIN_VAL, A.REMARKS "
			+ "FROM (((ESP_DTL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID))"
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.VENDEE_ID = D.UNIT_ID)) ";

	/**
	 * 功能: 获取记录集结构
	 * 
	 * @param result
	 *            记录集数组；[0] Master RecordSet [1] Detail RecordSet
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * @exception RemoteException
	 *                异常
	 */
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 初始化返回的记录集数组
			if (result.value == null)
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// When the caller supplies its own array, any null slot is left alone and that query
			// is skipped. The array must still have two slots; a shorter one throws, and the catch
			// turns that into a false return.
			RecordSet master = ((RecordSet[]) result.value)[0];
			RecordSet detail = ((RecordSet[]) result.value)[1];
			// 创建数据库操作类 NamedStatement对象
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (master != null) {
				// WHERE 1 = 2 is never true, so the query returns no rows and loadFromResultSet
				// only takes the column layout. The caller gets empty master and detail sets whose
				// fields match MASTER_SELECT and DETAIL_SELECT.
				ns.prepare(MASTER_SELECT + " WHERE 1 = 2");
				RecordSetHelper
						.loadFromResultSet(ns.executeQuery(), master);
			}
			if (detail != null) {
				ns.prepare(DETAIL_SELECT + " WHERE 1 = 2");
				RecordSetHelper
						.loadFromResultSet(ns.executeQuery(), detail);
			}
		} catch (Exception e) {
			// Any failure, including a cast error on result.value, is formatted into error and
			// reported as false instead of being thrown.
			ExceptionFormat.format(e, error);
			return false;
		}
		return true;
	}

	/**
	 * 功能: 取出一个ESP单据
	 * 
	 * 根据Key Value取出所有Record，并将这些Record加到RecordSet中 主集合和副集合分别对应一个RecordSet
	 * 
	 * @param key
	 *            单据关键字 <ul>
	 *            <li>[0]：UNIT_ID（BigDecimal）</li>
	 *            <li>[1]：ESP_NUM（String）</li>
	 *            </ul>
	 * @param result
	 *            记录集数组；[0] Master RecordSet [1] Detail RecordSet
	 * @param error
	 *            拒绝异常
	 * @return 若单据存在，则返回true; 否则返回false且提示存入error.value
	 * 
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 打散参数
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			// key must be an Object[] holding the BigDecimal UNIT_ID in [0] and the String ESP_NUM
			// in [1]. Any other shape raises ClassCastException, which the catch below rethrows as
			// RemoteException.
			String espNum = (String) ((Object[]) key)[1];
			// 初始化返回的记录集数组
			if (result != null && result.value == null)
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			// When result is null, both sets stay null, nothing is loaded, and the method only
			// reports whether the header row exists.
			RecordSet master = result != null ? ((RecordSet[]) result.value)[0]
					: null;
			RecordSet detail = result != null ? ((RecordSet[]) result.value)[1]
					: null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(MASTER_SELECT + "WHERE A.UNIT_ID = :UNIT_ID "
					+ "AND A.ESP_NUM = :ESP_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ResultSet rs = ns.executeQuery();
			// 装配主记录集和判断是否存在
			boolean loaded = false;
			if (master != null) {
				RecordSetHelper.loadFromResultSet(rs, master);
				// 判断主集合是否存在
				loaded = (master.recordCount() > 0);
			} else {
				// Without a master set, existence is taken from whether the header query returns a
				// first row.
				loaded = rs.next();
			}
			// 装配明细记录集
			if (detail != null) {
				// Detail lines are queried whether or not the header was found, so a missing
				// document comes back as false with an empty detail set.
				ns
						.prepare(DETAIL_SELECT + "WHERE A.UNIT_ID = :UNIT_ID "
								+ "AND A.ESP_NUM = :ESP_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("ESP_NUM", espNum);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detail);
			}
			// error is written only on a miss, so it must be non-null in that case. The message is
			// filled with the ESP caption and the number that was asked for.
			if (!loaded)
				error.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
						.getDefault().getCaption("ESP"), espNum);
			return loaded;
		} catch (Exception e) {
			// Unlike the other methods, get throws instead of returning false. The state-changing
			// methods call get inside their own try block, so a failure here still ends in their
			// catch, their rollback and a false return.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * 功能: 依据条件叙词取得ESP单清单
	 * 
	 * <ul>
	 * <li>查询主集合</li>
	 * </ul>
	 * 
	 * @param condition
	 *            求清单叙词
	 * @param result
	 *            记录集
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean list(Object condition, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Any exception from the SALES.ASSESS attribute check reaches the catch, so the
			// listing returns false and no query runs.
			AttributeJudger.checkEnabled("SALES.ASSESS");
			// result.value must already hold the RecordSet to fill, because list does not create
			// one the way get and getStructure do.
			RecordSet dr = (RecordSet) result.value;
			// 处理主表与字段的映射
			HashMap<String, String> projects = new HashMap<String, String>();
			// The map pairs each result field name with the column expression behind it in
			// MASTER_SELECT, for example OPR_CODE with H.PRSNL_CODE. Select aliases cannot be used
			// in a WHERE clause, so this map is what composeSql receives alongside the client
			// condition.
			projects.put("UNIT_ID", "A.UNIT_ID");
			projects.put("UNIT_CODE", "B.UNIT_CODE");
			projects.put("UNIT_NAME", "B.UNIT_NAME");
			projects.put("ESP_NUM", "A.ESP_NUM");
			projects.put("DOC_DATE", "A.DOC_DATE");
			projects.put("CSP_NAME", "A.CSP_NAME");
			projects.put("FROM_DATE", "A.FROM_DATE");
			projects.put("TO_DATE", "A.TO_DATE");
			projects.put("TTL_QTY", "A.TTL_QTY");
			projects.put("TTL_VAL", "A.TTL_VAL");
			projects.put("TTL_FIN_VAL", "A.TTL_FIN_VAL");
			projects.put("TTL_FIN_QTY", "A.TTL_FIN_QTY");
			projects.put("OPR_ID", "A.OPR_ID");
			projects.put("OPR_CODE", "H.PRSNL_CODE");
			projects.put("OPR_NAME", "H.FULL_NAME");
			projects.put("OP_TIME", "A.OP_TIME");
			projects.put("CHKR_ID", "A.CHKR_ID");
			projects.put("CHKR_NUM", "I.PRSNL_NUM");
			projects.put("CHKR_NAME", "J.FULL_NAME");
			projects.put("CHK_TIME", "A.CHK_TIME");
			projects.put("ASSR_ID", "A.ASSR_ID");
			projects.put("ASSR_NUM", "E.PRSNL_NUM");
			projects.put("ASSR_NAME", "F.FULL_NAME");
			projects.put("AS_TIME", "A.AS_TIME");
			projects.put("EFFECTIVE", "A.EFFECTIVE");
			projects.put("PROGRESS", "A.PROGRESS");
			projects.put("SUSPENDED", "A.SUSPENDED");
			projects.put("CANCELLED", "A.CANCELLED");
			projects.put("REMARKS", "A.REMARKS");
			// 添加过滤条件，为当前登录客户
			StringBuffer addtionalFilter = new StringBuffer(
					"A.UNIT_ID = :UNIT_ID");
			// 获取当前客户
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			// 取密级
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The VIEW permission is checked before any query runs. validate writes its refusal
			// into error, and that text is rethrown so the catch reports it unchanged.
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_VIEW",
					Global.UNKNOWN_ID, error))
				throw new Exception(error.value);
			VariantHolder from = new VariantHolder();
			// getStartingDate may return a date. When it does, documents dated before it are
			// filtered out, using an eight-digit year-month-day literal wrapped in the $STRTODATE$
			// token.
			if (!sysUserPaHome.getStartingDate(null, from, error))
				throw new Exception(error.value);
			if (from.value != null) {
				// The filter already holds the UNIT_ID condition, so this length test always
				// passes and AND is always appended.
				if (addtionalFilter.length() > 0)
					addtionalFilter.append(" AND ");
				addtionalFilter.append("(A.DOC_DATE >= $STRTODATE$('").append(
						new SimpleDateFormat("yyyyMMdd").format((Date) from.value))
						.append("'))");
			}
			// 创建NamedStatement对象
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// 构建sql,并将过滤条件转换为sql中的where字句
			ProvideHelper.composeSql(ns, MASTER_SELECT, addtionalFilter
					.toString(), "", "", "ESP_NUM", condition, projects);
			// 设置UNIT_ID值
			ns.setBigDecimal("UNIT_ID", ownerId);
			// composeSql joins the additional filter and the client condition, and :UNIT_ID is
			// bound to the session OWNER_ID, so the listing covers only the current owner's plans.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), dr);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
		return true;
	}

	/**
	 * 功能: 新增一个ESP单
	 * 
	 * @param numbering
	 *            单号规则
	 * @param record
	 *            新增的记录集 <ul>
	 *            <li>[0] 新增的主记录集</li>
	 *            <li>[1] 新增的副记录集（可选）</li>
	 *            </ul>
	 * @param key
	 *            新增单据的关键字 <ul>
	 *            <li>[0]：UNIT_ID（BigDecimal）</li>
	 *            <li>[1]：ESP_NUM（String）</li>
	 *            </ul>
	 * @param deltaRecordSet
	 *            新增后的所有记录集 <ul>
	 *            <li>[0] 新增的主记录集</li>
	 *            <li>[1] 新增的副记录集（可选）</li>
	 *            </ul>
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean add(Object numbering, Object record,
			VariantHolder<Object> key,
			VariantHolder<Object> deltaRecordSet, VariantHolder<String> error)
			throws RemoteException {
		try {
			// 取出主、副记录集
			DeltaRecordSet master = ((DeltaRecordSet[]) record)[0];
			// record must be a DeltaRecordSet array with at least two entries. An empty detail set
			// is accepted, but a missing or null one raises an exception that the catch turns into
			// false.
			DeltaRecordSet detail = ((DeltaRecordSet[]) record)[1];
			// Exactly one header row whose state value is 1 is accepted. Anything else raises
			// IllegalArgumentException, which reaches error through the catch.
			if (master.recordCount() != 1
					|| master.getState(0) != 1)
				throw new IllegalArgumentException();

			// 取当前客户信息
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The ADD permission is checked before a number is taken or any field is touched, so a
			// refusal leaves key and deltaRecordSet unset.
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_ADD",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 取单号：有指定单号则使用，否则按规则获取
			String espnum;
			// numbering may be null. A non-null slot [1] is used as the document number as given;
			// otherwise SysRefNumberHome supplies the next ESP_NUM for this owner. Either way the
			// owner comes from the session, never from the client record.
			if (numbering != null && ((Object[]) numbering)[1] != null) {
				espnum = (String) ((Object[]) numbering)[1];
			} else {
				SysRefNumberHome number = WaiterFactory
						.getWaiter(SysRefNumberHome.class);
				espnum = (String) number.fetch("ESP_NUM", ownerId, 1);
			}
			// 将key赋值
			key.value = new Object[] { ownerId, espnum };

			// 取当前时间
			Date current = WaiterFactory
					.getWaiter(SysInformationHome.class)
					.now();
			// 如果没有录入单据日期，取当前日期
			if (master.getNewRecord(0).getField("DOC_DATE").isNull())
				master.getNewRecord(0).getField("DOC_DATE").setDate(current);
			// 初始化总订货数量、总订货金额
			master.getNewRecord(0).getField("TTL_QTY").setNumber(
					BigDecimal.ZERO);
			// TTL_QTY and TTL_VAL start at zero, so a plan saved without lines keeps zero totals.
			// When lines exist, the aggregate below overwrites both.
			master.getNewRecord(0).getField("TTL_VAL").setNumber(
					BigDecimal.ZERO);
			// 先保存主记录集, 后保存明细记录集
			// 设置操作人
			master.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			// The operator code and name are also taken from the session, so the record returned
			// to the client shows the operator without another read.
			master.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));

			// 设置操作时间
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(current);
			// 设置是否生效
			master.getNewRecord(0).getField("EFFECTIVE").setString("F");
			// 设置进展状态
			master.getNewRecord(0).getField("PROGRESS").setString("PG");
			// 设置挂起
			master.getNewRecord(0).getField("SUSPENDED").setString("F");
			// 设置作废
			master.getNewRecord(0).getField("CANCELLED").setString("F");

			// The defaults set just above put every new plan in PROGRESS PG with EFFECTIVE,
			// SUSPENDED and CANCELLED all F. That is the state modify, confirm and remove require.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "ESP";
			helper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", ownerId);
			foreignKeyValues.put("ESP_NUM", espnum);
			// The key chosen above goes into both saves through this map. The same map stays in
			// place when helper.table switches to ESP_DTL, so header and lines share UNIT_ID and
			// ESP_NUM.
			helper.foreignKeyValues = foreignKeyValues;
			// Completion totals and the checker and assessor columns are left out of the header
			// save; check and assess write them later.
			helper.omitFields = new String[] { "TTL_FIN_QTY", "TTL_FIN_VAL",
					"CHKR_ID", "CHK_TIME", "ASSR_ID", "AS_TIME" };
			// 保存record到ESP
			helper.save(master);

			// 如果副集合有数据则保存
			if (detail.recordCount() > 0) {
				// 副集合保存
				helper.table = "ESP_DTL";
				// Line completion values FIN_QTY and FIN_VAL are likewise left to assess.
				helper.omitFields = new String[] { "FIN_QTY", "FIN_VAL" };
				// 保存detail到ESP_DTL表
				helper.save(detail);

				// 计算合计
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0,
								"QTY", "TTL_QTY"),
						new ResolveHelper.Aggregate(0,
								"VAL", "TTL_VAL"),
						new ResolveHelper.Aggregate(0,
								"FIN_QTY", "TTL_FIN_QTY"),
						new ResolveHelper.Aggregate(0,
								"FIN_VAL", "TTL_FIN_VAL") };
				// The totals come back in the order of the aggregates array: [0] TTL_QTY, [1]
				// TTL_VAL, [2] TTL_FIN_QTY, [3] TTL_FIN_VAL. For lines with QTY 10 and 5, master
				// then shows TTL_QTY 15, and a new plan's completion totals come from lines whose
				// FIN columns were just omitted.
				Object[] AggregateQuantities = helper.aggregate(aggregates,
						"ESP");

				// 更新主记录集的合计数量和合计金额
				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) AggregateQuantities[0]);
					master.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) AggregateQuantities[1]);
					master.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
							(BigDecimal) AggregateQuantities[2]);
					master.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
							(BigDecimal) AggregateQuantities[3]);
				}
			}
			// 将更新后的Master和Detail记录集添加到deltaRecordSet返回给客户端
			DeltaRecordSet[] returnValue = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			// Only slots [0] and [1] of the three-entry array are filled, with the header first
			// and the lines second. This runs after the totals were copied into master, so the
			// client sees the recomputed figures.
			RecordSetHelper.saveToDeltaRecordSet(master, returnValue[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail, returnValue[1]);
			deltaRecordSet.value = returnValue;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Any failure after the header insert, for example while saving a line, reaches this
			// point, so the header and line inserts share the transaction marked by setRollback.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * 功能: 更新一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param record
	 *            更新的记录集 <ul>
	 *            <li>[0] 更新后的主记录集</li>
	 *            <li>[1] 更新后的副记录集（可选）</li>
	 *            </ul>
	 * @param newKey
	 *            新的关键字（主要供更改关键字时使用）
	 * @param deltaRecordSet
	 *            更新后的所有记录集 <ul>
	 *            <li>[0] 更新后的主记录集</li>
	 *            <li>[1] 更新后的副记录集（可选）</li>
	 *            </ul>
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean modify(Object key, Object record,
			VariantHolder<Object> newKey,
			VariantHolder<Object> deltaRecordSet, VariantHolder<String> error)
			throws RemoteException {
		try {
			// 取出主、副记录集
			DeltaRecordSet master = ((DeltaRecordSet[]) record)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) record)[1];
			// Exactly one header row whose state value is 2 is accepted; any other batch is
			// refused before the key or the database is touched.
			if (master.recordCount() != 1
					|| master.getState(0) != 2)
				throw new IllegalArgumentException();

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();

			// 修改原单号
			if (newKey.value == null) {
				// With no new key, the document keeps its key, and newKey hands that key back to
				// the caller.
				newKey.value = key;
			} else {
				// 取新单据的主键
				BigDecimal currUnitId = (BigDecimal) ((Object[]) newKey.value)[0];
				String currEspNum = (String) ((Object[]) newKey.value)[1];
				// changeKey runs only when UNIT_ID or ESP_NUM actually differs, so passing the old
				// key as newKey costs nothing.
				if (((BigDecimal) ((Object[]) key)[0]).compareTo(currUnitId) != 0
						|| !((String) ((Object[]) key)[1]).equals(currEspNum)) {
					// 不允许变更其他客户的单据
					if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
							.equals(((Object[]) key)[0])) {
						// Renaming is refused unless the old key's UNIT_ID equals the session
						// OWNER_ID.
						throw new IllegalArgumentException();
					}
					// 变更原单号
					helper.table = "ESP";
					// changeKey is told about ESP_DTL through childTables so the lines follow the
					// header to the new key. childTables is cleared afterwards so the saves below
					// run without it.
					helper.childTables = new String[] { "ESP_DTL" };
					helper.changeKey(key, newKey.value);
					helper.childTables = null;
				}
			}

			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
			// From here on, the newKey value is the document key, because any rename has already
			// moved the row; every later statement and save uses it.
			String espNum = (String) ((Object[]) newKey.value)[1];

			// "不允许将其他客户的单据修改给当前客户"
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// This permission check and the state check below run after any changeKey. If either
			// fails, the catch calls setRollback on the transaction that holds the rename.
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_MODIFY",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能修改
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// SET PROGRESS = PROGRESS changes no data, but the row count shows whether the
			// document exists in PG, not suspended and not cancelled. Any count other than 1 stops
			// the edit with MSG_DOC_CAN_NOT_BE_MODIFIED.
			ns.prepare("UPDATE ESP SET PROGRESS = PROGRESS "
					+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM "
					+ "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 保存单据
			Date current = WaiterFactory
					.getWaiter(SysInformationHome.class)
					.now();
			// 如果没有录入单据日期，取当前日期
			if (master.getNewRecord(0).getField("DOC_DATE").isNull())
				master.getNewRecord(0).getField("DOC_DATE").setDate(current);
			// 设置操作人
			master.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
			master.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));

			// 设置操作时间
			master.getNewRecord(0).getField("OP_TIME").setTimestamp(current);

			// 先保存主记录集, 后保存明细记录集

			helper.table = "ESP";
			helper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("ESP_NUM", espNum);
			helper.foreignKeyValues = foreignKeyValues;
			// Besides the checker and assessor fields, every status column is omitted, so an edit
			// cannot change PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED; only the transition
			// methods write those.
			helper.omitFields = new String[] { "TTL_FIN_QTY", "TTL_FIN_VAL",
					"CHKR_ID", "CHK_TIME", "ASSR_ID", "AS_TIME", "EFFECTIVE",
					"SUSPENDED", "PROGRESS", "CANCELLED" };
			// 保存record到ESP
			helper.save(master);

			// 如果副集合有数据则保存
			if (detail.recordCount() > 0) {
				// 副集合保存
				helper.table = "ESP_DTL";
				// Line saves again leave FIN_QTY and FIN_VAL to assess, as in add.
				helper.omitFields = new String[] { "FIN_QTY", "FIN_VAL" };
				// 保存detail到ESP_DTL表
				helper.save(detail);

				// 计算合计
				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(0,
								"QTY", "TTL_QTY"),
						new ResolveHelper.Aggregate(0,
								"VAL", "TTL_VAL"),
						new ResolveHelper.Aggregate(0,
								"FIN_QTY", "TTL_FIN_QTY"),
						new ResolveHelper.Aggregate(0,
								"FIN_VAL", "TTL_FIN_VAL") };
				// The same four totals are recomputed after the line changes, in array order, so
				// deleted or edited lines are reflected in the header.
				Object[] AggregateQuantities = helper.aggregate(aggregates,
						"ESP");

				// 更新主记录集的合计数量和合计金额
				if (master.recordCount() == 1) {
					master.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal) AggregateQuantities[0]);
					master.getNewRecord(0).getField("TTL_VAL").setNumber(
							(BigDecimal) AggregateQuantities[1]);
					master.getNewRecord(0).getField("TTL_FIN_QTY").setNumber(
							(BigDecimal) AggregateQuantities[2]);
					master.getNewRecord(0).getField("TTL_FIN_VAL").setNumber(
							(BigDecimal) AggregateQuantities[3]);
				}
			}
			// 将更新后的Master和Detail记录集添加到deltaRecordSet返回给客户端
			DeltaRecordSet[] returnValue = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			// The returned delta set carries the header with refreshed totals and the lines as the
			// client sent them.
			RecordSetHelper.saveToDeltaRecordSet(master, returnValue[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail, returnValue[1]);
			deltaRecordSet.value = returnValue;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// A failure in any save, after a possible rename, reaches this point with the rename
			// and the edits sharing the transaction marked by setRollback.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * 功能: 删除一个ESP单
	 * 
	 * 若单据状态不是：PROGRESS 为 'PG' 或 'CN', SUSPENDED =
	 * 'F', CANCELLED = 'F'，则返回false和error
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			// The owner test below uses BigDecimal.equals, which also compares scale: a key
			// holding 5.0 does not match a session OWNER_ID of 5 and is refused.
			String espNum = (String) ((Object[]) key)[1];

			// "不允许删除其他客户的单据"
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_DELETE",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能删除
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Deletion is allowed only in PROGRESS PG or CN, not suspended and not cancelled. Once
			// a plan is checked (CK) or assessed (AD), this returns 0 rows and the delete is
			// refused.
			ns.prepare("UPDATE ESP SET PROGRESS = PROGRESS "
					+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM "
					+ "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() != 1)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// The helper targets ESP with ESP_DTL as its child table, so removeByKey receives the
			// header key together with the line table.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "ESP";
			helper.childTables = new String[] { "ESP_DTL" };
			// 删除原单
			helper.removeByKey(key);
			// 审计
			SysAuditHome audit = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit entry records the session OWNER_CODE and the document number. It runs
			// inside the same try, so an audit failure also ends in setRollback.
			audit.audit(null, "VENDEE_SALES_PLAN_DELETE", new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), espNum });

		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * 功能: 确认一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean confirm(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];

			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_CONFIRM",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 检查参数是否含有确认时删除数量为０的明细行或是确认时明细行是必须录入项
			SysParameterHome sysParameter = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Both switches are system parameters read through PatternedCodeTable for the document
			// code ESP and turned into booleans by BoolStr. Either can be on or off on its own.
			boolean deleteQuantity0DtlLine = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameter
							.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
							.get(new String[] { "ESP" }, null));
			boolean checkInputDtl = BoolStr
					.getBoolean(new PatternedCodeTable(sysParameter
							.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
							.get(new String[] { "ESP" }, null));
			// 如果设置了确认时删除明细行中数量为０的行
			if (deleteQuantity0DtlLine) {
				// Zero-quantity lines are deleted before the empty-document check. With both
				// switches on, a plan whose two lines both have QTY 0 loses both lines, then
				// counts 0 and is refused.
				ns
						.prepare("DELETE FROM ESP_DTL "
								+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM AND QTY = 0");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("ESP_NUM", espNum);
				ns.executeUpdate();
			}
			// 如果设置了确认时明细行是必须录入项
			if (checkInputDtl) {
				ns
						.prepare("SELECT COUNT(*) AS CNT FROM ESP_DTL "
								+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM");
				ns.setBigDecimal("UNIT_ID", unitId);
				ns.setString("ESP_NUM", espNum);
				ResultSet rsDtlLines = ns.executeQuery();
				int rsDtlLinesCount = 0;
				// COUNT(*) returns one row. The guard only keeps rsDtlLinesCount at 0 if no row
				// comes back, which the check below treats as empty.
				if (rsDtlLines.next()) {
					rsDtlLinesCount = rsDtlLines.getInt("CNT");
				}
				rsDtlLines.close();
				// 如果明细行记录为０时抛出异常
				if (rsDtlLinesCount <= 0) {
					error.value = MessageFormat
							.format(DataModel.getDefault()
									.getSentence(
											"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
									DataModel.getDefault().getCaption("ESP"),
									espNum);
					// The message is written to error first and then thrown. The catch formats it
					// into error again, so the caller sees the empty-document refusal.
					throw new Exception(error.value);
				}
			}

			// 再修改状态
			ns.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM "
					+ "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			// The state test runs after the line cleanup, so confirm on a plan not in PG can
			// delete lines before failing here. The catch then calls setRollback for that
			// transaction.
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			// A zero count means the plan is missing, not in PG, suspended or cancelled. All four
			// cases give the same MSG_DOC_CAN_NOT_BE_CONFIRMED text.
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("ESP"), espNum));
			// 发送提醒
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("VENDEE_SALES_PLAN_CONFIRMED", unitId,
							Global.UNKNOWN_ID, new Object[] { espNum }, "UNIT_ID="
									+ unitId + ";" + "ESP_NUM=" + espNum);
			// With a result holder, the updated document is read back through the
			// VendeeSalesPlanHome waiter, so the caller sees PROGRESS CN. get's own true or false
			// then becomes this method's result.
			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// 回滚事务
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 重开一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的主键
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean redo(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_REDO",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能修改
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Moves CN back to PG, which makes the plan editable by modify again. Suspended or
			// cancelled plans are not matched.
			ns.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS "
					+ "WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM "
					+ "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "PG");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// As in confirm, a non-null result is refilled through get after the state change.
			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 审核一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean check(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_CHECK",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// The time is read once and reused as CHK_TIME, converted to a Timestamp below.
			Date current = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Moves CN to CK and sets EFFECTIVE to T. It records the session USER_ID and the
			// current time as checker; uncheck clears these again.
			ns
					.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
							+ " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM "
							+ "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CK");
			ns.setString("NEW_EFFECTIVE", "T");
			ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			// CHK_TIME is stored from the same instant as current, so a reloaded record shows the
			// moment the check ran.
			ns.setTimestamp("CHK_TIME", new Timestamp(current.getTime()));
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("ESP"), espNum));
			// 发送提醒
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("VENDEE_SALES_PLAN_CONFIRMED", unitId,
							Global.UNKNOWN_ID, new Object[] { espNum }, "UNIT_ID="
									+ unitId + ";" + "ESP_NUM=" + espNum);

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_CHECK", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			// The broadcast and the audit both run before the reload, and a failure in either one
			// reaches the catch and rolls back the check.
			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 销审一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean uncheck(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];

			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_UNCHECK",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Reverses check: CK goes back to CN, EFFECTIVE to F, and the checker columns are set
			// to NULL. An assessed plan (AD) does not match, so it must go through unassess first.
			ns
					.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
							+ " CHKR_ID = NULL, CHK_TIME = NULL"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM"
							+ " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CN");
			ns.setString("NEW_EFFECTIVE", "F");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_UNCHECK", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 计算ESP单(计算比例)
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean assess(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_CALCULATE",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// The current time is taken before the state check and stored later as AS_TIME.
			Date current = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// 检查当前单据状态是否能计算
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Only a checked (CK) plan, not suspended or cancelled, passes this no-op update.
			// PROGRESS stays CK until the last update below sets AD.
			ns.prepare("UPDATE ESP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID"
					+ " AND ESP_NUM = :ESP_NUM AND PROGRESS = :PROGRESS"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			if (ns.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ASSESS"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 取得供货比例
			VendeeSalesPlanAssessHome vendeeSalesPlanAssess = WaiterFactory
					.getWaiter(VendeeSalesPlanAssessHome.class);
			// The report call receives the plan key, a parameter map whose VENDEE_NUM entry is
			// null, and a new RecordSet in esa to fill with per-line results. A false return
			// carries its error text into the catch.
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("VENDEE_NUM", null);
			VariantHolder<Object> esa = new VariantHolder<Object>();
			esa.value = new RecordSet();
			if (!vendeeSalesPlanAssess
					.report(unitId, espNum, parameters, esa, error)) {
				throw new Exception(error.value);
			}

			// The helper targets ESP_DTL with this plan's key in foreignKeyValues, so fillIn
			// writes only FIN_QTY and FIN_VAL from the report rows into this plan's lines.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "ESP_DTL";
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", unitId);
			foreignKeyValues.put("ESP_NUM", espNum);
			helper.foreignKeyValues = foreignKeyValues;
			// 取回比例计算明细数据保存
			helper.fillIn((RecordSet) esa.value, new String[] { "FIN_QTY",
					"FIN_VAL" }, null);

			// 计算完成数量、完成金额合计
			ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
					new ResolveHelper.Aggregate(0,
							"FIN_QTY", "TTL_FIN_QTY"),
					new ResolveHelper.Aggregate(0,
							"FIN_VAL", "TTL_FIN_VAL") };
			// Only the completion totals are aggregated here, into TTL_FIN_QTY and TTL_FIN_VAL.
			// The order totals from add or modify are left as they are.
			helper.aggregate(aggregates, "ESP");

			// This update has no state condition because the guard above already required CK
			// within the same try. It sets AD and records the session USER_ID and AS_TIME as
			// assessor.
			ns
					.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS, ASSR_ID = :ASSR_ID, AS_TIME = :AS_TIME"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM");
			ns.setString("NEW_PROGRESS", "AD");
			ns.setBigDecimal("ASSR_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID"));
			ns.setTimestamp("AS_TIME", new Timestamp(current.getTime()));
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.executeUpdate();
			// 发送提醒
			WaiterFactory.getWaiter(SysMessageHome.class)
					.broadcast("VENDEE_SALES_PLAN_CALCULATED", unitId,
							Global.UNKNOWN_ID, new Object[] { espNum }, "UNIT_ID="
									+ unitId + ";" + "ESP_NUM=" + espNum);

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_CALCULATE", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			// A non-null result is refilled through get, so the caller sees AD, the completion
			// totals and the filled line values.
			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);

		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 反计算ESP单(重新计算比例)
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean unassess(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_UNCALCULATE",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能反计算
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Moves AD back to CK first. The two clearing updates below match on PROGRESS CK or on
			// the key alone, so they rely on this step having succeeded.
			ns.prepare("UPDATE ESP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID"
					+ " AND ESP_NUM = :ESP_NUM AND PROGRESS = :PROGRESS"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "AD");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_PROGRESS", "CK");
			if (ns.executeUpdate() == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_UNASSESS"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// Clears the header completion totals and the assessor fields. It matches only because
			// the update above has just set PROGRESS to CK.
			ns
					.prepare("UPDATE ESP SET TTL_FIN_QTY = NULL, TTL_FIN_VAL = NULL,"
							+ " ASSR_ID = NULL, AS_TIME = NULL"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM AND PROGRESS = :PROGRESS"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.executeUpdate();

			// Line completion values are cleared for every line of the plan, with no state
			// condition, because the header update above already proved the plan was AD.
			ns.prepare("UPDATE ESP_DTL SET FIN_QTY = NULL, FIN_VAL = NULL"
					+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM ");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.executeUpdate();

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_UNCALCULATE", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 挂起一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean suspend(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_SUSPEND",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能挂起
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Any progress except AD can be suspended, provided the plan is neither suspended nor
			// cancelled. While SUSPENDED is T, modify, remove and every transition except resume
			// fail their state match.
			ns
					.prepare("UPDATE ESP SET SUSPENDED = :NEW_SUSPENDED"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM AND PROGRESS <> :PROGRESS"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROGRESS", "AD");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_SUSPENDED", "T");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_SUSPEND", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 解挂一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean resume(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Unlike the other actions, this one passes the document's UNIT_ID to validate instead
			// of Global.UNKNOWN_ID.
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_RESUME",
					unitId, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能解挂
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// SUSPENDED returns to F whatever the PROGRESS, so the plan goes back to the step it
			// was in when suspended; cancelled plans do not match.
			ns
					.prepare("UPDATE ESP SET SUSPENDED = :NEW_SUSPENDED"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_SUSPENDED", "F");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_RESUME", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能: 作废一个ESP单
	 * 
	 * @param key
	 *            当前ESP单的关键字
	 * @param result
	 *            记录集（可为null，非null时返回最新单据）
	 * @param error
	 *            拒绝异常
	 * @return 若操作成功，则返回true; 否则返回false且异常存入error.value
	 * 
	 */
	public boolean abolish(Object key, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// 取单据的主键
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String espNum = (String) ((Object[]) key)[1];
			// 取当前登陆客户的密级权限
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "VENDEE_SALES_PLAN_ABOLISH",
					Global.UNKNOWN_ID, error))
				// 校验失败则抛出异常
				throw new Exception(error.value);

			// 检查当前单据状态是否能作废
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Cancelling is allowed from PG, CN or CK, but not from AD and not while suspended.
			// Once CANCELLED is T, every state match in this class fails, including remove and
			// resume.
			ns
					.prepare("UPDATE ESP SET CANCELLED = :NEW_CANCELLED"
							+ " WHERE UNIT_ID = :UNIT_ID AND ESP_NUM = :ESP_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
							+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("ESP_NUM", espNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("PROG_3", "CK");
			ns.setString("SUSPENDED", "F");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_CANCELLED", "T");
			if (ns.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("ESP"), espNum));

			// 审计
			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "VENDEE_SALES_PLAN_ABOLISH", new Object[] {
							WaiterFactory.getSession().getContext().getTopic(
									"OWNER_CODE"), espNum });

			return result == null ? true
					: WaiterFactory
							.getWaiter(VendeeSalesPlanHome.class).get(
							key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * 功能：统计待办任务
	 * 
	 * @param user
	 *            当前登录用户，[1] 为客户 ID
	 * @param status
	 *            待办任务名称
	 * @param todo
	 *            未使用
	 * @param count
	 *            任务数
	 * @param filter
	 *            任务过滤条件
	 * @param error
	 *            处理失败时的错误信息
	 * @return 成功时返回：true,否则返回：false
	 */
	public boolean enquireTodo(Object user, String status, BigDecimal[] todo,
			VariantHolder<Integer> count, VariantHolder<String> filter,
			VariantHolder<String> error) {
		try {
			// 待办任务的名称为:
			// "VENDEE_SALES_PLAN_TO_CONFIRM"
			// "VENDEE_SALES_PLAN_TO_CHECK"
			// "VENDEE_SALES_PLAN_TO_CALCULATE"
			BigDecimal ownerId = (BigDecimal) ((Object[]) user)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ResultSet rs = null;

			// where 过滤条件
			ConditionTree tree = new ConditionTree();
			// Conditions hang under one AND root: a PROGRESS test chosen from status, then
			// CANCELLED F and SUSPENDED F.
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node = null;

			// status is matched by suffix, so VENDEE_SALES_PLAN_TO_CHECK counts plans in CN and
			// TO_CALCULATE counts plans in CK. An unrecognised name falls to the last branch,
			// whose ISN leaf carries no value.
			if (status.endsWith("TO_CONFIRM")) {
				// 确认的待办任务：保存状态的单据；挂起否和作废否都为否的单据
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("PG");
				tree.addChildLast(tree.getRoot(), node);
			} else if (status.endsWith("TO_CHECK")) {
				// 审核的待办任务：确认的单据；挂起否和作废否都为否的单据
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CN");
				tree.addChildLast(tree.getRoot(), node);
			} else if (status.endsWith("TO_CALCULATE")) {
				// 计算的待办任务：已审核的单据；挂起否和作废否都为否的单据
				node = new ConditionLeafNode("PROGRESS", 22, "=");
				node.setString("CK");
				tree.addChildLast(tree.getRoot(), node);
			} else {
				node = new ConditionLeafNode("PROGRESS", 22, "ISN");
				tree.addChildLast(tree.getRoot(), node);
			}

			// 作废否
			node = new ConditionLeafNode("CANCELLED", 22, "=");
			node.setString("F"); // 为否
			tree.addChildLast(tree.getRoot(), node);

			// 挂起否
			node = new ConditionLeafNode("SUSPENDED", 22, "=");
			node.setString("F");// 为否
			tree.addChildLast(tree.getRoot(), node);

			HashMap<String, Object> map = new HashMap<String, Object>();
			// The tree is passed to composeSql under the key filter as the condition argument,
			// with no field map, so the leaves use ESP column names directly.
			map.put("filter", tree);

			// The count is limited to UNIT_ID = :UNIT_ID, bound on the next line to the owner
			// taken from user.
			ProvideHelper.composeSql(ns,
					"SELECT COUNT(*) AS CNT FROM ESP", "UNIT_ID = :UNIT_ID",
					"", "", "", map, null);
			ns.setBigDecimal("UNIT_ID", ownerId); // 设置客户的 ID

			rs = ns.executeQuery();
			if (rs.next()) {
				// COUNT(*) returns a single row. The else branch only guards against an empty
				// result and sets the count to 0.
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}
			// After the statement is closed, filter receives the marshalled tree. It carries the
			// PROGRESS, CANCELLED and SUSPENDED conditions but not the UNIT_ID restriction.
			ns.close();

			// 设置where过滤条件
			filter.value = new String(tree.marshal());
			return true;
		} catch (Exception e) {
			// Failures return false without writing error, and count and filter may be left unset.
			return false;
		}
	}
}
