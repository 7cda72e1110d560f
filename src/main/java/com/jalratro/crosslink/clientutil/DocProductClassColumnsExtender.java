/*
 * Adds product-class attribute columns to a document detail data set, driven by a '+'-separated
 * formula of column ids, and later fills or clears those columns, or the matching record fields,
 * from a product record. The formula usually comes from the DOC_PRODUCT_FIELDS system parameter,
 * parsed once into the shared table. extend rebuilds the column list, adding a description lookup
 * column for ids backed by a code table, and can chain a calculated-fields listener for standard
 * box columns. The fill methods parse the same formula again on their own, so all of them must
 * agree on its syntax.
 */
package com.jalratro.crosslink.clientutil;

import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DocProductClassColumnsExtender {
	/**
	 * Built from the DOC_PRODUCT_FIELDS parameter on the first getFormula call and reused after
	 * that; setting it back to null makes the next call build it again.
	 */
	public static PatternedCodeTable table = null;
	
	/**
	 * Maps a formula id to the code table that supplies its descriptions: an entry 'ID:NAME' maps
	 * ID to NAME and a plain entry maps the id to itself, so IS_SAMPLE maps to BOOLEAN and GENDER
	 * to GENDER.
	 */
	private static HashMap<String, String> codeTables;
	
	/**
	 * Scales of the STD_BOX and QTY column models, used by the box calculations; they stay 0 if
	 * reading either model throws, because the exception is ignored.
	 */
	private static int stdBoxScale = 0;
	private static int qtyScale = 0;
	
	static {
		codeTables = new HashMap<String, String>();
		
		for(String codeTable : new String[]{
				"PROD_CAT_ID" + ":" + "PROD_CAT_NAME",
				"GENDER",
				"SUITE_PROP",
				"MAIN_STYLE",
				"ASSIS_STYLE",
				"SUB_STYLE",
				"UOM",
				"SEASON",
				"MKT_GRD",
				"MKT_SORT",
				"MKT_TYPE",
				"SALES_CHNL",
				"PRC_LVL",
				"MFR_BRAND_ID",
				"PROD_STD",
				"PROD_GRD",
				"PROD_STYLE",
				"PROD_LINE",
				"STORY_LINE",
				"IS_SAMPLE" + ":" + "BOOLEAN",
				"SHARED" + ":" + "BOOLEAN",
				"UID_ADOPTED" + ":" + "BOOLEAN",
				"STK_GRD",
				"PCK_TYPE",
				"IS_PGB" + ":" + "BOOLEAN",
				"PROD_STATUS", 
		}) {
			String []fields = codeTable.split(":");
			
			codeTables.put(fields[0], fields.length > 1?fields[1]:fields[0]);
		}
		
		try {
			Column col = new Column();
			
			col.setModel("COL_MDL.STD_BOX");
			stdBoxScale = col.getScale();
			
			col.setModel("COL_MDL.QTY");
			qtyScale = col.getScale();
		} catch (Exception e) {}
	}
	
	/**
	 * Because the table is built only once, a later change to the parameter is not seen until the
	 * table is reset.
	 */
	public static String getFormula(String key) {
		if (table == null) {
			table = new PatternedCodeTable(SysParameterHelper.getValue("DOC_PRODUCT_FIELDS"));
		}
		
		return table.get(new String[]{key}, null);
	}
	
	/**
	 * @param formula Value of {@link #getFormula} or SysParameterHelper.getValue("DOC_PRODUCT_FIELDS")
	 * @param initColumns If not NULL, this method will modify it to include added columns
	 * @param afterColumnName Insert at the location after column [afterColumnName], default column [afterColumnName] is 'PROD_NAME'
	 */
	public static void extend(String formula, StorageDataSet detailSet, StringBuffer initColumns, String afterColumnName) {
		// A null or empty formula returns at once, leaving the columns and the open state as they
		// were.
		if (formula == null || formula.length() == 0) {
			return;
		}
		
		if (afterColumnName == null) {
			afterColumnName = "PROD_NAME";
		}
		
		// Find best position to insert new column
		int insertPos = -1;
		Column insertAfterColumn = detailSet.hasColumn(afterColumnName);
		
		if (insertAfterColumn != null) {
			insertPos = insertAfterColumn.getOrdinal() + 1;
		}
		
		// Without the anchor column, new columns are appended after the last existing one.
		if(insertPos < 0) {
			insertPos = detailSet.getColumnCount();
		}
		
		// Find best position to insert QTY related columns
		int qtyPos = -1;
		Column qtyColumn = detailSet.hasColumn("QTY");
		
		// qtyPos stays -1 without a QTY column, and box columns then go to the normal insert
		// position.
		if (qtyColumn != null) {
			qtyPos = qtyColumn.getOrdinal();
		}
		
		ArrayList<Column> columnList = new ArrayList<Column>();
		
		// Changes are made to this copy of the columns, and the data set receives the whole
		// rebuilt list in one setColumns call near the end.
		columnList.addAll(Arrays.asList(detailSet.getColumns()));
		
		boolean oldIsOpen = detailSet.isOpen();
		
		// The data set is closed while its columns change and reopened at the end only if it was
		// open before.
		detailSet.close();
		
		// Any preferred ordinal is reset to -1 so the order of columnList decides where each
		// column ends up.
		for(Column oldColumn : columnList) {
			oldColumn.setPreferredOrdinal(-1);
		}
		
		int initColumnsCaretPos = -1;
		
		// initColumns is a ';'-separated list of names; a trailing ';' is ensured so every name,
		// the last one included, can be found as 'NAME;'. The caret starts just after the anchor,
		// e.g. 'A;PROD_NAME;B' becomes 'A;PROD_NAME;B;' with caret 12, before B, or at the end
		// when the anchor is absent.
		if (initColumns != null) {
			if (initColumns.length() == 0 || initColumns.charAt(initColumns.length() - 1) != ';') {
				initColumns.append(';');
			}
			
			int pos = initColumns.indexOf(afterColumnName + ";");
			
			if (pos >= 0) {
				initColumnsCaretPos = pos + afterColumnName.length() + 1;
			} else {
				initColumnsCaretPos = initColumns.length();
			}
		}
		
		String []ids = formula.split("\\+");
		VariantHolder userId = new VariantHolder();
		ArrayList<String> calcColumnNameList = new ArrayList<String>();
		
		for(String id : ids) {
			id = id.trim();
			
			// Leading '$': calculated column; trailing '*': hidden; trailing '#': code shown too
			boolean calculated = false;
			
			if (id.startsWith("$")) {
				calculated = true;
				id = id.substring(1);
			}
			
			boolean preferred = true;
			boolean withCode = false;
			String caption = null;
			String perm = null;
			
			if (id.endsWith("*")) {
				id = id.substring(0, id.length() - 1);
				
				preferred = false;
			} else if (id.endsWith("#")) {
				id = id.substring(0, id.length() - 1);
				
				withCode = true;
			}
			
			// The marker suffix is removed first, then ':perm', then '{caption}', so a token reads
			// $ID{caption}:perm followed by '*' or '#'; e.g. '$X{Cap}:P1*' yields id X, caption
			// Cap, perm P1, calculated and hidden.
			int colon = id.indexOf(':');
			
			if (colon >= 0) {
				perm = id.substring(colon + 1);
				id = id.substring(0, colon);
			}
			
			int openBrace = id.indexOf("{");
			
			if (openBrace >= 0 && id.endsWith("}")) {
				caption = id.substring(openBrace + 1, id.length() - 1);
				
				// A caption wrapped in '$' is a key replaced by the data model caption, e.g.
				// '{$SEASON$}' shows the caption for SEASON.
				if (caption.startsWith("$") && caption.endsWith("$")) {
					caption = DataModel.getDefault().getCaption(caption.substring(1, caption.length() - 1));
				}
				
				id = id.substring(0, openBrace);
			}
			
			if (id.length() == 0) {
				continue;
			}
			
			// A token with a permission is used only when SysUserPaHelper.validate returns true
			// for it; otherwise it is skipped entirely.
			if (perm == null || SysUserPaHelper.validate(null, perm, Global.UNKNOWN_ID, userId)) {
				String codeTableName = null;
				Column newColumn = new Column();
				String prefix = null;
				
				// An optional PROD_CLS, PRODUCT or UNIT_PROD_CLS prefix chooses the model table
				// and is removed from id, so the column is named by the bare field and PROD_CLS is
				// the default.
				for (String pre : new String [] {
						"PROD_CLS", "PRODUCT", "UNIT_PROD_CLS"
					}) {
					if (id.startsWith(pre + ".")) {
						prefix = pre;
						id = id.substring(prefix.length() + 1);
						
						break;
					}
				}
				
				if (prefix == null) {
					prefix = "PROD_CLS";
				}
				
				if (calculated) {
					// Only standard box columns not yet present are calculated
					if (!(id.equals("STD_BOX") || id.equals("STD_BOX_DESC")) || detailSet.hasColumn(id) != null) {
						continue;
					}
					
					newColumn.setModel("COL_MDL." + id);
					newColumn.setCalcType(CalcType.CALC);
					// Names collected here are the ones the listener installed below computes.
					calcColumnNameList.add(id);
				} else if (id.startsWith("PROD_CAT_ID@")) {
					// 'PROD_CAT_ID@n' makes a category column cut to n characters, e.g.
					// PROD_CAT_ID@2 gives column PROD_CAT_ID_2 with precision 2 using the
					// PROD_CAT_ID code table; a non-numeric n throws NumberFormatException.
					int scale = Integer.parseInt(id.substring(id.indexOf("@") + 1));
					
					newColumn.setModel("PROD_CLS.PROD_CAT_ID");
					
					id = "PROD_CAT_ID_" + scale;
					
					newColumn.setColumnName(id);
					newColumn.setPrecision(scale);
					
					newColumn.setCaption(id);
					
					codeTableName = codeTables.get("PROD_CAT_ID");
				} else {
					newColumn.setModel(prefix + "." + id);
					
					codeTableName = codeTables.get(id);
				}
				
				newColumn.setEditable(false);
				
				if (!preferred) {
					newColumn.setVisible(0);
				}
				
				// When a column of this name exists, newColumn is not inserted and only the
				// existing column's visibility is adjusted.
				Column col = detailSet.hasColumn(id);
				
				if (col == null) {
					if ((id.equals("STD_BOX") || id.equals("STD_BOX_DESC")) && qtyPos >= 0) {
						// Box columns go just before QTY; without QTY they are placed like any
						// other column.
						columnList.add(qtyPos, newColumn);
						
						// Both positions index columnList, so inserting at one shifts the other
						// when it is at or after that spot; e.g. qtyPos 3, insertPos 6: the box
						// column goes to 3, QTY moves to 4 and insertPos becomes 7.
						if (qtyPos <= insertPos) {
							insertPos++;
						}
						
						qtyPos++;
					} else {
						columnList.add(insertPos, newColumn);
						
						// E.g. insertPos 5, qtyPos 8: the column goes to 5, QTY moves to 9 and the
						// next column goes to 6, keeping the formula order.
						if (insertPos <= qtyPos) {
							qtyPos++;
						}
						
						insertPos++;
					}
				} else {
					if (preferred) {
						col.setVisible(1);
					}
				}
				
				StorageDataSet codeTable = null;
				Column codeColumn = null;
				Column helpColumn = null;
				
				if (codeTableName != null) {
					// A null data set from the shared code table means no description column is
					// made.
					codeTable = CodeTable.defaultCodeTable.getDataSet(codeTableName);
				}
				
				if (codeTable != null) {
					// Unless '#' was given, the raw code column is hidden and only its description
					// is shown.
					if (!withCode) {
						newColumn.setVisible(0);
						
						if (col != null) {
							col.setVisible(0);
						}
					}
					
					codeColumn = new Column();
					
					// Category columns use the category name model with the same suffix as the
					// code column; others use a SYS_CODE_DESC model named id plus '_DESC'.
					if (id.startsWith("PROD_CAT_ID")) {
						codeColumn.setModel("PROD_CAT.PROD_CAT_NAME");
						
						String scale = id.substring("PROD_CAT_ID".length()); // empty or _nn
						
						if (scale.length() > 0) {
							codeColumn.setColumnName(codeColumn.getColumnName() + scale);
						}
					} else {
						codeColumn.setModel("SYS_CODE_DESC." + id + "_DESC");
					}
					
					// The pick list matches the row's id value against the code table's CODE and
					// shows DESCRIPTION.
					codeColumn.setPickList(new PickListDescriptor(
							codeTable,
							new String[]{"CODE"},
							new String[]{"DESCRIPTION"},
							new String[]{id},
							"DESCRIPTION",
							true));
					
					codeColumn.setEditable(false);
					
					if (!preferred) {
						codeColumn.setVisible(0);
					}
					
					// An existing description column is reused and made visible instead of a
					// second one being added.
					helpColumn = detailSet.hasColumn(codeColumn.getColumnName());
					
					if (helpColumn == null) {
						columnList.add(insertPos, codeColumn);
						
						if (insertPos <= qtyPos) {
							qtyPos++;
						}
						
						insertPos++;
					} else {
						helpColumn.setVisible(1);
					}
				}
				
				// Calculated ids are never listed. Names go in at the caret, which advances past
				// each, so they follow the anchor in formula order; e.g. caret 12 plus 'SEASON;'
				// moves it to 19. With a newly created description column both the code and
				// description names are added, otherwise only the id name when its column is new
				// or hidden; a name already listed is not added again.
				if (initColumns != null && initColumnsCaretPos >= 0 && !calculated) {
					if (codeColumn != null && (helpColumn == null || helpColumn.getVisible() == 0)) {
						if (initColumns.indexOf(newColumn.getColumnName() + ';') < 0) {
							initColumns.insert(initColumnsCaretPos, newColumn.getColumnName() + ';');
							initColumnsCaretPos += newColumn.getColumnName().length() + 1;
						}
						
						if (initColumns.indexOf(codeColumn.getColumnName() + ';') < 0) {
							initColumns.insert(initColumnsCaretPos, codeColumn.getColumnName() + ';');
							initColumnsCaretPos += codeColumn.getColumnName().length() + 1;
						}
					} else if ((col == null || col.getVisible() == 0) && initColumns.indexOf(newColumn.getColumnName() + ';') < 0) {
						initColumns.insert(initColumnsCaretPos, newColumn.getColumnName() + ';');
						initColumnsCaretPos += newColumn.getColumnName().length() + 1;
					}
				} else if (preferred){
					if (col != null) {
						col.setVisible(1);
					}
				}
				
				if (caption != null) {
					// The caption goes to the description column when there is one, otherwise to
					// the id column.
					if (codeColumn != null) {
						codeColumn.setCaption(caption);
					} else {
						newColumn.setCaption(caption);
					}
				}
			}
		}
		
		// The helper separators are trimmed, so 'A;PROD_NAME;SEASON;B;' becomes
		// 'A;PROD_NAME;SEASON;B'; a leading ';' comes from a buffer that started empty.
		if (initColumns != null) {
			if (initColumns.length() > 0 && initColumns.charAt(0) == ';') {
				initColumns.delete(0, 1);
			}
			
			if (initColumns.length() > 0 && initColumns.charAt(initColumns.length() - 1) == ';') {
				initColumns.delete(initColumns.length() - 1, initColumns.length());
			}
		}
		
		detailSet.setColumns(columnList.toArray(new Column[0]));
		
		// A box calculation needs both STD_PACK_QTY and QTY in the final column set, otherwise its
		// name is dropped from the list; walking backwards keeps the indexes not yet visited valid
		// while removing.
		for(int i = calcColumnNameList.size() - 1; i >= 0; i--) {
			String calcColumnName = calcColumnNameList.get(i);
			
			if ((calcColumnName.equals("STD_BOX") || calcColumnName.equals("STD_BOX_DESC"))
					&& (detailSet.hasColumn("STD_PACK_QTY") == null ||
							detailSet.hasColumn("QTY") == null)
				) {
				calcColumnNameList.remove(i);
			}
		}
		
		if (calcColumnNameList.size() > 0) {
			try {
				// Any existing listener is removed and then called first by the new one, so its
				// calculated fields keep working; each extend call that adds calculated columns
				// wraps the current listener once more.
				final CalcFieldsListener oldCalcFieldsListener = detailSet.getCalcFieldsListener();
				final ArrayList<String> calcColumnNames = calcColumnNameList;
	
				if (oldCalcFieldsListener != null) {
					detailSet.removeCalcFieldsListener(oldCalcFieldsListener);
				}
				
				detailSet.addCalcFieldsListener(new CalcFieldsListener() {
					// Caption patterns are read once when the listener is created: the full-box
					// one takes the box count, the bulk one the loose quantity and the general one
					// both.
					private String stdBoxDesc = DataModel.getDefault().getCaption("STD_BOX_DESC");
					private String stdBoxFullDesc = DataModel.getDefault().getCaption("STD_BOX_FULL_DESC");
					private String stdBoxBulkDesc = DataModel.getDefault().getCaption("STD_BOX_BULK_DESC");
					
					@Override
					public void calcFields(ReadRow row, DataRow calcRow, boolean modified) {
						if (oldCalcFieldsListener != null) {
							oldCalcFieldsListener.calcFields(row, calcRow, modified);
						}
						
						for(String calcColumnName : calcColumnNames) {
							if (calcColumnName.equals("STD_BOX")) {
								// A zero or null pack quantity gives null, not a division error.
								if (row.isNull("QTY") || row.isNull("STD_PACK_QTY") || row.getBigDecimal("STD_PACK_QTY").compareTo(BigDecimal.ZERO) == 0) {
									calcRow.setAssignedNull(calcColumnName);
									
									continue;
								}
								
								// Box count is QTY divided by the pack quantity, rounded half up
								// to the STD_BOX scale; e.g. QTY 25, pack 12, scale 2 gives 2.08.
								calcRow.setBigDecimal(calcColumnName, row.getBigDecimal("QTY").divide(row.getBigDecimal("STD_PACK_QTY"),
										stdBoxScale, BigDecimal.ROUND_HALF_UP));
							} else if (calcColumnName.equals("STD_BOX_DESC")) {
								if (row.isNull("QTY")) {
									calcRow.setAssignedNull(calcColumnName);
									
									continue;
								}
								
								// QTY splits into whole boxes q and a remainder r: QTY 25, pack 12
								// gives q 2, r 1 and the general pattern; QTY 24 gives r 0 and the
								// full-box pattern; without a pack quantity all of QTY is
								// remainder and the bulk pattern is used.
								BigDecimal q = BigDecimal.ZERO;
								BigDecimal r = BigDecimal.ZERO;
								
								if (row.isNull("STD_PACK_QTY") || row.getBigDecimal("STD_PACK_QTY").compareTo(BigDecimal.ZERO) == 0) {
									r = row.getBigDecimal("QTY");
								} else {
									q = row.getBigDecimal("QTY")
											.divide(row.getBigDecimal("STD_PACK_QTY"), 0, BigDecimal.ROUND_FLOOR)
											.setScale(0);
									r = row.getBigDecimal("QTY").subtract(row.getBigDecimal("STD_PACK_QTY").multiply(q))
											.setScale(qtyScale, BigDecimal.ROUND_FLOOR);
								}
								
								if (r.compareTo(BigDecimal.ZERO) == 0) {
									calcRow.setString(calcColumnName, MessageFormat.format(stdBoxFullDesc, q.toString()));
								} else if (q.compareTo(BigDecimal.ZERO) == 0) {
									calcRow.setString(calcColumnName, MessageFormat.format(stdBoxBulkDesc, r.doubleValue()));
								} else {
									calcRow.setString(calcColumnName, MessageFormat.format(stdBoxDesc, q.toString(), r.doubleValue()));
								}
							}
						}
					}
				});
			} catch (Exception e) {}
		}
		
		if (oldIsOpen) {
			detailSet.open();
		}
	}
	
	/** 
	 * @param formula Value of {@link #getFormula} or SysParameterHelper.getValue("DOC_PRODUCT_FIELDS")
	 */
	public static void clearExtendedColumnValues(String formula, StorageDataSet detailSet) {
		fillInExtendedColumnValues(formula, detailSet, null);
	}
	
	/**
	 * @param formula Value of {@link #getFormula} or SysParameterHelper.getValue("DOC_PRODUCT_FIELDS")
	 * @param productRecord if Null, all specified columns will be set Null
	 */
	public static void fillInExtendedColumnValues(String formula, StorageDataSet detailSet, Record productRecord) {
		// Tokens are reduced to the bare column name the same way extend reads them, but
		// permissions are not checked here.
		if (formula == null || formula.length() == 0) {
			return;
		}
		
		Variant v = new Variant();
		
		for (String columnName : formula.split("\\+")) {
			columnName = columnName.trim();
			
			if (columnName.startsWith("$")) {
				columnName = columnName.substring(1);
			}
			
			// The permission is cut off at the first ':', together with any suffix after it.
			int colon = columnName.indexOf(':');
			
			if (colon >= 0) { // permission
				columnName = columnName.substring(0, colon);
			}

			if (columnName.endsWith("*") ||columnName.endsWith("#")) {
				columnName = columnName.substring(0, columnName.length() - 1);
			}

			if (columnName.endsWith("}") && columnName.indexOf("{") >= 0) {
				columnName = columnName.substring(0, columnName.indexOf("{"));
			}
			
			if (columnName.length() == 0) {
				continue;
			}
			
			// Names are mapped to the columns extend created, e.g. PROD_CAT_ID@2 becomes
			// PROD_CAT_ID_2 and a UNIT_PROD_CLS. or PRODUCT. prefix is dropped.
			if (columnName.startsWith("PROD_CAT_ID@")) {
				columnName = columnName.replace('@', '_');
			} else if (columnName.startsWith("UNIT_PROD_CLS.")) {
				columnName = columnName.substring("UNIT_PROD_CLS.".length());
			} else if (columnName.startsWith("PRODUCT.")) {
				columnName = columnName.substring("PRODUCT.".length());
			}
			
			// Only columns present in the data set are written, on its current row; a null record
			// sets each one to assigned null.
			if (detailSet.hasColumn(columnName) != null) {
				if (productRecord == null) {
					detailSet.setAssignedNull(columnName);
				} else {
					if (productRecord.getField(columnName) != null) {
						// The field value is converted to the column's data type through one
						// Variant reused for every column.
						DataSetHelper.loadValueFromField(detailSet.getColumn(columnName).getDataType(), v, productRecord.getField(columnName));
						
						detailSet.setVariant(columnName, v);
					} else {
						// When the record has no derived field, the value is the first scale
						// characters of PROD_CAT_ID; a shorter code is used whole.
						if (columnName.startsWith("PROD_CAT_ID_")) {
							int scale = Integer.parseInt(columnName.substring("PROD_CAT_ID_".length()));
							
							if (productRecord.getField("PROD_CAT_ID") != null) {
								String catId = productRecord.getField("PROD_CAT_ID").getString();
								
								detailSet.setString(columnName, catId.substring(0, Math.min(scale, catId.length())));
							}
						}
					}
				}
			}
		}
	}
	
	/** 
	 * @param formula Value of {@link #getFormula} or SysParameterHelper.getValue("DOC_PRODUCT_FIELDS")
	 */
	public static void clearExtendedFieldValues(String formula, Record productRecord) {
		fillInExtendedFieldValues(formula, productRecord, null);
	}
	
	/**
	 * @param formula Value of {@link #getFormula} or SysParameterHelper.getValue("DOC_PRODUCT_FIELDS")
	 * @param targetRecord if Null, all specified fields will be cleared
	 */
	public static void fillInExtendedFieldValues(String formula, Record productRecord, Record targetRecord) {
		// Values flow from targetRecord into productRecord, and a null targetRecord clears the
		// listed fields of productRecord instead.
		if (formula == null || formula.length() == 0) {
			return;
		}
		
		for (String columnName : formula.split("\\+")) {
			columnName = columnName.trim();
			
			if (columnName.startsWith("$")) {
				columnName = columnName.substring(1);
			}
			
			int colon = columnName.indexOf(':');
			
			if (colon >= 0) { // permission
				columnName = columnName.substring(0, colon);
			}
			
			if (columnName.endsWith("*") || columnName.endsWith("#")) { // hide or code
				columnName = columnName.substring(0, columnName.length() - 1);
			}
			
			if (columnName.endsWith("}") && columnName.indexOf("{") >= 0) {
				columnName = columnName.substring(0, columnName.indexOf("{"));
			}
			
			if (columnName.length() == 0) {
				continue;
			}
			
			if (columnName.startsWith("PROD_CAT_ID@")) {
				// A trailing caption was stripped above, so openBrace is usually the name's length
				// and the scale is everything after '@'; e.g. PROD_CAT_ID@3 names field
				// PROD_CAT_ID_3.
				int openBrace = columnName.contains("{") && columnName.contains("}")?columnName.indexOf("{"):columnName.length();
				int scale = Integer.parseInt(columnName.substring(columnName.indexOf("@") + 1, openBrace));
				
				columnName = "PROD_CAT_ID_" + scale;
			} else if (columnName.startsWith("UNIT_PROD_CLS.")) {
				columnName = columnName.substring("UNIT_PROD_CLS.".length());
			} else if (columnName.startsWith("PRODUCT.")) {
				columnName = columnName.substring("PRODUCT.".length());
			}
			
			// Names the record lacks are skipped.
			if (productRecord.getField(columnName) != null) {
				if (targetRecord == null) {
					productRecord.getField(columnName).clear();
				} else {
					if (targetRecord.getField(columnName) != null) {
						productRecord.getField(columnName).copyFrom(targetRecord.getField(columnName));
					} else {
						// Without a matching source field, a cut category field gets the first
						// scale characters of the source PROD_CAT_ID, or the whole code when it is
						// shorter.
						if (columnName.startsWith("PROD_CAT_ID_")) {
							int scale = Integer.parseInt(columnName.substring("PROD_CAT_ID_".length()));
							
							if (targetRecord.getField("PROD_CAT_ID") != null) {
								String catId = targetRecord.getField("PROD_CAT_ID").getString();
								
								productRecord.getField(columnName).setString(catId.substring(0, Math.min(scale, catId.length())));
							}
						}
					}
				}
			}
		}
	}
}
