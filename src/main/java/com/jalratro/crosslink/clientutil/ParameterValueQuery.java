/*
 * Adds a query named CLN_AREA_NUM_TO_CLN_AREA_ID to the inherited defaultQueries map. It turns a
 * collection area number in a row into that area's ID. The binding names three columns: owner ID
 * (or "*"), unit code and area number. The query first finds the owner's unit through
 * SysUnitHelper, then finds the area through a remote CollectionArea stub. A bad binding or a
 * missing column yields Global.UNKNOWN_ID, while a failed lookup yields null.
 */
package com.jalratro.crosslink.clientutil;

import com.borland.dx.dataset.ReadRow;
import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ParameterValueQueryable;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

public class ParameterValueQuery extends
		com.jalratro.workbench.clientutil.ParameterValueQuery {

	static {
		defaultQueries.put("CLN_AREA_NUM_TO_CLN_AREA_ID",
				new ParameterValueQueryable() {
					public Object query(ReadRow row, String binding) {
						// Only a missing binding is rejected here. Each part is checked as a
						// column name separately further down.
						if (binding == null) {
							return Global.UNKNOWN_ID;
						}

						// For example, "OWNER_ID,UNIT_CODE,AREA_NUM" gives three keys. Any parts
						// after the third are ignored.
						String[] keys = binding.split(",");

						if (keys.length < 3) {
							return Global.UNKNOWN_ID;
						}

						BigDecimal ownerId;
						String unitCode;

						// "*" takes the owner from the consumer's OWNER_ID environment value
						// instead of from a row column.
						if (keys[0].equals("*")) {
							ownerId = (BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID");
						} else {
							if (row.hasColumn(keys[0]) == null) {
								return Global.UNKNOWN_ID;
							}

							ownerId = row.getBigDecimal(keys[0]);
						}

						// The area-number column is checked here too, so a missing column returns
						// UNKNOWN_ID before any lookup runs.
						if (row.hasColumn(keys[1]) == null
								|| row.hasColumn(keys[2]) == null) {
							return Global.UNKNOWN_ID;
						}

						unitCode = row.getString(keys[1]);

						VariantHolder syscode = new VariantHolder();
						// The holder starts as an empty record set for the helper to fill. The
						// unit ID is read from its first record.
						syscode.value = new TransientRecordSet();
						VariantHolder msgText = new VariantHolder();

						if (SysUnitHelper.get(ownerId, unitCode, null, false,
								null, syscode, msgText)) {
							BigDecimal ownerUnitId = ((RecordSet) syscode.value)
									.getRecord(0).getField("UNIT_ID")
									.getNumber();
							String collectionAreaNum = row.getString(keys[2]);

							// Reset so that the area lookup fills a fresh record set rather than
							// reusing the unit result.
							syscode.value = new TransientRecordSet();

							CollectionArea collectionArea = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(CollectionArea.class);

							try {
								// A false result or a RemoteException both give null, which is
								// distinct from UNKNOWN_ID for a bad binding.
								if (!collectionArea.get(ownerUnitId,
										collectionAreaNum, syscode, msgText)) {
									return null;
								}

								return ((RecordSet) syscode.value).getRecord(0)
										.getField("CLN_AREA_ID").getNumber();
							} catch (RemoteException e) {
								return null;
							}
						} else {
							return null;
						}

					}

				});

	}

}
