/*
 * Resolves a product class code to its record, using static in-memory caches in front of a remote
 * ProductClass service. getEr is the core path. It picks a cache (a global one, or one per
 * source-code scope) and looks the code up. On a miss it calls the service; if that fails and
 * defaults are allowed, it falls back to a configured field search that may ask the user to
 * choose. The resolved record is cached under its real code and copied into the caller's record
 * set. clear resets all static state, and select, selectEr and show hand off to dialogs.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * 产品类别静态方法类
 * 
 */
public class ProductClassHelper {

	private static HashMap<String, Record> recordCache = null;

	/**
	 * Per-scope caches keyed by sourceCode, a newline, then the right-source text; all are dropped
	 * at once when more than 10 scopes exist.
	 */
	private static HashMap<String, HashMap<String, Record>> scopedRecordCaches = null;

	/**
	 * Format taken from the first record fetched; later records are rebuilt into it, so cached
	 * records share this one format object.
	 */
	private static RecordFormat recordFormat = null;

	/**
	 * Lazily read system parameter of the form field[:min[-max]] that drives the fallback search.
	 */
	private static String selectableInputField;

	static {
		// Registers clear by method name with BufferPool, so the pool can reset all four static
		// fields.
		BufferPool.register(ProductClassHelper.class, "clear");
	}

	public synchronized static void clear() {
		recordCache = null;
		scopedRecordCaches = null;
		recordFormat = null;
		selectableInputField = null;

	}

	public static boolean get(Object code, boolean defaultAllowed,
			Component ownerComponent, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		return getEr(null, null, code, defaultAllowed, ownerComponent,
				recordSetHolder, errorHolder);
	}

	/**
	 * Returns true once the code resolves to a record. On any exception it stores the message in
	 * errorHolder, which must not be null, and returns false. When recordSetHolder is given, its
	 * value must be a RecordSet array. Slot 0, if non-null, receives a clone of the record. Slot
	 * 1, if present and non-null, receives detail data.
	 */
	public static boolean getEr(String sourceCode, Object rightSource,
			Object code, boolean defaultAllowed, Component ownerComponent,
			VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder) {
		try {
			String codeString = (String) code;
			boolean firstNeeded = recordSetHolder != null
					&& ((RecordSet[]) recordSetHolder.value)[0] != null;

			boolean secondNeeded = recordSetHolder != null
					&& ((RecordSet[]) recordSetHolder.value).length > 1
					&& ((RecordSet[]) recordSetHolder.value)[1] != null;

			HashMap<String, Record> localRecordCache = null;

			if (sourceCode == null) {
				if (recordCache == null) {
					recordCache = new HashMap<String, Record>();
				}

				localRecordCache = recordCache;
			} else {
				// Scope key example: sourceCode "A" with rightSource "B" gives "A\nB". A map
				// appends each key and value on its own line, in the map's iteration order.
				String sn = sourceCode + '\n';

				if (rightSource != null) {
					if (rightSource instanceof String) {
						sn += rightSource;
					} else if (rightSource instanceof HashMap) {
						for (Map.Entry<Object, Object> e : ((HashMap<Object, Object>) rightSource)
								.entrySet()) {
							sn += e.getKey() + "\n" + e.getValue() + "\n";
						}
					} else {
						sn = null; // Cannot cache it
					}
				}

				if (sn != null) {
					if (scopedRecordCaches == null) {
						scopedRecordCaches = new HashMap<String, HashMap<String, Record>>();
					} else if (scopedRecordCaches.size() > 10) {
						scopedRecordCaches.clear();
					}

					localRecordCache = scopedRecordCaches.get(sn);
					if (localRecordCache == null) {
						localRecordCache = new HashMap<String, Record>();
						scopedRecordCaches.put(sn, localRecordCache);
					}
				}
			}

			Record record = null;
			// The cache is skipped whenever slot 1 data is wanted, because only the record itself
			// is cached, never the detail set.
			if (localRecordCache != null && !secondNeeded) {
				record = localRecordCache.get(codeString);
			}

			if (record == null) {
				ProductClass intf = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ProductClass.class);
				VariantHolder rsh = new VariantHolder();
				rsh.value = new RecordSet[] {
						new TransientRecordSet(),
						secondNeeded ? new TransientRecordSet() : null };
				if (intf.getEr(sourceCode, rightSource, code, rsh, errorHolder)) {
					record = ((RecordSet[]) rsh.value)[0].getRecord(0);
					if (secondNeeded) {
						((RecordSet[]) recordSetHolder.value)[1] = ((RecordSet[]) rsh.value)[1];
					}
				} else {
					// The fallback search runs only when the exact lookup failed and defaults are
					// allowed.
					if (defaultAllowed) {
						if (selectableInputField == null) {
							selectableInputField = SysParameterHelper
									.getValue("PRODUCT_CLASS_SELECTABLE_INPUT_FIELD");
						}
						if (selectableInputField.length() > 0) {
							String[] fields = selectableInputField.split(":");
							String field = fields[0];

							int minlen = 0;
							int maxlen = Integer.MAX_VALUE;

							// Length example: "CODE:4-8" accepts codes of 4 to 8 characters,
							// "CODE:6" exactly 6, and plain "CODE" any length.
							if (fields.length > 1) {
								String[] lens = fields[1].split("-");
								Integer.parseInt(lens[0]);
								if (lens.length == 1) {
									minlen = maxlen = Integer
											.parseInt(lens[0]);
								} else {
									minlen = Integer.parseInt(lens[0]);
									maxlen = Integer.parseInt(lens[1]);
								}
							}

							if (codeString.length() < minlen
									|| codeString.length() > maxlen) {
								// Code length outside the configured range: no lookup
							} else {
								ConditionLeafNode node = new ConditionLeafNode(
										field, 22, "LL");
								node.setString(codeString);
								ConditionTree tree = new ConditionTree(node);
								HashMap<String, Object> varConditions = new HashMap<String, Object>();
								varConditions.put("filter", tree);
								rsh.value = new TransientRecordSet();
								if (intf.listEr(sourceCode, rightSource,
										varConditions, rsh, errorHolder)) {
									RecordSet rs = (RecordSet) rsh.value;
									if (rs.recordCount() > 0) {
										// The focus owner is captured before any selection dialog
										// opens, so focus can be handed back afterwards.
										Component comp = KeyboardFocusManager
												.getCurrentKeyboardFocusManager()
												.getFocusOwner();
										// A single match is taken directly. Several matches go to
										// a dialog, and choosing nothing leaves record null, so
										// the lookup fails below.
										if (rs.recordCount() == 1) {
											record = rs.getRecord(0);
										} else {
											int[] si = ProductClassSimpleSelectDialog
													.select(ownerComponent,
															rs, false);
											if (si != null && si.length > 0) {
												record = rs.getRecord(si[0]);
											}
										}
										if (record != null) {
											// The typed text is replaced by the real code, so the
											// cache stores the record under its true key.
											codeString = record.getField(
													"PROD_CLS_CODE").getString();
										}

										if (comp != null) {
											// Focus held by a cell editor goes to the enclosing
											// JTable instead, found by walking up the parents.
											if (comp instanceof TableCellEditor) {
												do {
													comp = comp.getParent();
												} while (comp != null
														&& !(comp instanceof JTable));
											}

											if (comp != null) {
												comp.requestFocusInWindow();
											}
										}
									}
								} else {
									throw new Exception(errorHolder.value);
								}
							}
						}
					}

					// Reaching here without a record means every lookup failed, and the service's
					// error message becomes the result.
					if (record == null) {
						throw new Exception(errorHolder.value);
					}
					// The fallback search returns only the record, so detail data for slot 1 is
					// fetched separately by the record's PROD_CLS_ID.
					if (secondNeeded) {
						RecordSet[] varrs = new RecordSet[2];
						varrs[1] = new TransientRecordSet();
						rsh.value = varrs;
						if (intf.get(record.getField("PROD_CLS_ID")
								.getNumber(), rsh, errorHolder)) {
							((RecordSet[]) recordSetHolder.value)[1] = ((RecordSet[]) rsh.value)[1];
						}
					}
				}

				if (recordFormat == null) {
					recordFormat = record.getFormat();
				} else {
					Record rec = new Record(recordFormat);
					rec.setBytes(record.getBytes());
					record = rec;
				}

				if (localRecordCache != null) {
					// Past 2000 entries the whole map is emptied rather than evicting single
					// entries.
					if (localRecordCache.size() > 2000) {
						localRecordCache.clear();
					}

					localRecordCache.put(codeString, record);
				}
			}

			// Cache hits and fresh lookups both end here, and the caller gets a clone rather than
			// the cached instance.
			if (firstNeeded) {
				RecordSet recordSet = ((RecordSet[]) recordSetHolder.value)[0];
				recordSet.clear(recordFormat);
				recordSet.append((Record) record.clone());
			}

			return true;
		} catch (Exception e) {
			errorHolder.value = e.getMessage();

			return false;
		}
	}

	public static void show(Component root, ConditionTree varCondition) {
		ProductFrame dialog = new ProductFrame();
		dialog.show(root, varCondition);
	}

	public static RecordSet select(Component root, ConditionTree tree,
			boolean leafOnly, boolean multipleAllowed) {
		return ProductClassSelectDialog
				.select(root, tree, leafOnly, multipleAllowed);
	}

	/**
	 * Same dialog as select, scoped by source code and right source.
	 */
	public static RecordSet selectEr(Component root, String sourceCode,
			Object rightSource, ConditionTree tree, boolean leafOnly,
			boolean multipleAllowed) {
		return ProductClassSelectDialog.selectEr(root, sourceCode, rightSource,
				tree, leafOnly, multipleAllowed);
	}

}
