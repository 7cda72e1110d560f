/*
 * Resolves a document type code to the class names of its remote interface and its home interface.
 * It uses a lookup built once from DocType.map rows, where column 0 is the key and columns 1 and 2
 * are the package segment and the class name.
 */
package com.jalratro.crosslink.types;

import java.util.HashMap;

/**
 * 单据定义类
 *
 */
public class DocIntf {
	
	private static final HashMap<String, String[]> docTypes;
	static {
		docTypes = new HashMap<String, String[]>();
		for (int i = 0; i < DocType.map.length; i++)
			docTypes.put(DocType.map[i][0], new String[] {DocType.map[i][1], DocType.map[i][2]});
	}
	
	/**
	 * Builds a class name such as com.jalratro.crosslink.<pkg>.intf.<Name>; an unknown doc type
	 * throws RuntimeException.
	 */
	private static final String buildClassName(String docType, boolean isIntf) {
		String[] ss = docTypes.get(docType);
		if (ss == null)
			throw new RuntimeException(new StringBuilder("Unknown doc type: ")
					.append(docType).append(".").toString());
		// For example, the row {T, sales, Order} gives remote
		// com.jalratro.crosslink.sales.intf.Order and home
		// com.jalratro.crosslink.sales.homeintf.OrderHome.
		return new StringBuilder("com.jalratro.crosslink.")
					.append(ss[0])
					.append(isIntf ? ".intf." : ".homeintf.")
					.append(ss[1])
					.append(isIntf ? "" : "Home")
					.toString();
	}
	
	public static String getRemote(String docType) {
		return buildClassName(docType, true);
	}
	
	public static String getHome(String docType) {
		return buildClassName(docType, false);
	}
}
