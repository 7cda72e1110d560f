/*
 * Holds an ordered list of child condition nodes under a join word. ConditionTree edits the
 * children list directly and keeps each child's parent pointing at this joint.
 */
package com.jalratro.econnect.condutil;

import java.util.ArrayList;
import java.util.List;

/** Joins its child conditions with "AND" or "OR". */
public class ConditionJointNode extends ConditionNode {
	private static final long serialVersionUID = 1L;

	public String joinType;
	ArrayList<ConditionNode> children = new ArrayList<ConditionNode>();

	public ConditionJointNode(String joinType) {
		this.joinType = joinType;
	}

	/** The children in order (read only). */
	public List<ConditionNode> getChildren() {
		return java.util.Collections.unmodifiableList(children);
	}

	public Object clone() {
		// Copies the whole subtree: each child is cloned in turn and re-parented to the copy, so
		// the copy shares no nodes with this joint. super.clone has already cleared the copy's own
		// parent.
		ConditionJointNode n = (ConditionJointNode) super.clone();
		n.children = new ArrayList<ConditionNode>();
		for (ConditionNode c : children) {
			ConditionNode x = (ConditionNode) c.clone();
			x.parent = n;
			n.children.add(x);
		}
		return n;
	}

	public String toString() {
		return joinType;
	}
}
