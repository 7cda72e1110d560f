package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class RepairOrderFrame extends MasterDetailFrame
{

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	private RegisterAction registerAction = new RegisterAction();

	private DeregisterAction deregisterAction = new DeregisterAction();

	private SettleAction settleAction = new SettleAction();

	private UnsettleAction unsettleAction = new UnsettleAction();

	private AdmitAction admitAction = new AdmitAction();

	private UnadmitAction unadmitAction = new UnadmitAction();

	private SuggestAction suggestAction = new SuggestAction();

	private UnsuggestAction unsuggestAction = new UnsuggestAction();

	private JudgeAction judgeAction = new JudgeAction();

	private UnjudgeAction unjudgeAction = new UnjudgeAction();

	private AgreeAction agreeAction = new AgreeAction();

	private UnagreeAction unagreeAction = new UnagreeAction();

	private RepairAction repairAction = new RepairAction();

	private UnrepairAction unrepairAction = new UnrepairAction();

	private RecheckAction recheckAction = new RecheckAction();

	private UnrecheckAction unrecheckAction = new UnrecheckAction();

	private ReclaimAction reclaimAction = new ReclaimAction();

	private UnreclaimAction unreclaimAction = new UnreclaimAction();

	private ReissueAction reissueAction = new ReissueAction();

	private UnreissueAction unreissueAction = new UnreissueAction();

	private ReplaceAction replaceAction = new ReplaceAction();

	private UnreplaceAction unreplaceAction = new UnreplaceAction();

	private ReturnAction returnAction = new ReturnAction();

	private UnreturnAction unreturnAction = new UnreturnAction();

	private TransferInAction transferInAction = new TransferInAction();

	private UntransferInAction untransferInAction = new UntransferInAction();

	private TransferOutAction transferOutAction = new TransferOutAction();

	private UntransferOutAction untransferOutAction = new UntransferOutAction();

	private DataMatntaindAction dataMaintainAction = new DataMatntaindAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private FirstSettleAction firstSettleAction = new FirstSettleAction();

	private UnfirstSettleAction unfirstSettleAction = new UnfirstSettleAction();

	private FinalSettleAction finalSettleAction = new FinalSettleAction();

	private UnfinalSettleAction unfinalSettleAction = new UnfinalSettleAction();

	private JMenu actionMenu;

	private JLabel statusLabel;

	private JLabel cancelHintLabel;

	private JLabel suspendHintLabel;

	private JMenuItem fsMenuItem;

	private JMenuItem lsMenuItem;

	private JMenuItem firstMenuItem;

	private JMenuItem secondMenuItem;

	private JMenuItem thirdMenuItem;

	private JMenuItem fourthMenuItem;

	private JLabel noteLabel;

	private JPanel attributePanel;

	private JLabel attr1Label;

	private JdbComboBox attr1ComboBox;

	private JLabel attr2Label;

	private JdbComboBox attr2ComboBox;

	private StorageDataSet dataSet2;

	private StorageDataSet dataSet3;

	private StorageDataSet dataSet4;

	private StorageDataSet dataSet5;

	private StorageDataSet dataSet0;

	private StorageDataSet dataSet1;

	private StorageDataSet dataSet6;

	private StorageDataSet dataSet16;

	private StorageDataSet dataSet17;

	private StorageDataSet dataSet7;

	private StorageDataSet dataSet8;

	private StorageDataSet dataSet;

	private StorageDataSet dataSet11;

	private StorageDataSet dataSet12;

	private StorageDataSet dataSet13;

	private StorageDataSet dataSet14;

	private StorageDataSet dataSet15;

	private StorageDataSet dataSet9;

	private StorageDataSet unitHierDataSet;

	private StorageDataSet dataSet19;

	private StorageDataSet dataSet20;

	private StorageDataSet dataSet21;

	private String attrSpec;

	private String settleSpec;

	private boolean[] firstSettleFlags = new boolean[4];

	private boolean[] finalSettleFlags = new boolean[4];

	/**
	 * Receives the server's preparation package as an Object[] of 22 RecordSets whose positions
	 * are fixed: index 18 feeds unitHierDataSet and index 10 feeds dataSet, the rest go to the
	 * same-numbered dataSet fields. Reordering the server package or these lines silently loads
	 * lookups into the wrong sets.
	 */
	protected void prepared(Object output)
	{
		Object[] pack = (Object[])output;
		DataSetHelper.loadFromRecordSet(dataSet0, (RecordSet)pack[0]);
		DataSetHelper.loadFromRecordSet(dataSet1, (RecordSet)pack[1]);
		DataSetHelper.loadFromRecordSet(dataSet2, (RecordSet)pack[2]);
		DataSetHelper.loadFromRecordSet(dataSet3, (RecordSet)pack[3]);
		DataSetHelper.loadFromRecordSet(dataSet4, (RecordSet)pack[4]);
		DataSetHelper.loadFromRecordSet(dataSet5, (RecordSet)pack[5]);
		DataSetHelper.loadFromRecordSet(dataSet6, (RecordSet)pack[6]);
		DataSetHelper.loadFromRecordSet(dataSet7, (RecordSet)pack[7]);
		DataSetHelper.loadFromRecordSet(dataSet8, (RecordSet)pack[8]);
		DataSetHelper.loadFromRecordSet(dataSet9, (RecordSet)pack[9]);
		DataSetHelper.loadFromRecordSet(dataSet, (RecordSet)pack[10]);
		DataSetHelper.loadFromRecordSet(dataSet11, (RecordSet)pack[11]);
		DataSetHelper.loadFromRecordSet(dataSet12, (RecordSet)pack[12]);
		DataSetHelper.loadFromRecordSet(dataSet13, (RecordSet)pack[13]);
		DataSetHelper.loadFromRecordSet(dataSet14, (RecordSet)pack[14]);
		DataSetHelper.loadFromRecordSet(dataSet15, (RecordSet)pack[15]);
		DataSetHelper.loadFromRecordSet(dataSet16, (RecordSet)pack[16]);
		DataSetHelper.loadFromRecordSet(dataSet17, (RecordSet)pack[17]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, (RecordSet)pack[18]);
		DataSetHelper.loadFromRecordSet(dataSet19, (RecordSet)pack[19]);
		DataSetHelper.loadFromRecordSet(dataSet20, (RecordSet)pack[20]);
		DataSetHelper.loadFromRecordSet(dataSet21, (RecordSet)pack[21]);
		// Appends one row whose UNIT_HIER_ID is explicitly null after loading, so the hierarchy
		// lookup always offers an empty choice even when the server returned no rows.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();
		// Both hint labels start hidden on every preparation; nothing here shows them again.
		suspendHintLabel.setVisible(false);
		cancelHintLabel.setVisible(false);
		// An empty attrSpec means no attribute is enabled, so the whole attribute tab is dropped.
		if(attrSpec.length() > 0)
		{
			// Entries are "NAME" or "NAME=mode"; only modes A and D make the attribute visible.
			boolean attr1 = false;
			boolean attr2 = false;
			String[] splits = attrSpec.split(";");
			int slen = splits.length;
			for(int i = 0;i < slen;i++)
			{
				String attr = splits[i];
				String[] split1 = attr.split("=");
				// An entry without "=" keeps its full text as the name and counts as enabled; an
				// entry with any mode other than A or D (case-insensitive) is blanked so it
				// matches neither attribute.
				if(split1.length > 1)
				{
					if(split1[1].equalsIgnoreCase("A") || split1[1].equalsIgnoreCase("D"))
					{
						attr = split1[0];
					}
					else
					{
						attr = "";
					}
				}
				// Names are matched case-sensitively and unknown names are ignored; a duplicate
				// entry just sets the same flag again.
				if(attr.equals("RPO_ATTR_1"))
				{
					attr1 = true;
				}
				else if(attr.equals("RPO_ATTR_2"))
				{
					attr2 = true;
				}
			}
			// The tab is removed only when neither attribute survives; otherwise it stays and each
			// label and combo box is shown or hidden on its own.
			if(!attr1 && !attr2)
			{
				// indexOfComponent returns -1 if the panel is not a tab, which removeTabAt
				// rejects, so this relies on prepared running once while the tab is still present.
				detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
			}
			attr1Label.setVisible(attr1);
			attr1ComboBox.setVisible(attr1);
			attr2Label.setVisible(attr2);
			attr2ComboBox.setVisible(attr2);
		}
		else
		{
			detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
		}
		// A non-empty settleSpec switches to the four-step first/final settle menu items and
		// removes the single FS and LS items; an empty one does the opposite, so exactly one menu
		// style remains.
		if(settleSpec.length() > 0)
		{
			// Entries are "FS=..." or "LS=..." with "+"-separated parts DS, RT, FEE and MON.
			String[] splits = settleSpec.split(";");
			int slen = splits.length;
			for(int i = 0;i < slen;i++)
			{
				// Entries without "=" and keys other than FS or LS are skipped; unknown parts
				// within an entry are ignored.
				String[] split = splits[i].split("=");
				if(split.length > 1)
				{
					if(split[0].equals("FS"))
					{
						for(String f : split[1].split("\\+"))
						{
							if(f.equals("DS"))
							{
								// Flag slots are fixed: 0 is DS, 1 is RT, 2 is FEE, 3 is MON, the
								// same for both arrays. Flags are only ever set here, never
								// cleared.
								firstSettleFlags[0] = true;
							}
							else if(f.equals("RT"))
							{
								firstSettleFlags[1] = true;
							}
							else if(f.equals("FEE"))
							{
								firstSettleFlags[2] = true;
							}
							else if(f.equals("MON"))
							{
								firstSettleFlags[3] = true;
							}
						}
					}
					else if(split[0].equals("LS"))
					{
						for(String f : split[1].split("\\+"))
						{
							if(f.equals("DS"))
							{
								finalSettleFlags[0] = true;
							}
							else if(f.equals("RT"))
							{
								finalSettleFlags[1] = true;
							}
							else if(f.equals("FEE"))
							{
								finalSettleFlags[2] = true;
							}
							else if(f.equals("MON"))
							{
								finalSettleFlags[3] = true;
							}
						}
					}
				}
			}
			actionMenu.remove(fsMenuItem);
			actionMenu.remove(lsMenuItem);
		}
		else
		{
			actionMenu.remove(firstMenuItem);
			actionMenu.remove(secondMenuItem);
			actionMenu.remove(thirdMenuItem);
			actionMenu.remove(fourthMenuItem);
		}
	}

	/**
	 * All four rights share one VariantHolder and the unknown unit id; each call asks for one
	 * named right.
	 */
	protected void checkPrivileges()
		throws Exception
	{
		VariantHolder unitIdVHRef = new VariantHolder();
		canView = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_VIEW" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canInsert = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_ADD" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canModify = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_MODIFY" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
		canDelete = com.jalratro.workbench.security.client.SysUserPaHelper.validate(
			null, new String( "REPAIR_ORDER_DELETE" ),
			Global.UNKNOWN_ID,
			unitIdVHRef );
	}

	@Override
	protected void showStatus()
	{
		super.showStatus();
		// With no current record and no new row being edited, every order action is disabled after
		// the base class updates its own status. When a record exists, this method leaves the
		// actions as they were.
		if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty())
		{
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.deregisterAction.setEnabled(false);
			this.registerAction.setEnabled(false);
			this.settleAction.setEnabled(false);
			this.unsettleAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
			this.admitAction.setEnabled(false);
			this.unadmitAction.setEnabled(false);
			this.suggestAction.setEnabled(false);
			this.unsuggestAction.setEnabled(false);
			this.judgeAction.setEnabled(false);
			this.unjudgeAction.setEnabled(false);
			this.agreeAction.setEnabled(false);
			this.unagreeAction.setEnabled(false);
			this.repairAction.setEnabled(false);
			this.unrepairAction.setEnabled(false);
			this.recheckAction.setEnabled(false);
			this.unrecheckAction.setEnabled(false);
			this.reclaimAction.setEnabled(false);
			this.unreclaimAction.setEnabled(false);
			this.reissueAction.setEnabled(false);
			this.unreissueAction.setEnabled(false);
			this.replaceAction.setEnabled(false);
			this.unreplaceAction.setEnabled(false);
			this.returnAction.setEnabled(false);
			this.unreturnAction.setEnabled(false);
			this.transferInAction.setEnabled(false);
			this.untransferInAction.setEnabled(false);
			this.transferOutAction.setEnabled(false);
			this.untransferOutAction.setEnabled(false);
			this.dataMaintainAction.setEnabled(false);
			this.postAction.setEnabled(false);
			this.unpostAction.setEnabled(false);
			this.firstSettleAction.setEnabled(false);
			this.unfirstSettleAction.setEnabled(false);
			this.finalSettleAction.setEnabled(false);
			this.unfinalSettleAction.setEnabled(false);
		}
	}

	/**
	 * 
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#canModifyRow()
	 */
	@Override
	protected boolean canModifyRow() {
		
		// Editing needs the row's unit to equal the consumer's OWNER_ID, progress "PG", and the
		// order to be neither suspended nor cancelled. A null PROGRESS or UNIT_ID would throw here
		// rather than return false.
		String strProgress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if(masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID")) &&
			strProgress.equals("PG") && !isSuspended && !isCancelled)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Same rule as canModifyRow except that progress "CN" is also accepted, so an order can be
	 * deleted in more states than it can be edited.
	 */
	protected boolean canDeleteRow() {
		
		String strProgress = masterDataSet.getString("PROGRESS");
		boolean isSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean isCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
		if(masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID")) &&
			(strProgress.equals("PG") || strProgress.equals("CN"))&& !isSuspended && !isCancelled)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

}
