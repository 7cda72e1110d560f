/*
 * Base class of the condition tree nodes; it keeps the parent joint, which only ConditionTree and
 * ConditionJointNode assign.
 */
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/** A node of a {@link ConditionTree}: a joint of conditions or a single condition. */
public abstract class ConditionNode implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	ConditionJointNode parent;

	public ConditionJointNode getParent() {
		return parent;
	}

	/** A deep copy belonging to no tree. */
	public Object clone() {
		try {
			ConditionNode n = (ConditionNode) super.clone();
			// A copy always starts detached; a joint's clone re-parents its copied children
			// afterwards.
			n.parent = null;
			return n;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
