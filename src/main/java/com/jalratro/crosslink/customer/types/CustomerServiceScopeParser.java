/*
 * Turns a semicolon-separated scope string into two access flags and a list of sales numbers.
 * Entries are bare codes or key=value, and keyed entries whose key differs (ignoring case) from a
 * non-null filterKey are skipped. S@ entries supply plus-separated numbers, where "#" grants
 * private access and any other number grants channel access.
 */
package com.jalratro.crosslink.customer.types;

import java.util.ArrayList;
import java.util.List;

public class CustomerServiceScopeParser {
	/**
	 * @param scopeText
	 *            e.g. P;C;S@A
	 * @param filterKey
	 *            e.g. "key1"
	 * @return e.g. [true, true, ['A']]
	 */
	public static Object[] parse(String scopeText, String filterKey) {
		String[] scopes = scopeText.split(";");
		boolean isPrivateAccess = false;
		boolean isChannelAccess = false;
		String salesNoList = "";
		for (String scope : scopes) {
			if (scope.length() != 0) {
				String[] keyValue = scope.split("=");
				String scopeValue = "";
				// An entry of just "=" splits to an empty array, so scopeValue stays empty and
				// sets nothing.
				if (keyValue.length == 1)
					scopeValue = keyValue[0];
				else if (keyValue.length > 1) {
					if (filterKey != null && !filterKey.equalsIgnoreCase(keyValue[0]))
						continue;
					scopeValue = keyValue[1];
				}
				isPrivateAccess = isPrivateAccess || scopeValue.equalsIgnoreCase(CustomerServiceScope.PRIVATE)
						|| scopeValue.equals(CustomerServiceScope.ALL);
				isChannelAccess = isChannelAccess || scopeValue.equalsIgnoreCase(CustomerServiceScope.CHANNEL)
						|| scopeValue.equals(CustomerServiceScope.ALL);
				if (scopeValue.length() > 2 && scopeValue.substring(0, 2).equalsIgnoreCase(CustomerServiceScope.SCOPE
						+ "@")) {
					// Every S@ entry is appended with a trailing "+", so "S@1+2;S@3" builds
					// "1+2+3+", which later splits into 1, 2, 3.
					salesNoList += scopeValue.substring(2) + "+";
				}
			}
		}
		String[] salesNos = null;
		if (salesNoList.length() > 0)
			salesNos = salesNoList.split("\\+");
		List<String> channels = new ArrayList<String>();
		if (salesNos != null)
			for (String x : salesNos) {
				x = x.trim();
				if (x.equals("#")) {
					if (!isPrivateAccess)
						isPrivateAccess = true;
				} else if (!isChannelAccess)
					isChannelAccess = true;
				// "#" is kept in the list too, and trimmed duplicates are dropped.
				if (!channels.contains(x))
					channels.add(x);
			}
		// For "P;C;S@A" this yields {true, true, ["A"]}; the array is null unless channel access
		// holds.
		return new Object[] { isPrivateAccess, isChannelAccess,
				isChannelAccess && channels.size() != 0 ? channels.toArray(new String[0]) : null };
	}
}
