package com.jalratro.crosslink.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Date;

/**
 * This is the AccountBookArchive interface. AccountBookArchive objects
 * are used to archive account book. PostEntity objects in the archived date
 * will be migrated to Chronical System.
 */
public interface AccountBookArchive
	extends EntityListable {

  /**
   * Return the base date of this archive.
	 *
	 * @param currentDate input the current date.
	 * @param baseDate output the base date.
	 * @param message output the error message if any.
	 * @return true if successful, false otherwise.
   */
	@TxMode(TxMode.READ)
  public boolean getBaseDate(Date currentDate, VariantHolder<Date> baseDate, VariantHolder<String> message)
      throws RemoteException;

	/**
	 * Return the latest Archive date.
	 *
	 * @param archiveDate output the latest archive PostDate date.
	 * @param message output the error message if any.
	 * @return true if successful, false otherwise.
	 */
	@TxMode(TxMode.READ)
	public boolean getArchiveDate(VariantHolder<Date> archiveDate, VariantHolder<String> message)
    throws RemoteException;

  /**
   * Archive GL up to the specific <code>DefaultTime</code>. All post entities
   * before the time of <code>date</code> in the common table
   * will be migrated to the Chronical System.
   *
   * @param date input the archive date, must be an real date.
   * @param message output the error message if any.
   * @return true if successful, false otherwise.
   */
	@TxMode(TxMode.COMMIT)
  public boolean archive(Date date, VariantHolder<String> message)
      throws RemoteException;

  /**
	 * Remove the specific Archive. All Post Entities
	 * of the given date which is in archive table will be removed and restored to the
	 * common table. The GL BAL will be recalculated.
	 *
	 * @param date input the archive PostDate date, must be an real date.
	 * @param message output the error message if any.
	 * @return true if succeeded, false otherwise.
	 */
	@TxMode(TxMode.COMMIT)
  public boolean remove(Date date, VariantHolder<String> message)
      throws RemoteException;

}
