/*
 * Declares two parallel pairs of COMMIT calls. listSli and listIbi take sf_id and a fetch rule and
 * return a row packet. generateSlc and generateIbc take a BigDecimal number, an extend string and
 * an option, and also return a row packet. Packets and messages come back through VariantHolder
 * parameters.
 */
package com.jalratro.crosslink.sales.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SalesFairContractGenerate {

	@TxMode(TxMode.COMMIT)
	public boolean listSli(String sf_id, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean generateSlc(BigDecimal sli_no, String extend,
			Object option, VariantHolder<Object> rowPacket,
			VariantHolder<String> message) throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean listIbi(String sf_id, Object fetchRule,
			VariantHolder<Object> rowPacket, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean generateIbc(BigDecimal ibi_no, String extend,
			Object option, VariantHolder<Object> rowPacket,
			VariantHolder<String> message) throws RemoteException;
}
