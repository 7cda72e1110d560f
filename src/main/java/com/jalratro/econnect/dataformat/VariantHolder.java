/*
 * Wraps one mutable value that can be reached both as the public field and through the getter and
 * setter; toString gives String.valueOf of it, so "null" when the holder is empty.
 */
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

/**
 * An in/out argument of a remote call: the callee reads and replaces {@link #value}, and the
 * transport hands the final value back to the caller's holder.
 */
public class VariantHolder<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public T value;

	public VariantHolder() {
	}

	public VariantHolder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
