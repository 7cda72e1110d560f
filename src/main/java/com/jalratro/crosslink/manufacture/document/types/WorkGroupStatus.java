/*
 * Status codes a work group record can have, with ID_STRING naming the code set; WorkGroupWaiter
 * hides rows whose WG_STATUS equals DELETED.
 */
package com.jalratro.crosslink.manufacture.document.types;

public interface WorkGroupStatus {

	/**
	 * 标识字符串。<br>
	 * 该常量为<code>{@value}</code>。
	 */
	public static final String ID_STRING = "WG_STATUS";

	/**
	 * 启用。<br>
	 * 该常量为<code>{@value}</code>。
	 */
	public static final String ACTIVE = "A";

	/**
	 * 停用。<br>
	 * 该常量为<code>{@value}</code>。
	 */
	public static final String INACTIVE = "I";

	/**
	 * 删除。<br>
	 * 该常量为<code>{@value}</code>。
	 */
	public static final String DELETED = "D";

}
