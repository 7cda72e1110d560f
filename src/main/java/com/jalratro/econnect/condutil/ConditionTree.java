/*
 * Keeps a root ConditionNode and edits the tree by moving nodes between joints, always updating a
 * child's parent field and its joint's children list together. Nodes are added under joints,
 * pruned by shear, copied out by cloning, and walked depth first by getNodes. encode and decode
 * turn the root into Base64 text through Java serialization; decode only accepts classes from this
 * package and a few JDK packages. marshal and unmarshal wrap that text as UTF-8 bytes.
 */
package com.jalratro.econnect.condutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Search conditions as a tree of joints (AND / OR) and leaves (single conditions). Screens build
 * it, it travels to the server (as an object or encoded as text), and ProvideHelper turns it
 * into the WHERE clause of a query.
 */
public class ConditionTree implements Serializable {
	private static final long serialVersionUID = 1L;

	private ConditionNode root;

	public ConditionTree() {
	}

	public ConditionTree(ConditionNode root) {
		setRoot(root);
	}

	public ConditionNode getRoot() {
		return root;
	}

	public void setRoot(ConditionNode root) {
		// A node made root is first detached from its joint, so it cannot sit in two places at
		// once.
		if (root != null && root.parent != null) {
			root.parent.children.remove(root);
			root.parent = null;
		}
		this.root = root;
	}

	public void clear() {
		root = null;
	}

	public void addChildFirst(ConditionNode parent, ConditionNode child) {
		add(parent, child, true);
	}

	public void addChildLast(ConditionNode parent, ConditionNode child) {
		add(parent, child, false);
	}

	/** Adds a copy of a node of another tree (with its subtree). */
	public void addChildFirst(ConditionNode parent, ConditionTree tree, ConditionNode node) {
		// Cloning leaves the given node in its own tree; the detached copy is what gets added.
		add(parent, (ConditionNode) node.clone(), true);
	}

	public void addChildLast(ConditionNode parent, ConditionTree tree, ConditionNode node) {
		add(parent, (ConditionNode) node.clone(), false);
	}

	private void add(ConditionNode parent, ConditionNode child, boolean first) {
		// In an empty tree the first node becomes the root, whatever parent is passed. A null
		// parent in a tree that has a root falls through to the exception below.
		if (parent == null && root == null) {
			setRoot(child);
			return;
		}
		if (!(parent instanceof ConditionJointNode)) {
			throw new IllegalArgumentException("Conditions can only be added to a joint node");
		}
		ConditionJointNode joint = (ConditionJointNode) parent;
		// A child that is already under a joint is moved, not shared: it leaves its old joint's
		// list before joining this one.
		if (child.parent != null) {
			child.parent.children.remove(child);
		}
		child.parent = joint;
		// Position 0 when first is true, otherwise the end; for example, children [a, b] with
		// first give [c, a, b].
		joint.children.add(first ? 0 : joint.children.size(), child);
	}

	/** Takes a node (with its subtree) out of the tree. */
	public void remove(ConditionNode node) {
		// Removing the root empties the tree; a parentless node that is not the root is left as it
		// is.
		if (node == root) {
			root = null;
		} else if (node.parent != null) {
			node.parent.children.remove(node);
			node.parent = null;
		}
	}

	/** True when the tree holds no single condition. */
	public boolean isEmpty() {
		// Any leaf anywhere makes the tree non-empty; a tree made only of joints counts as empty.
		for (Object n : getNodes()) {
			if (n instanceof ConditionLeafNode) {
				return false;
			}
		}
		return true;
	}

	/** Prunes the tree: joints without conditions go, a joint with one child gives way to it; an
	 *  empty tree is left without root. */
	public void shear() {
		// The recursive shear returns either a detached node or null, so a tree with no leaves
		// ends up with no root.
		setRoot(shear(root));
	}

	private static ConditionNode shear(ConditionNode node) {
		if (!(node instanceof ConditionJointNode)) {
			return node;
		}
		ConditionJointNode joint = (ConditionJointNode) node;
		// Loops over a copy because the list changes inside the loop; each child's position is
		// looked up again because earlier removals shift the indexes.
		for (ConditionNode c : new ArrayList<ConditionNode>(joint.children)) {
			ConditionNode s = shear(c);
			int at = joint.children.indexOf(c);
			if (s == null) {
				joint.children.remove(at);
			} else if (s != c) {
				joint.children.set(at, s);
				s.parent = joint;
			}
		}
		if (joint.children.isEmpty()) {
			return null;
		}
		// A joint with one child returns that child detached, and the caller puts it in the
		// joint's place. For example, AND(OR(x)) shears to x: OR gives way to x, then AND, now
		// with only x, gives way too.
		if (joint.children.size() == 1) {
			ConditionNode only = joint.children.get(0);
			only.parent = null;
			return only;
		}
		return joint;
	}

	/** A new tree holding a copy of the node's subtree. */
	public ConditionTree derive(ConditionNode node) {
		return new ConditionTree(node == null ? null : (ConditionNode) node.clone());
	}

	/** Every node, parents before their children. */
	public ArrayList<ConditionNode> getNodes() {
		ArrayList<ConditionNode> nodes = new ArrayList<ConditionNode>();
		collect(root, nodes);
		return nodes;
	}

	private static void collect(ConditionNode n, ArrayList<ConditionNode> nodes) {
		if (n != null) {
			nodes.add(n);
			if (n instanceof ConditionJointNode) {
				// Children are visited in list order, depth first.
				for (ConditionNode c : ((ConditionJointNode) n).children) {
					collect(c, nodes);
				}
			}
		}
	}

	/** The tree as text (Base64), read back by {@link #decode(String)}. */
	public String encode() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Only the root is written; its subtree follows through the children and parent
			// references. Closing the stream before toByteArray flushes buffered data into the
			// byte array.
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(root);
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces the tree with the one encoded in text (an empty text gives an empty tree). */
	public void decode(String text) {
		if (text == null || text.trim().length() == 0) {
			root = null;
			return;
		}
		// Text that is not valid Base64 makes the decoder throw IllegalArgumentException before
		// any object is read.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim()))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Each class named in the stream is checked before it is loaded, so anything
				// outside the allowed packages stops the read with InvalidClassException.
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Class not allowed in a condition tree");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes not allowed in a condition tree");
			}
		}) {
			// An object that is not a ConditionNode fails the cast and is reported as not an
			// encoded tree. An encoded empty tree reads back as null and leaves the root null.
			setRoot((ConditionNode) in.readObject());
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new IllegalArgumentException("Not an encoded condition tree", e);
		}
	}

	/** Classes that may appear in an encoded condition tree: this package and plain value types. */
	private static boolean isAllowedClass(String name) {
		String n = name;
		// An array name carries one '[' per dimension. "[[Ljava.math.BigDecimal;" strips to
		// java.math.BigDecimal, while "[I" leaves a single letter, which means a primitive array
		// and is allowed.
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		int dot = n.lastIndexOf('.');
		// A name without a dot has an empty package and is refused.
		String pkg = dot < 0 ? "" : n.substring(0, dot);
		// The own package is taken from this class's name, and the next line also admits its
		// subpackages.
		String own = ConditionTree.class.getName().substring(0, ConditionTree.class.getName().lastIndexOf('.'));
		return pkg.equals(own) || pkg.startsWith(own + ".") || pkg.equals("java.lang") || pkg.equals("java.util")
				|| pkg.equals("java.math") || pkg.equals("java.sql") || pkg.equals("java.time");
	}

	/** {@link #encode()} as bytes. */
	public byte[] marshal() {
		return encode().getBytes(StandardCharsets.UTF_8);
	}

	public void unmarshal(byte[] bytes) {
		decode(new String(bytes, StandardCharsets.UTF_8));
	}
}
