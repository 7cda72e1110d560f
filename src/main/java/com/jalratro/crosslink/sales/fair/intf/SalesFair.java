/*
 * Declares the remote operations on a sales fair, in three groups. Row actions take a single row
 * and return a row and a message through holders. Participant close and reopen calls are keyed by
 * a code, a sequence number and a reason. The rest are paired list and flush calls over several
 * related row sets. Every method returns a boolean, declares RemoteException and carries a TxMode
 * of READ or COMMIT, and the interface also extends EntityWaiter.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Rows, fetch rules and base rows are all typed Object, so the compiler checks nothing about their
 * shape, and callers must pass what the implementation expects.
 */
public interface SalesFair extends EntityWaiter {

	/**
	 * check and uncheck share one signature: the row goes in as a plain argument, while outRow and
	 * message are holders the caller supplies to receive the results.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * generateIntent follows the same row-in, holder-out shape as check and is marked COMMIT.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generateIntent(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Unlike the row actions, there is no outRow holder, so only the boolean and the message come
	 * back. Because th_code and reason are both Strings, swapping them still compiles.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean closeParticipant(Object row, String th_code,
			BigDecimal seq_no, String reason, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Takes exactly the same parameters as closeParticipant, so the two argument orders must be
	 * kept in step.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean reopenParticipant(Object row, String th_code,
			BigDecimal seq_no, String reason, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * close and reuse repeat the row-in, outRow-out shape of check.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean close(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean reuse(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * Each list call here is marked READ, and its flush partner just below is marked COMMIT with
	 * the same four parameters. fetchRule and baseRow go in, and rowPacket and message come back
	 * through holders.
	 */
	@TxMode(TxMode.READ)
	public boolean listParticipantGroup(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Takes the same parameters as listParticipantGroup but runs under COMMIT; the following list
	 * and flush pairs repeat this pattern.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean flushParticipantGroup(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listParticipant(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushParticipant(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listDetailScope(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushDetailScope(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listDeliveryDate(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushDeliveryDate(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listWave(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushWave(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.READ)
	public boolean listSpecPercentage(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean flushSpecPercentage(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Inserts the th_code, seq_no and reason triple used by closeParticipant between fetchRule and
	 * baseRow.
	 */
	@TxMode(TxMode.READ)
	public boolean listParticipantSpecPercentage(Object fetchRule,
			String th_code, BigDecimal seq_no, String reason, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Must keep the same argument order as listParticipantSpecPercentage. The mix of String and
	 * BigDecimal parameters only partly guards against misordering at compile time.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean flushParticipantSpecPercentage(Object fetchRule,
			String th_code, BigDecimal seq_no, String reason, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

}
