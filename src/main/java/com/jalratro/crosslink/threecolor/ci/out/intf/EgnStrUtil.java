package com.jalratro.crosslink.threecolor.ci.out.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Both methods return a two-dimensional array of numbers; parsing and registering differ only in
 * their transaction mode.
 */
public interface EgnStrUtil {

	/**
	 * Parses the given EGN string.
	 * 
	 * @param egnStr
	 *            EGN string
	 * 
	 * @return parsed values
	 */
	@TxMode(TxMode.READ)
	BigDecimal[][] parse(String egnStr) throws RemoteException;

	/**
	 * Registers the given EGN string.
	 * 
	 * @param egnStr
	 *            EGN string
	 * 
	 * @return registered values
	 */
	@TxMode(TxMode.THROW)
	BigDecimal[][] register(String egnStr) throws RemoteException;

}
