package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Goods receipt note editor. Three master columns are guarded here: SRC_DOC_TYPE must match
 * RCV_MODE, SRC_DOC_NUM is picked through a filtered lookup, and ST_UNIT_CODE fills the ST_UNIT
 * and ST_WAREH columns.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {
	private JdbComboBox srcDocTypeCombo;
	private JPanel optionsPanel;
	private JdbTextField srcDocRefField;
	private JdbButton selectButton;
	private JCheckBox filterStWarehNumField;
	private StorageDataSet docTypeDataSet;
	/**
	 * Set by the ST_UNIT_CODE lookup dialog so that the validate step that follows can reuse the
	 * row without another lookup. It is cleared after each use, so a later typed code is always
	 * looked up again.
	 */
	private Record selectedUnitRecord = null;

	private class MasterDataSetSrcDocTypeColumnChangeListener
			extends ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			showRowStatus();
		}

		/**
		 * Runs before SRC_DOC_TYPE is stored. It may undo the change, reject it, or accept it, and
		 * an accepted value always clears SRC_DOC_NUM, because a number only belongs to the type
		 * it was picked for.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// An empty type skips every check and only clears SRC_DOC_NUM.
			if (value.toString().length() > 0) {
				if (!confirmClearDetails(DataModel
						.getDefault()
						.getCaption(
								"STB.SRC_DOC_TYPE"))) {
					// When the user declines to clear the details, the old value is written back
					// into the incoming value, so the column keeps its type. The early return also
					// leaves SRC_DOC_NUM alone.
					value.setString(dataSet
							.getString("SRC_DOC_TYPE"));
					return;
				}

				// RCV_MODE must be set first, since it decides which source types are allowed.
				if (dataSet
						.isNull("RCV_MODE")) {
					throw new Exception(
							MessageFormat
									.format(DataModel
											.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
											DataModel
													.getDefault()
													.getCaption(
															"GRN.RCV_MODE")));
				}

				String rcvMode = dataSet
						.getString("RCV_MODE");

				String srcDocType = value.toString();

				boolean valid = false;

				// Each receiving mode allows a fixed set of source types. For example, PURC or
				// CDPU allows PUO or PUC, and ITOD allows IBC or IBO. A mode that is not listed
				// leaves valid false, so it rejects every non-empty type.
				if (rcvMode.equals("ATGB")) {
					valid = srcDocType.equals("ALO");
				} else if (rcvMode.equals("ATRT")) {
					valid = srcDocType.equals("ARN");
				} else if (rcvMode.equals("MANF")) {
					valid = srcDocType.equals("MFO");
				} else if (rcvMode.equals("MTAV")) {
					valid = srcDocType.equals("MAV");
				} else if (rcvMode.equals("MTRT")) {
					valid = srcDocType.equals("MRN");
				} else if (rcvMode.equals("PRES")) {
					valid = srcDocType.equals("CPE");
				} else if (rcvMode.equals("SLRT") || rcvMode.equals("CMSR")) {
					valid = srcDocType.equals("SRC");
				} else if (rcvMode.equals("PURC") || rcvMode.equals("CDPU")) {
					valid = srcDocType.equals("PUO")
							|| srcDocType.equals("PUC");
				} else if (rcvMode.equals("ITOD")) {
					valid = srcDocType.equals("IBC")
							|| srcDocType.equals("IBO");
				} else if (rcvMode.equals("ITRT")) {
					valid = srcDocType.equals("IRC");
				} else if (rcvMode.equals("TRAN")) {
					valid = srcDocType.equals("TFN");
				} else if (rcvMode.equals("OTHR") || rcvMode.equals("DISR")
						|| rcvMode.equals("DIPU")) {
					valid = srcDocType.equals("SRO");
				}

				if (!valid) {
					// This finds the description of the rejected code for the error message. If
					// the code is not in docTypeDataSet, the message gets an empty description.
					DataRow locateRow = new DataRow(
							docTypeDataSet,
							new String[] { "CODE" });

					locateRow.setString("CODE",
							srcDocType);

					String description = "";

					if (docTypeDataSet.locate(
							locateRow, 32)) {
						description = docTypeDataSet.getString("DESCRIPTION");
					}

					throw new Exception(
							MessageFormat
									.format(DataModel
											.getDefault()
											.getSentence(
													"MSG_OBJECT_IS_NOT_VALID"),
											DataModel
													.getDefault()
													.getCaption(
															"STB.SRC_DOC_TYPE"),
											description));
				}
			}

			// This is reached both for an accepted type and for an empty one.
			dataSet.setAssignedNull("SRC_DOC_NUM");
		}
	}

	private class MasterDataSetSrcDocNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the source document picker for SRC_DOC_NUM. It returns the picked number, or null
		 * to keep the current value. Declining to clear the details, having no source type, or
		 * cancelling the picker all return null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			if (!confirmClearDetails(DataModel
					.getDefault()
					.getCaption(
							"STB.SRC_DOC_NUM"))) {
				return null;
			}

			String srcDocType = dataSet
					.getString("SRC_DOC_TYPE");

			String rcvMode = masterDataSet.getString("RCV_MODE");

			if (srcDocType.length() == 0) {
				JOptionPane
						.showMessageDialog(
								GoodsReceiptNoteFrame.this,
								MessageFormat
										.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_FIELD_IS_REQUIRED"),
												DataModel
														.getDefault()
														.getCaption(
																"STB.SRC_DOC_TYPE")),
								getTitle(),
								0);

				srcDocTypeCombo
						.requestFocusInWindow();

				return null;
			}

			String srcDocRefName = "";

			// The filter tree is rebuilt from scratch on every call, so no conditions carry over
			// from an earlier pick. Everything below joins under one AND root.
			filterTree.clear();
			filterTree
					.setRoot(new ConditionJointNode(
							"AND"));

			ConditionLeafNode unitIdConditionLeaf = new ConditionLeafNode(
					"UNIT_ID",
					1, "=");

			unitIdConditionLeaf.setNumber(dataSet
					.getBigDecimal("UNIT_ID"));

			filterTree
					.addChildLast(
							filterTree
									.getRoot(),
							unitIdConditionLeaf);

			ConditionLeafNode cancelledConditionLeaf = new ConditionLeafNode(
					"CANCELLED",
					22, "=");

			cancelledConditionLeaf.setString("F");

			filterTree
					.addChildLast(
							filterTree
									.getRoot(),
							cancelledConditionLeaf);

			// The consignment modes CDPU and CMSR need IS_CMS = T, and the plain modes PURC and
			// SLRT need IS_CMS = F. Other modes add no IS_CMS condition at all.
			boolean appendEarly = rcvMode
					.equals("CDPU")
					|| rcvMode.equals("CMSR");

			boolean appendLate = rcvMode.equals("PURC")
					|| rcvMode.equals("SLRT");

			if (appendEarly || appendLate) {
				ConditionLeafNode isCmsConditionLeaf = new ConditionLeafNode(
						"IS_CMS",
						22, "=");

				if (appendEarly) {
					isCmsConditionLeaf
							.setString("T");
				} else if (appendLate) {
					isCmsConditionLeaf
							.setString("F");
				}

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								isCmsConditionLeaf);
			}

			// This OR node is always added. For source types that use the CK/DD pairs it holds two
			// AND branches. For the other types it stays empty and the conditions go straight onto
			// the root.
			ConditionJointNode outerJointNode = new ConditionJointNode(
					"OR");

			filterTree
					.addChildLast(
							filterTree
									.getRoot(),
							outerJointNode);

			// The PUC, PUO, CPE, MAV and MRN branches build the same tree, as does SRC with its
			// VDE_INVD flag. The tree is (PROGRESS = CK and the flag = F) or (PROGRESS = DD and
			// the flag = T). Only the flag column and the result field differ, so a change to one
			// branch usually belongs in all of them.
			if (srcDocType.equals("PUC")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								vdrInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								vdrInvdLeaf);

				srcDocRefName = "PUC_NUM";
			} else if (srcDocType.equals("PUO")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								vdrInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								vdrInvdLeaf);

				srcDocRefName = "PUO_NUM";
			} else if (srcDocType.equals("SRC")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode vdeInvdLeaf = new ConditionLeafNode(
						"VDE_INVD",
						22, "=");

				vdeInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								vdeInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				vdeInvdLeaf = new ConditionLeafNode(
						"VDE_INVD",
						22, "=");

				vdeInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								vdeInvdLeaf);

				srcDocRefName = "SRC_NUM";
			} else if (srcDocType.equals("CPE")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								vdrInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				vdrInvdLeaf = new ConditionLeafNode(
						"VDR_INVD",
						22, "=");

				vdrInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								vdrInvdLeaf);

				srcDocRefName = "CPE_NUM";
			} else if (srcDocType.equals("IBO")) {
				// IBO, IRC, TFN and ALO match only PROGRESS = DD, and ARN and MFO only PROGRESS =
				// CK, all placed straight on the root.
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "IBO_NUM";
			} else if (srcDocType.equals("IBC")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				ConditionLeafNode implByInsLeaf = new ConditionLeafNode(
						"IMPL_BY_INS",
						22, "=");

				implByInsLeaf.setString("F");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								implByInsLeaf);

				srcDocRefName = "IBC_NUM";
			} else if (srcDocType.equals("IRC")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "IRC_NUM";
			} else if (srcDocType.equals("TFN")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "TFN_NUM";
			} else if (srcDocType.equals("ALO")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "ALO_NUM";
			} else if (srcDocType.equals("ARN")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "ARN_NUM";
			} else if (srcDocType.equals("MAV")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode deliveryUnitInvdLeaf = new ConditionLeafNode(
						"DELIV_UNIT_INVD",
						22, "=");

				deliveryUnitInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								deliveryUnitInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				deliveryUnitInvdLeaf = new ConditionLeafNode(
						"DELIV_UNIT_INVD",
						22, "=");

				deliveryUnitInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								deliveryUnitInvdLeaf);

				srcDocRefName = "MAV_NUM";
			} else if (srcDocType.equals("MRN")) {
				ConditionJointNode innerJointNode1 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode1);

				ConditionJointNode innerJointNode2 = new ConditionJointNode(
						"AND");

				filterTree.addChildLast(
						outerJointNode,
						innerJointNode2);

				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								innerJointNode1,
								progressLeaf);

				ConditionLeafNode deliveryUnitInvdLeaf = new ConditionLeafNode(
						"DELIV_UNIT_INVD",
						22, "=");

				deliveryUnitInvdLeaf.setString("F");

				filterTree
						.addChildLast(
								innerJointNode1,
								deliveryUnitInvdLeaf);

				progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("DD");

				filterTree
						.addChildLast(
								innerJointNode2,
								progressLeaf);

				deliveryUnitInvdLeaf = new ConditionLeafNode(
						"DELIV_UNIT_INVD",
						22, "=");

				deliveryUnitInvdLeaf.setString("T");

				filterTree
						.addChildLast(
								innerJointNode2,
								deliveryUnitInvdLeaf);

				srcDocRefName = "MRN_NUM";
			} else if (srcDocType.equals("MFO")) {
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								progressLeaf);

				srcDocRefName = "MFO_NUM";
			} else if (srcDocType.equals("SRO")) {
				// This progressLeaf gets its value but is never added to the tree. For SRO only
				// RCV_MODE, UNIT_ID and CANCELLED filter the list.
				ConditionLeafNode progressLeaf = new ConditionLeafNode(
						"PROGRESS",
						22, "=");

				progressLeaf.setString("CK");

				ConditionLeafNode rcvModeLeaf = new ConditionLeafNode(
						"RCV_MODE",
						22, "=");

				rcvModeLeaf.setString(dataSet
						.getString("RCV_MODE"));

				filterTree
						.addChildLast(
								filterTree
										.getRoot(),
								rcvModeLeaf);

				srcDocRefName = "SRO_NUM";
			}

			// The picker sees srcDocType and the filter tree. srcDocRefName names the field to
			// read from the first returned record. A type with no branch here leaves srcDocRefName
			// empty.
			RecordSet recordSet = DocHelper.select(
					GoodsReceiptNoteFrame.this,
					srcDocType, filterTree, false, true);

			if (recordSet != null) {
				// Only the first selected record is used, even if the picker returns more than
				// one.
				Variant srcDocNum = new Variant(
						16);

				srcDocNum
						.setString(recordSet.getRecord(
								0).getField(
								srcDocRefName)
								.getString());

				return srcDocNum;
			}

			return null;
		}
	}

	private class MasterDataSetStUnitCodeColumnCustomEditListener
			implements
				ColumnCustomEditListener {
		/**
		 * Opens the unit picker limited to units under DELIV_UNIT_ID with type PT. A picked row is
		 * kept in selectedUnitRecord, so validate can skip the server lookup for the same code.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysOwnerUnitSelectDialog
					.select(GoodsReceiptNoteFrame.this,
							dataSet.getBigDecimal("DELIV_UNIT_ID"),
							"PT", null,
							false, true)) != null) {
				selectedUnitRecord = recordSet.getRecord(0);

				Variant unitCode = new Variant(
						16);

				unitCode.setString(selectedUnitRecord.getField(
						"UNIT_CODE").getString());

				return unitCode;
			}

			return null;
		}
	}

	private class MasterDataSetStUnitCodeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * An empty code clears the unit and every warehouse column. Any other code fills
		 * ST_UNIT_ID and ST_UNIT_NAME and still clears the warehouse, since a warehouse chosen
		 * under the old unit may not belong to the new one.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);

				dataSet.setAssignedNull("ST_UNIT_ID");

				dataSet.setAssignedNull("ST_UNIT_NAME");

				dataSet.setAssignedNull("ST_WAREH_ID");

				dataSet.setAssignedNull("ST_WAREH_NUM");

				dataSet.setAssignedNull("ST_WAREH_NAME");
			} else {
				// A code that was typed, or that differs from the picked row, is looked up through
				// SysUnitHelper under the same owner and type as the picker.
				if (selectedUnitRecord == null
						|| !selectedUnitRecord.getField(
								"UNIT_CODE").getString().equals(
								value.getString())) {
					VariantHolder<RecordSet> unitRecordSetHolder = new VariantHolder<RecordSet>();

					unitRecordSetHolder.value = new TransientRecordSet();

					VariantHolder<String> errorHolder = new VariantHolder<String>();

					try {
						if (!SysUnitHelper
								.get(dataSet
										.getBigDecimal("DELIV_UNIT_ID"),
										value.toString(),
										"PT",
										true,
										GoodsReceiptNoteFrame.this,
										unitRecordSetHolder,
										errorHolder)) {
							throw new Exception(
									errorHolder.value);
						}

						// The stored code is replaced with the code the lookup returns, so
						// ST_UNIT_CODE always matches the row that fills ST_UNIT_ID.
						selectedUnitRecord = ((RecordSet) unitRecordSetHolder.value)
								.getRecord(0);

						value
								.setString(selectedUnitRecord.getField(
										"UNIT_CODE")
										.getString());
					} catch (Exception e) {
						// A failed lookup comes back as a DataAwareException, so the column edit
						// is rejected with the lookup's message.
						throw new DataAwareException(
								1004,
								e.getMessage(), column,
								srcDocRefField);
					}
				}

				dataSet.setBigDecimal("ST_UNIT_ID",
						selectedUnitRecord.getField("UNIT_ID")
								.getNumber());

				dataSet.setString("ST_UNIT_NAME",
						selectedUnitRecord.getField("UNIT_NAME")
								.getString());

				dataSet.setAssignedNull("ST_WAREH_ID");

				dataSet.setAssignedNull("ST_WAREH_NUM");

				dataSet.setAssignedNull("ST_WAREH_NAME");

				// This is cleared so the next validate cannot reuse a row from an older pick.
				selectedUnitRecord = null;
			}

			showRowStatus();
		}
	}
}
