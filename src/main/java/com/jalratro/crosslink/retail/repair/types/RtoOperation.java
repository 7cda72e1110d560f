/*
 * Transfer-out operation codes RT, TO and PS, each equal to the RpoOperation code of the same
 * name.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修转出单操作</p>
 */
public interface RtoOperation {
	public static final String ID_STRING = "RTO_OP";

	public static final String RETURN = "RT";	// 返回
	public static final String TRANSFER_OUT = "TO";	// 外送
	public static final String POST = "PS";	// 累计
}
