/*
 * Adds nothing to RecordSet but its type and constructors; the no-argument form starts with an
 * empty format named "@".
 */
package com.jalratro.econnect.dataformat;

/**
 * A record set made to carry rows through a call, typically the empty set a caller puts into a
 * holder for the callee to fill. It behaves as a {@link RecordSet}.
 */
public class TransientRecordSet extends RecordSet {
	private static final long serialVersionUID = 1L;

	public TransientRecordSet() {
	}

	public TransientRecordSet(RecordFormat format) {
		super(format);
	}
}
