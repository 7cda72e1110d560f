/*
 * Shows a full-screen table of scan-table queue entries for one warehouse, refreshed from a remote
 * service and cycled row by row. When the frame opens, the shared wireWorker loads the
 * document-type codes and a default warehouse and checks the user's permission. Its completion
 * hook then parses the screen settings, computes layout metrics, maximizes the frame and starts
 * the refresh timer. Each RefreshTask fetches records through the same wireWorker; its hook swaps
 * in the new records while keeping the current top entry, and ScrollTask advances scrollIndex on
 * the Swing event thread so DisplayPanel draws rows in a wrapping window.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.jalratro.crosslink.logistics.box.intf.ScanTableQueue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ColorUtilities;
import com.jalratro.workbench.clientutil.FontUtilities;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class ScanTableQueueScreenFrame extends FunctionFrame {

	private JPopupMenu popupMenu;
	private JMenuItem warehouseMenuItem;
	private JMenuItem closeMenuItem;
	private JMenuItem maximizeMenuItem;
	private DisplayPanel displayPanel;

	/**
	 * Starts true and is overwritten only by checkAccess; if it is false once loading ends, the
	 * load hook closes the frame.
	 */
	private boolean accessGranted = true;
	/**
	 * Ensures the load in internalFrameOpened runs only once; the load hook clears it.
	 */
	private boolean loadPending = true;
	/**
	 * Both timers are cancelled and nulled in internalFrameClosed. refreshTimer exists only once a
	 * warehouse is known; scrollTimer is created on resize or by the refresh hook and cancels
	 * itself when there is nothing to scroll.
	 */
	private Timer refreshTimer = null;
	private Timer scrollTimer = null;
	/**
	 * Shared by the initial load and every refresh; RefreshTask skips a tick while this worker is
	 * not idle.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Null means no warehouse is chosen, so no refresh timer is started at load and RefreshTask
	 * does nothing.
	 */
	private BigDecimal warehouseUnitId = null;
	private String warehouseNum = null;
	private String warehouseName = null;

	/**
	 * Code table used by paint to turn TASK_DOC_TYPE codes into their DESCRIPTION text.
	 */
	private RecordSet docTypeSet = null;
	private RecordSet records = null;
	/**
	 * Index of the record drawn in the top row, or -1 when there are no records; later rows wrap
	 * modulo the record count.
	 */
	private int scrollIndex = -1;
	/**
	 * Passed to ScanTableQueue.list on every refresh; only the "filter" key is ever set, from the
	 * TASK_DOC_TYPES setting.
	 */
	private HashMap<String, Object> queryParams = new HashMap<String, Object>();

	/**
	 * The values below are defaults; applyParameters may override them from the
	 * UI_SCAN_TABLE_QUEUE_SCREEN parameter.
	 */
	private boolean titleVisible = false;
	private Font headerFont = new Font(null, Font.BOLD, 20);
	private Color headerForeground = SystemColor.green;
	private Color headerBackground = SystemColor.black;
	private Font dataFont = new Font(null, Font.PLAIN, 20);
	private Color dataForeground = Color.white;
	private Color dataBackground = Color.black;
	/**
	 * Milliseconds; configured values are raised to at least 10000 for refresh and 500 for
	 * scrolling.
	 */
	private int refreshPeriod = 20000;
	private int scrollPeriod = 2000;
	/**
	 * Parallel arrays indexed by column; each weight is the fraction of the usable width given to
	 * its column.
	 */
	private String[] columnCaptions = null;
	private String[] columnFields = null;
	private double[] columnWeights = null;
	/**
	 * Derived from font metrics in applyParameters; rowHeight stays 0 until then, which makes the
	 * resize listener ignore early events.
	 */
	private int headerHeight;
	private int rowHeight;
	private int headerFontHeight;
	private int headerFontDescent;
	private int dataFontHeight;
	private int dataFontDescent;
	/**
	 * Recomputed on every resize; paint draws at most this many rows.
	 */
	private int visibleRows = 10;
	private SimpleDateFormat timeFormat =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Pixels between columns and at both outer edges; padding is the vertical space around text.
	 */
	private int columnGap = 5;
	private int padding = 5;

	private SwitchWarehouseActionListener switchWarehouseAction =
			new SwitchWarehouseActionListener();
	private MaximizeAction maximizeAction = new MaximizeAction();
	private ExitAction exitAction = new ExitAction();

	public ScanTableQueueScreenFrame() {
		super();
		this.setBounds(0, 0, 800, 600);
	    try {
	      initComponents();
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }
	    // Preferred size is half the screen, e.g. 1920x1080 gives 960x540, and pack sizes the
	    // frame around it.
	    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	    dim.width /= 2;
	    dim.height /= 2;
	    displayPanel.setPreferredSize(dim);
	    this.pack();

	    this.addComponentListener(new ComponentAdapter() {
	      public void componentResized(ComponentEvent evt) {
	        // Before applyParameters runs rowHeight is 0, so dividing by it would throw.
	        if (rowHeight <= 0) {
	          return;
	        }
	        Dimension dim = getSize();
	        // Uses the whole frame height, e.g. height 600, headerHeight 35, rowHeight 30 gives
	        // (600-35)/30 = 18 rows.
	        visibleRows = (dim.height - headerHeight) / rowHeight;
	        // A resize can expose or hide rows, so scrolling is restarted if it had stopped
	        // itself.
	        if (scrollTimer == null) {
	          scrollTimer = new Timer();
	          scrollTimer.schedule(new ScrollTask(), 100L, (long) scrollPeriod);
	        }
	      }
	    });

	    this.addInternalFrameListener(new InternalFrameAdapter() {
	      public void internalFrameOpened(InternalFrameEvent evt) {
	        if (!loadPending) {
	          return;
	        }
	        // Order matters: loadWarehouse fills the warehouse fields and docTypeSet, then
	        // checkAccess sets accessGranted, all before the hook reads them.
	        wireWorker.setWorker(new WireWorker.Worker() {
	          public Object work() throws Throwable {
	            Object parameters = loadWarehouse();
	            checkAccess();
	            return parameters;
	          }
	        });
	        wireWorker.setHook(new WireWorker.Hook() {
	          public void hook(Object parameters) {
	            // All three callbacks are cleared first because the worker is reused by
	            // RefreshTask, which sets only a worker and a hook; a leftover corrector or
	            // resumer would otherwise close the frame when a later refresh fails.
	            wireWorker.setHook(null);
	            wireWorker.setCorrector(null);
	            wireWorker.setResumer(null);
	            loadPending = false;
	            boolean success = true;
	            try {
	              applyParameters(parameters);
	            } catch (Throwable e) {
	              success = false; 
	              JOptionPane.showMessageDialog(
	            		  ScanTableQueueScreenFrame.this, 
	            		  ExceptionFormat.format(e), 
	            		  ScanTableQueueScreenFrame.this.getTitle(), 
	            		  0);
	            }
	            // Closes the frame if the user lacks permission or the settings could not be
	            // applied.
	            if (!accessGranted || !success) {
	              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
	            }
	          }
	        });
	        // A failed load clears the callbacks and closes the frame.
	        wireWorker.setCorrector(new WireWorker.Corrector() {
	          public void correct(Throwable e) {
	            wireWorker.setHook(null);
	            wireWorker.setCorrector(null);
	            wireWorker.setResumer(null);
	            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
	          }
	        });
	        // The resumer, like the corrector, clears all callbacks and closes the frame.
	        wireWorker.setResumer(new WireWorker.Resumer() {
	          public void resume() {
	            wireWorker.setHook(null);
	            wireWorker.setCorrector(null);
	            wireWorker.setResumer(null);
	            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
	          }
	        });
	        wireWorker.start();
	      }

	      public void internalFrameClosing(InternalFrameEvent evt) {
	        if (evt.getSource() == null) {
	          return;
	        }
	        // Stops any load or refresh in progress before the frame is disposed.
	        wireWorker.interrupt();
	        dispose();
	      }

	      public void internalFrameClosed(InternalFrameEvent evt) {
	        // Cancelling the timers stops their threads so no task touches the frame after it
	        // closes.
	        if (scrollTimer != null) {
	          scrollTimer.cancel();
	          scrollTimer = null;
	        }
	        if (refreshTimer != null) {
	          refreshTimer.cancel();
	          refreshTimer = null;
	        }
	      }
	    });

	}

	/**
	 * With a warehouse the title reads caption + "--[" + number + "]" + name; without one only the
	 * caption is shown.
	 */
	private void updateTitle() {
	    this.setTitle(DataModel.getDefault().getCaption("SCAN_TBL_Q")
	    		+ (this.warehouseUnitId != null ?
	    				"--"
	    				+ "[" + this.warehouseNum + "]"
	    				+ this.warehouseName : ""));
	}

	private void initComponents() throws Exception {
	    this.setResizable(true);
	    this.setIconifiable(true);
	    this.setMaximizable(true);
	    this.setClosable(true);

	    this.getContentPane().setLayout(new BorderLayout());
	    displayPanel = new ScanTableQueueScreenFrame.DisplayPanel();
	    this.getContentPane().add(displayPanel, BorderLayout.CENTER);

	    popupMenu = new JPopupMenu();
	    // When the title bar is hidden, this popup menu is the only way to switch the warehouse,
	    // maximize or close the frame.
	    this.attachPopupMenu(displayPanel, popupMenu);

	    warehouseMenuItem = new JMenuItem();
	    warehouseMenuItem.setAction(this.switchWarehouseAction);
	    // The SELECT_OBJECT caption is used as a MessageFormat pattern with the WAREH caption as
	    // its argument; the items below follow the same pattern.
	    warehouseMenuItem.setText(
	    		MessageFormat.format(
	    			DataModel.getDefault().getCaption("SELECT_OBJECT"),
	    			DataModel.getDefault().getCaption("WAREH")));
	    popupMenu.add(warehouseMenuItem);

	    maximizeMenuItem = new JMenuItem();
	    maximizeMenuItem.setAction(this.maximizeAction);
	    maximizeMenuItem.setText(
	    		MessageFormat.format(
		    			DataModel.getDefault().getCaption("MAXIMIZE_OBJECT"),
		    			DataModel.getDefault().getCaption("WINDOW")));
	    popupMenu.add(maximizeMenuItem);

	    closeMenuItem = new JMenuItem();
	    closeMenuItem.setAction(this.exitAction);
	    closeMenuItem.setText(
	    		MessageFormat.format(
		    			DataModel.getDefault().getCaption("CLOSE_OBJECT"),
		    			DataModel.getDefault().getCaption("WINDOW")));
	    popupMenu.add(closeMenuItem);

	}

	private void checkAccess() throws Exception {
		VariantHolder msgHolder = new VariantHolder();
		// Only the boolean result is kept; the message returned in msgHolder is not shown.
		accessGranted = SysUserPaHelper.validate(null, 
				"SCAN_TABLE_QUEUE_SCREEN", Global.UNKNOWN_ID, msgHolder);
	}

	/**
	 * Runs in the worker. The SCAN_TABLE_QUEUE_DEFAULT_WAREHOUSE_NUMBER parameter is looked up
	 * under the session's OWNER_ID, and on success the first returned record fills the three
	 * warehouse fields. Returns null, and applyParameters ignores its argument.
	 */
	private Object loadWarehouse() throws Exception {
		docTypeSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		String warehouseNum =
				SysParameterHelper.getValue(
						"SCAN_TABLE_QUEUE_DEFAULT_WAREHOUSE_NUMBER");
		// An empty parameter leaves the warehouse unset, so the user must choose one from the
		// popup before any data appears.
		if (warehouseNum.length() > 0) {
			SysOwnerUnit sysOwnerUnit = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(SysOwnerUnit.class);
			VariantHolder unitIdHolder = new VariantHolder();
			VariantHolder recordSetHolder = new VariantHolder();
			recordSetHolder.value = new TransientRecordSet();
			if (sysOwnerUnit.get(
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), // Unit Owner ID
					warehouseNum, // Warehouse Number
					null,
					recordSetHolder, // Returned record set
					unitIdHolder)) {
				RecordSet recordSet = (RecordSet) recordSetHolder.value;
				Record record = recordSet.getRecord(0);
				warehouseUnitId = record.getField("UNIT_ID").getNumber();
				this.warehouseNum = record.getField("UNIT_NUM").getString();
				warehouseName = record.getField("UNIT_NAME").getString();
			}
		}
		return null;
	}

	/**
	 * Settings use the form "NAME=value;NAME=value" with case-insensitive names, e.g.
	 * "FIELDS=TASK_DOC_NUM,JOIN_TIME;WEIGHTS=0.3,0.7;REFR_PERD=5000" gives two columns at 30% and
	 * 70% and a refreshPeriod of max(5000, 10000) = 10000.
	 */
	private void applyParameters(Object parameters) {
	    this.updateTitle();
	    
	    String screenSettings =
	    		SysParameterHelper.getValue("UI_SCAN_TABLE_QUEUE_SCREEN");
	    if (screenSettings.length() > 0) {
		    String[] fields = screenSettings.split(";");
		    for (String field: fields) {
		    	String[] parts = field.split("=");
		    	// Entries without "=" are skipped, and only the first two parts are used, so any
		    	// text after a second "=" is dropped.
		    	if (parts.length >= 2) {
		    		String name = parts[0].trim();
		    		String value = parts[1].trim();
		    		if (name.length() == 0 || value.length() == 0) {
		    			continue;
		    		}
			    	if (name.equalsIgnoreCase("VSBL_TTL")) {
			    		titleVisible = BoolStr.getBoolean(value);
			    	} else if (name.equalsIgnoreCase("TASK_DOC_TYPES")) {
			    		// Builds an OR of TASK_DOC_TYPE = type for each listed type; the types are
			    		// not trimmed.
			    		String[] docTypes = value.split(",");
		                ConditionTree filter = new ConditionTree();
		                ConditionJointNode or =
		                		new ConditionJointNode("OR");
		                filter.setRoot(or);
		                for (String docType: docTypes) {
		                  ConditionLeafNode condition = new ConditionLeafNode(
		                      "TASK_DOC_TYPE", 22, "=");
		                  condition.setString(docType);
		                  filter.addChildLast(or, condition);
		                }
		                queryParams.put("filter", filter);
			    	} else if (name.equalsIgnoreCase("FIELDS")) {
			    		columnFields = value.split(",");
			    	} else if (name.equalsIgnoreCase("WEIGHTS")) {
			    		String[] columnWeightStrings = value.split(",");
			    		columnWeights = 
			    				new double[columnWeightStrings.length];
			    		for (int i = 0; i < columnWeights.length; i++) {
			    			try {
				    			columnWeights[i] = Double.parseDouble(
				    					columnWeightStrings[i]);
							} catch (NumberFormatException e1) {
								// An unparsable weight becomes 0, which gives that column no
								// width.
								columnWeights[i] = 0;
							}
			    		}
			    	} else if (name.equalsIgnoreCase("HDR_FONT")) {
			    		// FontUtilities receives the current font as the fallback; colors are
			    		// passed straight to ColorUtilities.
			    		headerFont = FontUtilities.getFont(value, headerFont);
			    	} else if (name.equalsIgnoreCase("HDR_FG")) {
			    		headerForeground = ColorUtilities.getColor(value);
			    	} else if (name.equalsIgnoreCase("HDR_BG")) {
			    		headerBackground = ColorUtilities.getColor(value);
			    	} else if (name.equalsIgnoreCase("DATA_FONT")) {
			    		dataFont = FontUtilities.getFont(value, dataFont);
			    	} else if (name.equalsIgnoreCase("DATA_FG")) {
			    		dataForeground = ColorUtilities.getColor(value);
			    	} else if (name.equalsIgnoreCase("DATA_BG")) {
			    		dataBackground = ColorUtilities.getColor(value);
			    	} else if (name.equalsIgnoreCase("TIME_PTRN")) {
			    		try {
			    			// An invalid pattern leaves the previous format in place.
			    			timeFormat = new SimpleDateFormat(value);
						} catch (IllegalArgumentException e) {
						}
			    	} else if (name.equalsIgnoreCase("REFR_PERD")) {
			    		try {
				    		refreshPeriod = Math.max(Integer.parseInt(value),
				    				10000);
						} catch (NumberFormatException e) {
						}
			    	} else if (name.equalsIgnoreCase("SCRL_PERD")) {
			    		try {
				    		scrollPeriod = Math.max(Integer.parseInt(value),
				    				500);
						} catch (NumberFormatException e) {
						}
			    	}
		    	}
		    }
	    }

	    // Without a FIELDS setting, six default columns are shown.
	    if (columnFields == null) {
	    	columnFields = new String[] {
	    			"SCAN_TBL_ID", 
	    			"TASK_DOC_TYPE", 
	    			"TASK_DOC_NUM", 
	    			"REL_UNIT_NUM", 
	    			"REL_UNIT_NAME", 
	    			"JOIN_TIME"};
	    }

	    // Only known field names get a caption; any other field keeps a null caption, so its
	    // header cell is blank but its data is still drawn.
	    columnCaptions = new String[columnFields.length];
	    for (int i = 0; i < columnCaptions.length; i++) {
	    	String message = null;
	    	if (columnFields[i].equalsIgnoreCase("SCAN_TBL_ID")) {
	    		message = "SCAN_TBL_Q.SCAN_TBL_ID";
	    	} else if (columnFields[i].equalsIgnoreCase("SCAN_TBL_NAME")) {
	    		message = "SCAN_TBL.SCAN_TBL_NAME";
	    	} else if (columnFields[i].equalsIgnoreCase("SCAN_TBL_NUM")) {
	    		message = "SCAN_TBL.SCAN_TBL_NUM";
	    	} else if (columnFields[i].equalsIgnoreCase("TASK_DOC_TYPE")) {
	    		message = "SCAN_TBL_Q.TASK_DOC_TYPE";
	    	} else if (columnFields[i].equalsIgnoreCase("TASK_DOC_NUM")) {
	    		message = "SCAN_TBL_Q.TASK_DOC_NUM";
	    	} else if (columnFields[i].equalsIgnoreCase("REL_UNIT_NUM")) {
	    		message = "REL_UNIT.REL_UNIT_NUM";
	    	} else if (columnFields[i].equalsIgnoreCase("REL_UNIT_NAME")) {
	    		message = "REL_UNIT.REL_UNIT_NAME";
	    	} else if (columnFields[i].equalsIgnoreCase("JOIN_TIME")) {
	    		message = "SCAN_TBL_Q.JOIN_TIME";
	    	}
	    	if (message != null) {
	    		columnCaptions[i] = DataModel.getDefault().getCaption(message);
	    	}
	    }
	    
	    // Weights are reset to equal shares when they are missing or their count differs from the
	    // field count, e.g. 6 fields give 1/6 each.
	    if (columnWeights == null || 
	    		columnWeights.length != columnFields.length) {
	    	columnWeights = new double[columnFields.length];
	    	for (int i = 0; i < columnWeights.length; i++) {
	    		columnWeights[i] = 1d / columnWeights.length;
	    	}
	    }

	    headerFontHeight = getFontMetrics(headerFont).getHeight();
	    headerFontDescent = getFontMetrics(headerFont).getDescent();
	    dataFontHeight = getFontMetrics(dataFont).getHeight();
	    dataFontDescent = getFontMetrics(dataFont).getDescent();

	    // E.g. a font height of 25 with padding 5 gives headerHeight 35 and rowHeight 30.
	    headerHeight = headerFontHeight + padding * 2;
	    rowHeight = dataFontHeight + padding;

	    // Hides the internal frame's title bar, so the table fills the whole frame.
	    if (!titleVisible) {
	    	((BasicInternalFrameUI)this.getUI()).setNorthPane(null);
	    }

	    try {
	      this.setMaximum(true);
	    } catch (PropertyVetoException ex) {
	      ex.printStackTrace();
	    }

	    // The first refresh runs 100 ms after loading, then every refreshPeriod.
	    if (warehouseUnitId != null) {
	    	refreshTimer = new Timer();
	    	refreshTimer.schedule(new RefreshTask(), 100L, 
	    			(long) refreshPeriod);
	    }

	}

	/**
	 * Both press and release are checked because platforms differ on which of them is the popup
	 * trigger.
	 */
	private void attachPopupMenu(Component component, final JPopupMenu menu) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					showPopup(evt);
				}
			}
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					showPopup(evt);
				}
			}
			private void showPopup(MouseEvent evt) {
				menu.show(evt.getComponent(), evt.getX(), evt.getY());
			}
		});
	}

	/**
	 * After a warehouse is picked, its fields and the title are replaced and the refresh timer is
	 * restarted so the new warehouse loads within 100 ms; the old records stay on screen until
	 * that refresh completes.
	 */
	private class SwitchWarehouseActionListener extends AbstractAction {
		public void actionPerformed(ActionEvent evt) {
			RecordSet recordSet;
			if ((recordSet = SysOwnerUnitSelectDialog.select(
					ScanTableQueueScreenFrame.this, 
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
			    			"OWNER_ID"), 
					"WH", null, false, true)) != null) {
				Record record = recordSet.getRecord(0);
				warehouseUnitId = record.getField("UNIT_ID").getNumber();
				warehouseNum = record.getField("UNIT_NUM").getString();
				warehouseName = record.getField("UNIT_NAME").getString();
				updateTitle();
				if (refreshTimer != null) {
					refreshTimer.cancel();
				}
				refreshTimer = new Timer();
		    	refreshTimer.schedule(new RefreshTask(), 100L, 
		    			(long) refreshPeriod);
			}
		}
	}

	private class MaximizeAction extends AbstractAction {
		public void actionPerformed(ActionEvent evt) {
			// Does nothing if the frame is already maximized.
			if (!isMaximum) {
				try {
					setMaximum(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ExitAction extends AbstractAction {
	    public void actionPerformed(ActionEvent evt) {
	    	// Takes the same path as the close button, so the listener interrupts the worker and
	    	// disposes the frame.
	    	fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
	    }
	}

	private class DisplayPanel extends JPanel {

		/**
		 * Removes trailing characters until the text fits, measuring once per character; a width
		 * of 0 or less yields an empty string.
		 */
		private String fitText(Graphics g, String str, int width) {
			while (str.length() > 0 && 
					g.getFontMetrics().stringWidth(str) > width) {
				str = str.substring(0, str.length() - 1);
			}
			return str;
		}

		public void paint(Graphics g) {
			if (columnCaptions == null 
					|| columnFields == null || columnWeights == null) {
				return;
			}
			Dimension dim = getSize();
			// E.g. width 1000 with 6 columns and gap 5 leaves 1000 - 35 = 965, so a 1/6 column
			// gets floor(160.8) = 160 pixels.
			int actualWidth = dim.width 
					- columnGap * (columnFields.length + 1); // Minus gaps

			// Paint column captions
			g.setColor(headerBackground);
			g.fillRect(0, 0, dim.width, headerHeight);
			g.setColor(headerForeground);
			g.setFont(headerFont);
			int x = columnGap;
			// drawString takes a baseline, so the header text sits at padding plus the font height
			// minus its descent.
			int y = padding + headerFontHeight - headerFontDescent;
			for (int i = 0; i < columnCaptions.length; i++) {
				// A blank caption still moves x forward so the following headers stay aligned with
				// their data columns.
				if (columnCaptions[i] == null) {
					x += (int) Math.floor(actualWidth * columnWeights[i]) + columnGap;
					continue;
				}
				int cw =	// column width
						(int) Math.floor(actualWidth * columnWeights[i]);
				g.drawString(
						fitText(g, columnCaptions[i], cw), 
						x, y);
				x += cw + columnGap;
			}

			// Paint table records
			g.setColor(dataBackground);
			g.fillRect(0, headerHeight, dim.width, dim.height - headerHeight);
			g.setColor(dataForeground);
			g.setFont(dataFont);
			int rows = records == null ? 0 : 
				Math.min(records.recordCount(), visibleRows);
			y = headerHeight + padding + dataFontHeight - dataFontDescent;
			for (int i = 0; i < rows; i++) {
				int r = 
						(i + scrollIndex) % records.recordCount();
				x = columnGap;
				for (int c = 0; c < columnFields.length; c++) {
					RecordField rf = 
							records.getRecord(r).getField(columnFields[c]);
					Object ov = null;
					if (rf != null) {
						ov = rf.getAsObject();
					}
					String dtStr = "";
					if (ov != null) {
						// Document-type codes are shown as their descriptions; a code missing from
						// docTypeSet is shown blank.
						if (columnFields[c].equals("TASK_DOC_TYPE")) {
				    		int rix = docTypeSet.locate(0, "CODE", 
				    				ov.toString(), 0);
				    		if (rix >= 0) {
				    			dtStr = 
				    					docTypeSet.getRecord(rix).getField(
				    							"DESCRIPTION").getString();
				    		}
						} else {
							// Dates use timeFormat; any other value uses toString.
							if (ov instanceof Date) {
								dtStr = timeFormat.format((Date) ov);
							} else {
								dtStr = ov.toString();
							}
						}
					} else {
						dtStr = "";
					}
					int cw =	// column width
							(int) Math.floor(actualWidth * columnWeights[c]);
					g.drawString(
							fitText(g, dtStr, cw), 
							x, y);
					x += cw + columnGap;
				}
				y += rowHeight;
			}

		}
	}

	/**
	 * Each tick moves the top row forward by one record and wraps to 0. The task cancels its own
	 * timer when there are no records or when all records fit and the view is back at the top,
	 * e.g. 8 records with 10 visible rows stop at index 0, while 15 records keep scrolling.
	 */
	private class ScrollTask extends TimerTask {
		public void run() {
			// The state change and repaint happen on the Swing event thread, where paint reads the
			// same fields.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (records == null || records.recordCount() <= 0) {
						scrollIndex = -1;
					} else {
						scrollIndex++;
						if (scrollIndex >= records.recordCount()) {
							scrollIndex = 0;
						}
					}
					displayPanel.repaint();
					if (records == null || 
							records.recordCount() == 0 || 
							(records.recordCount() <= visibleRows && 
							scrollIndex == 0)) {
						scrollTimer.cancel();
						scrollTimer = null;
					}
				}
			});
		}
	}

	private class RefreshTask extends TimerTask {
		public void run() {
			// Skips this tick while the worker is busy, for example with the initial load or a
			// slow earlier refresh, and when no warehouse is set.
			if (!wireWorker.isIdle() || warehouseUnitId == null) {
				return;
			}
			class RefreshWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					VariantHolder recordsHolder = 
							new VariantHolder();
					recordsHolder.value = new TransientRecordSet();
					VariantHolder msgHolder = new VariantHolder();
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(ScanTableQueue.class)
							.list(
									warehouseUnitId, 
									queryParams, 
									recordsHolder, 
									msgHolder)) {
						// A failed list call becomes a RemoteException carrying the service's
						// message.
						throw new RemoteException((String) msgHolder.value);
					}
					return recordsHolder.value;
				}
			}
			wireWorker.setWorker(new RefreshWorker());
			class RefreshHook implements WireWorker.Hook {
				public void hook(Object parameters) {
					wireWorker.setHook(null);
					// Scrolling is stopped while the record list is swapped, then restarted below
					// if still needed.
					if (scrollTimer != null) {
						scrollTimer.cancel();
						scrollTimer = null;
					}
					RecordSet updated = (RecordSet) parameters;
					int newIndex = -1;
					// Starting from the current top row, finds the first old record whose key
					// (table id, doc type, doc unit id, doc number) is still in the new list and
					// makes its new position the top row, so the display continues from the same
					// entry.
					if (scrollIndex >= 0 && records != null) {
						for (int i = 0; i < records.recordCount(); i++) {
							int r = 
									(i + scrollIndex) % records.recordCount();
							Record rec = records.getRecord(r);
							int ix = updated.locate(0, 
									new String[] { 
											"SCAN_TBL_ID", 
											"TASK_DOC_TYPE", 
											"TASK_DOC_UNIT_ID", 
											"TASK_DOC_NUM" }, 
									new Object[] { 
											rec.getField(
													"SCAN_TBL_ID").getString(), 
											rec.getField(
													"TASK_DOC_TYPE").getString(), 
											rec.getField(
													"TASK_DOC_UNIT_ID").getNumber(), 
											rec.getField(
													"TASK_DOC_NUM").getString() }, 
									0);
							if (ix >= 0) {
								newIndex = ix;
								break;
							}
						}
					}
					records = updated;
					scrollIndex = newIndex;
					// If no old record survived, the view restarts at the first record; an empty
					// list keeps -1.
					if (scrollIndex < 0 && updated.recordCount() > 0) {
						scrollIndex = 0;
					}
					// If all records fit and the view is at the top, a single repaint is enough;
					// otherwise scrolling resumes.
					if (records.recordCount() <= visibleRows && 
							scrollIndex <= 0) {
						displayPanel.repaint();
					} else {
						scrollTimer = new Timer();
				    	scrollTimer.schedule(new ScrollTask(), 100L, 
				    			(long) scrollPeriod);
					}
				}
			}
			wireWorker.setHook(new RefreshHook());
			wireWorker.start();
		}
	}

}
