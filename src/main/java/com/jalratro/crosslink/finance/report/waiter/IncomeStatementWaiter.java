/*
 * Builds an income statement for the session's OWNER_ID up to the context's TO_DATE, using the
 * same period resolution and row layout as the cash-flow waiter but driven by account balances. It
 * loads the accounts for the book's AB_TYPE and sums debits and credits per account over the
 * current period and over the year-to-date range. It then lays out rows from INC_STM_CFG and
 * evaluates each row formula per range into MTH_VAL and YEAR_VAL. An account term adds that
 * account's own balance plus those of the accounts found under its child key. Failures return
 * false with the formatted message.
 */
package com.jalratro.crosslink.finance.report.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.report.homeintf.IncomeStatementHome;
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

public class IncomeStatementWaiter implements IncomeStatementHome {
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

			// get fills slot 0 of this array with the book record. The initial period and AB_TYPE
			// are read from its record 0, which must exist.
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
				// With period keys of year*100+period, the year-to-date start is period 1 of the
				// target year unless the book was initialised later that year. For example, an
				// initial period of Y/4 gives key Y*100+4 > Y*100+1, so the range starts at Y/4.
				year = initYear;
				period = initPeriod;
			}

			// 如果指定日期所在期间早于累计起始期间
			if (((BigDecimal) toYear.value).intValue() * 100
					+ ((BigDecimal) toPeriod.value).intValue() < year
					.intValue() * 100 + period.intValue()) {
				// A target period before that start, such as Y/2 in the example, becomes the start
				// itself, so the year range never begins after the target period.
				year = (BigDecimal) toYear.value;
				period = (BigDecimal) toPeriod.value;
			}

			// 获取会计期间对象
			FiscalPeriodHome fiscalPeriod = WaiterFactory
					.getWaiter(FiscalPeriodHome.class);

			// 查找当期开始日期
			rsHolder.value = new RecordSet();

			// Two lookups give the start date of the target period and of the year-to-date range.
			// rsHolder is shared, so the second lookup receives the set the first one returned.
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

			RecordSet accounts = new RecordSet();
			RecordSet csAc = new RecordSet();
			RecordSet yearCsAc = new RecordSet();

			// 获取总账科目
			ns
					.prepare("SELECT AC_ID, AC_NUM, HIERARCHY, BAL_DIR FROM ACCOUNT WHERE AB_TYPE = :AB_TYPE ORDER BY HIERARCHY");
			// Accounts come sorted by HIERARCHY, so accounts sharing a HIERARCHY value sit in one
			// contiguous run, which the child-account walk below depends on.
			ns.setString("AB_TYPE", acbType);

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), accounts);

			// 获取当期累计
			ns
					.prepare("SELECT B.AC_ID, SUM(B.DB_VAL) AS DB_VAL, SUM(B.CR_VAL) AS CR_VAL "
							+ "FROM (VCH A INNER JOIN VCH_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.VCH_NUM = B.VCH_NUM)) WHERE "
							+ "A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.VCH_KIND <> :VCH_KIND AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
							+ "GROUP BY B.AC_ID");

			ns.setBigDecimal("UNIT_ID", ownerId); // 设置数据
			ns.setString("EFFECTIVE", "T");
			// Vouchers of kind 'ST' are excluded along with ineffective ones. Debits and credits
			// are summed separately per account so each account's balance direction can be applied
			// later.
			ns.setString("VCH_KIND", "ST");
			ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
			ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));

			RecordSetHelper.loadFromResultSet(ns.executeQuery(), csAc); // 执行查询并导入数据

			// 获取本年累计
			ns.setDate("FROM_DATE", new java.sql.Date(yearFromDate.getTime()));

			// Rebinding only FROM_DATE reruns the same query over the year-to-date range.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), yearCsAc); // 执行查询并导入数据

			// 获取记录格式对象
			RecordFormat rf = DataModel.getDefault().getFormatTable().getRecord(
					"INC_STM");

			// A caller-supplied set is refilled; otherwise a new TransientRecordSet is returned
			// through result.value. clear then resets either one to the INC_STM format.
			if (rs == null) {
				rs = new TransientRecordSet();
				result.value = rs;
			}

			rs.clear(rf);
			rs.setTrace(false);

			RecordSet csCfg = new RecordSet();

			// 取利润表配置
			ns
					.prepare("SELECT LINE_NUM, DESCRIPTION, SEQ_NUM, FORMULA FROM INC_STM_CFG WHERE AB_TYPE = :AB_TYPE ORDER BY LINE_NUM");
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
				// Pass 0 fills MTH_VAL from the current-period sums, and pass 1 fills YEAR_VAL
				// from the year-to-date sums.
				RecordSet tmpAc = (i == 0) ? csAc : yearCsAc;

				for (int j = 0; j < rs.recordCount(); j++) {
					int tmpIdx = csCfg.locate(0, "LINE_NUM", rs.getRecord(j)
							.getField("LINE_NUM").getNumber(), 0);

					if (tmpIdx >= 0) {
						String formula = csCfg.getRecord(tmpIdx).getField(
								"FORMULA").getString().trim();

						if (formula.length() != 0) {
							// Terms are split on + and -, each term takes the trimmed operator
							// text since the previous term, and the first term is added. An
							// unrecognised term adds zero. For example, '$N$ - {2}' gives account
							// N's balance minus the row with SEQ_NUM 2.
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
									// A {n} term reads this pass's value of the row with SEQ_NUM
									// n, so the value is fresh only if that row was evaluated
									// earlier in this pass. A non-numeric n fails the report.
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
											&& (token.charAt(0) == '$')
											&& (token.charAt(token.length() - 1) == '$')) // 科目引用
									{
										// A $num$ term must match AC_NUM exactly; an unknown
										// account number adds zero.
										tmpIdx = accounts.locate(0, "AC_NUM",
												token.substring(1,
														token.length() - 1)
														.trim(), 0);

										if (tmpIdx >= 0) {
											BigDecimal acId = accounts.getRecord(
													tmpIdx).getField("AC_ID")
													.getNumber();
											// The child key is the account's own HIERARCHY
											// followed by its AC_ID and a bar; for example,
											// HIERARCHY H with AC_ID 7 gives H7|. This is the
											// value searched for in HIERARCHY below.
											String hierarchy = accounts.getRecord(
													tmpIdx).getField(
													"HIERARCHY")
													.getString()
													+ acId + '|';
											String balDir = accounts.getRecord(
													tmpIdx).getField("BAL_DIR")
													.getString();

											int tmpCsIdx = tmpAc.locate(0,
													"AC_ID", acId, 0);

											if (tmpCsIdx >= 0) {
												BigDecimal debtVal = tmpAc
														.getRecord(tmpCsIdx)
														.getField("DB_VAL")
														.getNumber();
												BigDecimal creditVal = tmpAc
														.getRecord(tmpCsIdx)
														.getField("CR_VAL")
														.getNumber();

												// Debit-side accounts ('D') contribute debits minus
												// credits, and every other direction, 'C' included,
												// contributes credits minus debits. For example,
												// debits 50 and credits 80 give -30 for 'D' and 30
												// otherwise. An account with no vouchers in range
												// adds nothing.
												if (balDir.equals("D")) {
													x = x.add(debtVal)
															.subtract(
																	creditVal);
												} else {
													if (balDir.equals("C")) {
														x = x
																.subtract(
																		debtVal)
																.add(
																		creditVal);
													} else {
														x = x
																.subtract(
																		debtVal)
																.add(
																		creditVal);
													}
												}
											}

											// 累加下级科目
											tmpCsIdx = accounts.locate(0,
													"HIERARCHY", hierarchy, 0);

											if (tmpCsIdx > 0) {
												for (; (tmpCsIdx < accounts
														.recordCount())
														&& ((Object) accounts
																.getRecord(
																		tmpCsIdx)
																.getField(
																		"HIERARCHY"))
																.equals(
																		hierarchy); tmpCsIdx++) {
													// Each account found under the child key is weighed
													// by its own BAL_DIR. Only its own voucher sums are
													// added, not those of accounts below it.
													acId = accounts.getRecord(
															tmpCsIdx).getField(
															"AC_ID")
															.getNumber();

													balDir = accounts.getRecord(
															tmpCsIdx).getField(
															"BAL_DIR")
															.getString();

													int tmpCsIdx2 = tmpAc
															.locate(0,
																	"AC_ID",
																	acId, 0);

													if (tmpCsIdx2 >= 0) {
														BigDecimal debtVal = tmpAc
																.getRecord(
																		tmpCsIdx2)
																.getField(
																		"DB_VAL")
																.getNumber();
														BigDecimal creditVal = tmpAc
																.getRecord(
																		tmpCsIdx2)
																.getField(
																		"CR_VAL")
																.getNumber();

														if (balDir.equals("D")) {
															x = x
																	.add(
																			debtVal)
																	.subtract(
																			creditVal);
														} else {
															if (balDir
																	.equals("C")) {
																x = x
																		.subtract(
																				debtVal)
																		.add(
																				creditVal);
															} else {
																x = x
																		.subtract(
																				debtVal)
																		.add(
																				creditVal);
															}
														}
													}
												}
											}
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

							// The term total is stored and posted so that later {n} terms in the
							// same pass read it.
							rs.getRecord(j).getField((i == 0) ? "MTH_VAL" : "YEAR_VAL")
									.setNumber(acVal);

							rs.getRecord(j).post();
						}
					}
				}
			}

			return true;
		} catch (Exception ex) {
			// Sub-waiter failures arrive here as exceptions carrying their own text, which is
			// formatted into message before the method returns false.
			ExceptionFormat.format(ex, message); // 格式化异常信息
		}

		return false;
	}
}
