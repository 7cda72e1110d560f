package com.jalratro.crosslink.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

/**
 * This is the WarehouseSnapshot interface. WarehouseSnapshot objects
 * are used to manage warehouse status.
 */
public interface WarehouseSnapshot
	extends EntityListable {

  /**
   * Return the base time of this snapshot.
	 *
	 * @param currentTime input the current time.
	 * @param baseTime output the base time.
	 * @param message output the error message if any.
	 * @return true if successful, false otherwise.
   */
	@TxMode(TxMode.READ)
  public boolean getBaseTime(Date currentTime, VariantHolder<Date> baseTime, VariantHolder<String> message)
      throws RemoteException;

	/**
	 * Return the latest snapshot time.
	 *
	 * @param snapshotime output the latest snapshot time.
	 * @param message output the error message if any.
	 * @return true if successful, false otherwise.
	 */
	@TxMode(TxMode.READ)
	public boolean getSnapshotTime(VariantHolder<Date> snapshotime, VariantHolder<String> message)
    throws RemoteException;

  /**
   * Generate a snapshot of current warehouse status.
   *
   * @param time output the snapshot time.
   * @param message output the error message if any.
   * @return true if successful, false otherwise.
   */
	@TxMode(TxMode.COMMIT)
  public boolean generate(VariantHolder<Date> time, VariantHolder<String> message)
      throws RemoteException;

  /**
	 * Remove the specific snapshot.
	 *
	 * @param time input the snapshot time, must be an real date.
	 * @param message output error message if any.
	 * @return true if succeeded, false otherwise.
	 */
	@TxMode(TxMode.COMMIT)
  public boolean remove(Date time, VariantHolder<String> message)
      throws RemoteException;

}
