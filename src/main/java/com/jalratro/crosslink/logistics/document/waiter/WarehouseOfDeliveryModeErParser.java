package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.workbench.document.waiter.SysUnitEr;

/**
 * 仓库的寄货方式ER约束表达式的解析类
 * 
 *         可能用到的语义：
 *         (SELECT WAREH_ID AS UNIT_ID FROM WAREH_DMODE WHERE DELIV_MODE IN (
 *         '01'))
 */
public class WarehouseOfDeliveryModeErParser implements SysUnitEr {

	/**
	 * 解析函数
	 * 
	 * @param criteria
	 *            搜索条件
	 * @return 替换了表达式的SQL WHERE语句片段
	 */
	public String parse(Object criteria) throws Exception {
		// The criteria must be a String of ';'-separated mode codes; for example "01;02" becomes
		// IN ('01','02'). Any other type throws ClassCastException.
		String[] args = ((String) criteria).split(";");
		StringBuffer result = new StringBuffer();
		result.append("(SELECT WAREH_ID AS UNIT_ID FROM WAREH_DMODE WHERE DELIV_MODE IN (");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			// 转义单引号以免破坏SQL语句
			result.append("'" + args[i].replace("'", "''") + "'");
		}
		result.append("))");

		return result.toString();
	}
}
