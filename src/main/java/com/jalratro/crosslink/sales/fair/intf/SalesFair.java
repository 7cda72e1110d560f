package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Remote operations on a sales fair. Every method returns a boolean and reports its text through
 * the message holder.
 */
public interface SalesFair extends EntityWaiter {

	/**
	 * State-changing actions such as check, uncheck, close and reuse take the row and return the
	 * resulting row through outRow.
	 */
	@TxMode(1)
	public boolean check(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean uncheck(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean generateIntent(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * A participant is addressed by the fair row together with th_code and seq_no. Reason is
	 * passed along with the close.
	 */
	@TxMode(1)
	public boolean closeParticipant(Object row, String th_code,
			BigDecimal seq_no, String reason, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Takes the same participant key as closeParticipant, so both calls must address a participant
	 * the same way.
	 */
	@TxMode(1)
	public boolean reopenParticipant(Object row, String th_code,
			BigDecimal seq_no, String reason, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean close(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean reuse(Object row, VariantHolder<Object> outRow,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The list and flush methods come in pairs. List methods are marked TxMode(0), and the
	 * matching flush methods are marked TxMode(1).
	 */
	@TxMode(0)
	public boolean listParticipantGroup(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushParticipantGroup(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listParticipant(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushParticipant(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushDetail(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listDetailScope(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushDetailScope(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listDeliveryDate(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushDeliveryDate(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listWave(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushWave(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean listSpecPercentage(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushSpecPercentage(Object fetchRule, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Unlike the other list methods, this one also takes the participant key and reason along with
	 * baseRow.
	 */
	@TxMode(0)
	public boolean listParticipantSpecPercentage(Object fetchRule,
			String th_code, BigDecimal seq_no, String reason, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flushParticipantSpecPercentage(Object fetchRule,
			String th_code, BigDecimal seq_no, String reason, Object baseRow,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

}
