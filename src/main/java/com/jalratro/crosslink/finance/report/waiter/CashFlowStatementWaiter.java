/*
 * Builds a cash-flow statement for the session's OWNER_ID up to the context's TO_DATE. The account
 * book and fiscal-period waiters supply the start dates of the target period and of the
 * year-to-date range. Effective voucher details are summed per cash-flow code over both ranges,
 * and rows are laid out from the CF_STM_CFG entries for the book's AB_TYPE. Each row formula is
 * then evaluated once per range to fill MTH_VAL and YEAR_VAL. Any failure returns false with the
 * formatted error in message.
 */
package com.jalratro.crosslink.finance.report.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.report.homeintf.CashFlowStatementHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.TokenParser;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class CashFlowStatementWaiter implements CashFlowStatementHome {
	public boolean report(Object context, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");

			RecordSet rs = (RecordSet) result.value;
			Date toDate = (Date) ((HashMap) context).get("TO_DATE");

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"); // 使用来自登录上下文的OWNER_ID

			// 获取账簿对象
			AccountBookHome accountBook = WaiterFactory
					.getWaiter(AccountBookHome.class);

			// 获取指定日期所在的年度和期间
			VariantHolder toYear = new VariantHolder();
			VariantHolder toPeriod = new VariantHolder();

			if (!accountBook.getPeriodByDate(ownerId, toDate, toYear,
					toPeriod, message)) {
				throw new Exception(message.value);
			}

			BigDecimal year = (BigDecimal) toYear.value;
			BigDecimal period = BigDecimal.ONE;

			VariantHolder rsHolder = new VariantHolder();

			// 获取账簿初始化年度和期间
			RecordSet accountBookRs = new RecordSet();

			// get fills slot 0 of this three-slot array, and only slot 0 is read back; its record
			// 0 must exist or the report fails.
			RecordSet[] accountBookSets = new RecordSet[3];
			accountBookSets[0] = accountBookRs;
			rsHolder.value = accountBookSets;

			if (!accountBook.get(ownerId, rsHolder, message)) // 调用下级Waiter
			{
				throw new Exception(message.value);
			}

			accountBookRs = ((RecordSet[]) rsHolder.value)[0];

			BigDecimal initYear = accountBookRs.getRecord(0).getField(
					"INIT_FSCL_YEAR").getNumber();
			BigDecimal initPeriod = accountBookRs.getRecord(0).getField(
					"INIT_FSCL_PERD").getNumber();
			String acbType = accountBookRs.getRecord(0).getField("AB_TYPE")
					.getString();

			// 如果初始化年度和期间晚于本年第一期
			if (initYear.intValue() * 100 + initPeriod.intValue() > year
					.intValue() * 100 + period.intValue()) {
				// Period keys are year*100+period, so period numbers must stay below 100. The
				// year-to-date range starts at period 1 of the target year, or later at the book's
				// initial period when that is later. For example, an initial period of Y/5 against
				// Y/1 gives a start of Y/5.
				year = initYear;
				period = initPeriod;
			}

			// 如果指定日期所在期间早于累计起始期间
			if (((BigDecimal) toYear.value).intValue() * 100
					+ ((BigDecimal) toPeriod.value).intValue() < year
					.intValue() * 100 + period.intValue()) {
				// Continuing the example, a target of Y/3 is before Y/5, so the range starts at
				// the target period itself; the range never begins after the target period.
				year = (BigDecimal) toYear.value;
				period = (BigDecimal) toPeriod.value;
			}

			// 获取会计期间对象
			FiscalPeriodHome fiscalPeriod = WaiterFactory
					.getWaiter(FiscalPeriodHome.class);

			// 查找当期开始日期
			rsHolder.value = new RecordSet();

			// Each lookup returns the period record for a {year, period} pair and must return at
			// least one record. rsHolder is shared, so the second lookup receives the set the
			// first one returned.
			if (!fiscalPeriod.get(new Object[] { toYear.value, toPeriod.value },
					rsHolder, message)) // 调用下级Waiter
			{
				throw new Exception(message.value);
			}

			RecordSet periodRs = (RecordSet) rsHolder.value;

			Date fromDate = periodRs.getRecord(0).getField("FROM_DATE").getDate();

			// 查找本年累计开始日期
			if (!fiscalPeriod.get(new Object[] { year, period }, rsHolder,
					message)) // 调用下级Waiter
			{
				throw new Exception(message.value);
			}

			periodRs = (RecordSet) rsHolder.value;

			Date yearFromDate = periodRs.getRecord(0).getField("FROM_DATE")
					.getDate();

			NamedStatement ns = new NamedStatement(TxUnit.getConnection()); // 创建命名语句

			RecordSet cfCfg = new RecordSet();
			RecordSet csAc = new RecordSet();

			// 获取当期资金流票项
			ns
					.prepare("SELECT B.CF_CODE, SUM($IIF$(ABS(B.DB_VAL) > ABS(B.CR_VAL), B.DB_VAL - B.CR_VAL, B.CR_VAL - B.DB_VAL)) AS VAL "
							+ "FROM (VCH A INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM)) WHERE "
							+ "A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND B.CF_CODE IS NOT NULL AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
							+ "GROUP BY B.CF_CODE");

			// Each detail line adds the net amount on its larger side: debit 100 with credit 30
			// gives 70, and debit 30 with credit 100 also gives 70. Only effective vouchers with a
			// cash-flow code and a fiscal date in range count.
			ns.setBigDecimal("UNIT_ID", ownerId); // 设置数据
			ns.setString("EFFECTIVE", "T");
			ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), csAc); // 执行查询并导入数据

			// 获取本年累计值
			ns.setDate("FROM_DATE", new java.sql.Date(yearFromDate.getTime()));

			// Only FROM_DATE is rebound, so this run keeps the owner, flag and TO_DATE and yields
			// the year-to-date sums per code.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), cfCfg); // 执行查询并导入数据

			// 获取记录格式对象
			RecordFormat rf = DataModel.getDefault().getFormatTable().getRecord(
					"CF_STM");

			// A caller-supplied set is refilled in place; otherwise a new one is handed back
			// through result.value. In both cases clear resets it to the CF_STM format.
			if (rs == null) {
				rs = new TransientRecordSet();
				result.value = rs;
			}

			rs.clear(rf);
			rs.setTrace(false);

			RecordSet csCfg = new RecordSet();

			// 取现金流量表配置
			ns
					.prepare("SELECT LINE_NUM, DESCRIPTION, SEQ_NUM, FORMULA FROM CF_STM_CFG WHERE AB_TYPE = :AB_TYPE ORDER BY LINE_NUM");
			ns.setString("AB_TYPE", acbType);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), csCfg);

			// 关闭NamedStatement
			ns.close();

			// 填充行
			for (int i = 0; i < csCfg.recordCount(); i++) {
				int lineNum = csCfg.getRecord(i).getField("LINE_NUM")
						.getNumber().intValue();

				// 填充空行
				while (lineNum > rs.recordCount() + 1) {
					Record newRec = rs.append();

					newRec.getField("LINE_NUM").setNumber(
							new BigDecimal(rs.recordCount()));
					newRec.post();
				}

				if (lineNum == rs.recordCount() + 1) {
					Record newRec = rs.append();

					newRec.copyFrom(csCfg.getRecord(i), null);
					newRec.getField("ITEM_DESC").setString(
							csCfg.getRecord(i).getField("DESCRIPTION")
									.getString());
					newRec.post();
				}
			}

			TokenParser parser = new TokenParser();

			// 计算本月和本年累计值
			for (int i = 0; i < 2; i++) {
				// Pass 0 reads the current-period sums into MTH_VAL, and pass 1 reads the
				// year-to-date sums into YEAR_VAL.
				RecordSet tmpAc = (i == 0) ? csAc : cfCfg;

				for (int j = 0; j < rs.recordCount(); j++) {
					// Blank padding rows have no config entry, and rows with an empty formula are
					// skipped, so their values stay unset.
					int tmpIdx = csCfg.locate(0, "LINE_NUM", rs.getRecord(j)
							.getField("LINE_NUM").getNumber(), 0);

					if (tmpIdx >= 0) {
						String formula = csCfg.getRecord(tmpIdx).getField(
								"FORMULA").getString().trim();

						if (formula.length() != 0) {
							// Terms are split on + and -, and each term's operator is the trimmed
							// text since the previous term; the first term is added. For example,
							// '#X# + #Y# - {3}' gives code X plus code Y minus the row with
							// SEQ_NUM 3 in this pass. Any other term form adds zero.
							parser.reset(formula, "+-"); // 设置分析对象

							BigDecimal acVal = BigDecimal.ZERO;
							String op = "+";
							int lastEndIndex = -1;

							while (parser.find()) // 获取每一个符号
							{
								String token = parser.get(); // 获取当前符号

								if (lastEndIndex >= 0) {
									op = formula.substring(lastEndIndex,
											parser.getBeginIndex()).trim();
								}

								BigDecimal x = BigDecimal.ZERO;

								if ((token.length() > 2)
										&& (token.charAt(0) == '{')
										&& (token.charAt(token.length() - 1) == '}')) // 本期行引用
								{
									// A {n} term reads this pass's column of the row with SEQ_NUM
									// n, so only rows already evaluated in this pass give fresh
									// values. A non-numeric n throws and fails the report.
									tmpIdx = rs.locate(0, "SEQ_NUM",
											new BigDecimal(token.substring(1,
													token.length() - 1).trim()),
											0);

									if (tmpIdx >= 0) {
										x = rs
												.getRecord(tmpIdx)
												.getField(
														(i == 0) ? "MTH_VAL"
																: "YEAR_VAL")
												.getNumber();
									}
								} else {
									if ((token.length() > 2)
											&& (token.charAt(0) == '#')
											&& (token.charAt(token.length() - 1) == '#')) // 资金流票项引用
									{
										tmpIdx = tmpAc.locate(0, "CF_CODE",
												token.substring(1,
														token.length() - 1)
														.trim(), 0);

										if (tmpIdx >= 0) {
											x = tmpAc.getRecord(tmpIdx)
													.getField("VAL").getNumber();
										}
									}
								}

								if (op.equals("+")) {
									acVal = acVal.add(x);
								} else {
									if (op.equals("-")) {
										acVal = acVal.subtract(x);
									}
								}

								lastEndIndex = parser.getEndIndex(); // 设置当前结束位置
							}

							rs.getRecord(j).getField((i == 0) ? "MTH_VAL" : "YEAR_VAL")
									.setNumber(acVal);

							rs.getRecord(j).post();
						}
					}
				}
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, message); // 格式化异常信息
		}

		return false;
	}
}
