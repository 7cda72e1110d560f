package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbTable;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.intf.SysFunction;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class CounterFrame extends FunctionFrame {
  // Actions

  private FunctionAction functionAction = new FunctionAction();
  private HelpAction helpAction = new HelpAction();
  private SettleAction settleAction = new SettleAction();
  private PrepayAction prepayAction = new PrepayAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private ReprintAction reprintAction = new ReprintAction();
  private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();
  private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
  private HomeAction homeAction = new HomeAction();
  private DetailPriceAction detailPriceAction = new DetailPriceAction();
  private TotalValueAction totalValueAction = new TotalValueAction();
  private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();
  private DetailSellerChangeAction detailSellerChangeAction = new DetailSellerChangeAction();
  private TotalValueAdjustAction totalValueAdjustAction = new TotalValueAdjustAction();
  private RemarkAction remarkAction = new RemarkAction();
  private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
  private ResetAction resetAction = new ResetAction();
  private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();
  private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
  private VipSwitchAction vipSwitchAction = new VipSwitchAction();
  private PolicySwitchAction policySwitchAction = new PolicySwitchAction();
  private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();
  private HintSwitchAction hintSwitchAction = new HintSwitchAction();
  private PromotionPolicyAction promotionPolicyAction = new PromotionPolicyAction();
  private ActivatePolicyAction activatePolicyAction = new ActivatePolicyAction();
  private OtaApplyAction otaApplyAction = new OtaApplyAction();
  private OtaSelectAction otaSelectAction = new OtaSelectAction();
  private CustomerOrderAction customerOrderAction = new CustomerOrderAction();
  private BusinessStatusAction businessStatusAction = new BusinessStatusAction();

  // Components

  private JPanel mainPanel;
  private JLabel hintLabel;
  private JMenuItem functionMenuItem;
  private JMenuItem anchorMenuItem;
  private JMenuItem popupMenuItem;
  private JPopupMenu functionMenu2;
  private JTextField inputField;
  private JPanel bottomPanel;
  private JPanel scrollHolder;
  private JdbTable detailTable;
  private JButton actionButton;
  private JLabel accountLabel;

  // Variables

  private Date createDate;
  private boolean allowMissingPrice = false;
  private String currentKey;
  private String editMode = "U";
  private String counterState;
  private String giftCode;
  private HashMap<String, KeyStroke> keyMap = new HashMap(); // KeyCode => KeyStroke
  private HashMap<String, Action> actionMap = new HashMap(); // KeyCode => Action
  private String layoutSpec;
  private String extraLayoutSpec;
  private boolean cmaRequired = false;

  // Extended key codes and their handlers

  private ArrayList<String> keyList = new ArrayList(); // 按键代码列表

  private HashMap<String, Boolean> extraVisible = new HashMap(); // 按键代码 => 菜单项可见性（布尔类型）
  private HashMap<String, Action> actionIndex = new HashMap(); // 按键代码 => 动作
  private HashMap<String, CounterInlet[]> inletGroups =
      new HashMap(); // 按键代码 => 插座数组

  /**
   * 摆放面板.
   */
  private void layoutPanels() {
    //
    // Positions
    //

    double columnWeights[] = {0};
    int rowCount = 1;
    double rowWeights[] = {0};
    HashMap<JPanel, int[]> panelSpecs = new HashMap();

    if (layoutSpec == null || layoutSpec.length() == 0) {
      layoutSpec =
          "COLS=0,0,1,0,0;ROWS=0,0,1,0,0,0,0,0;"
              + "MAIN_TLB=0,0,5,1;TTL=0,1,3,1;KEYPAD=4,1,1,7;HINT=3,1,1,7;DTL=0,2,3,1;"
              + "TPP_DESC=0,3,3,1;CUST=0,4,1,1;SUM=1,4,1,1;PAY=2,4,1,1;"
              + "BIZ=0,5,2,1;STS=2,5,1,1;RMK=0,6,3,1;INPUT=0,7,3,1";
    }

    for (String spec : layoutSpec.split(";")) {
      String[] parts = spec.split("=");
      // Malformed entries, such as ones without '=' or with an empty name or value, are skipped
      // and never stop the layout.
      if (parts.length < 2) {
        continue;
      }
      parts[0] = parts[0].trim();
      parts[1] = parts[1].trim();
      if (parts[0].length() == 0 || parts[1].length() == 0) {
        continue;
      }

      String[] values = parts[1].split(",");

      if (parts[0].equalsIgnoreCase("COLS")) {
        // 列占比
        columnWeights = new double[values.length + 1];
        // The leading extra column always has weight 0, so configured weights start at index 1.
        // For example, COLS=0,0,1,0,0 gives {0,0,0,1,0,0}.
        columnWeights[0] = 0;
        for (int j = 1; j < columnWeights.length; j++) {
          columnWeights[j] = 0;
          try {
            columnWeights[j] = Double.parseDouble(values[j - 1]);
          } catch (Exception e) {
          }
        }
        continue;
      }

      if (parts[0].equalsIgnoreCase("ROWS")) {
        // 行高占比
        rowCount = values.length;
        // rowWeights gets one more entry than there are configured rows. That extra row holds
        // scrollHolder and is forced to weight 0 below. Reading values[rowCount] for it fails and
        // leaves 0.
        rowWeights = new double[rowCount + 1];
        for (int j = 0; j < rowWeights.length; j++) {
          rowWeights[j] = 0;
          try {
            rowWeights[j] = Double.parseDouble(values[j]);
          } catch (Exception e) {
          }
        }
        rowWeights[rowWeights.length - 1] = 0;
        continue;
      }

      // Panel entries need x,y,width,height. Unparseable or non-positive values leave the -1
      // sentinels, and the entry is dropped by the next check.
      if (values.length < 4) {
        continue;
      }

      //
      // 位置信息
      //

      int x = -1;
      int y = -1;
      int width = -1;
      int height = -1;

      try {
        x = Integer.parseInt(values[0]);
        y = Integer.parseInt(values[1]);
        width = Integer.parseInt(values[2]);
        height = Integer.parseInt(values[3]);
      } catch (Exception e) {
      }

      if (x < 0 || y < 0 || width <= 0 || height <= 0) {
        continue;
      }

      // 首列面板（最后一行除外）向右多占一列，其余面板右移一列
      if (x == 0 && y != rowCount - 1) {
        width++;
      } else {
        x++;
      }

      JPanel panel = panelByKey(parts[0]);
      if (panel != null) {
        panelSpecs.put(panel, new int[] {x, y, width, height});
      }
    }

    // 底部面板放在第一列最后一行
    panelSpecs.put(bottomPanel, new int[] {0, rowCount - 1, 1, 1});

    //
    // Font Scales
    //

    HashMap<JPanel, Double> fontScaleTable = new HashMap();
    if (extraLayoutSpec != null && extraLayoutSpec.length() > 0) {
      for (String extraSpec : extraLayoutSpec.split(";")) {
        String[] parts = extraSpec.split("=");
        if (parts.length < 2) {
          continue;
        }
        parts[0] = parts[0].trim();
        parts[1] = parts[1].trim();
        if (parts[0].length() == 0 || parts[1].length() == 0) {
          continue;
        }

        JPanel panel = panelByKey(parts[0]);
        if (panel != null) {
          double fontScale = -1.0;
          try {
            fontScale = Double.parseDouble(parts[1]);
          } catch (Exception e) {
          }
          // A missing, unparseable or negative font scale falls back to 1.0, which is the unscaled
          // size.
          if (fontScale < 0) {
            fontScale = 1.0;
          }
          fontScaleTable.put(panel, fontScale);
        }
      }
    }

    //
    // Layout
    //

    GridBagLayout layout = new GridBagLayout();
    getContentPane().setLayout(layout);
    layout.columnWeights = columnWeights;
    layout.rowWeights = rowWeights;

    for (JPanel panel : panelSpecs.keySet()) {
      int[] spec = panelSpecs.get(panel);
      getContentPane()
          .add(
              panel,
              new GridBagConstraints(
                  spec[0],
                  spec[1],
                  spec[2],
                  spec[3],
                  0.0,
                  0.0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.BOTH,
                  new Insets(0, 0, 0, 0),
                  0,
                  0));
    }

    // scrollHolder sits alone in the extra last row and spans every column, including the leading
    // one.
    getContentPane()
        .add(
            scrollHolder,
            new GridBagConstraints(
                0,
                rowWeights.length - 1,
                columnWeights.length,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));

    //
    // Scale fonts
    //

    for (JPanel panel : fontScaleTable.keySet()) {
      double fontScale = fontScaleTable.get(panel);
      scaleFonts(panel, fontScale);
    }
  }

  /**
   * 创建或重建键盘事件绑定.
   */
  private void buildKeyBindings() {
    HashMap keys = new HashMap();
    ArrayList specifiedKeys = new ArrayList();
    int rows = Integer.MAX_VALUE;
    int cols = Integer.MAX_VALUE;

    // An optional "{ROWS=n;COLUMNS=m}" header in front of giftCode sets the hint grid shape. The
    // header is stripped from giftCode, so a later rebuild does not read it again. A non-numeric
    // value throws NumberFormatException from Integer.parseInt.
    if (giftCode != null && giftCode.length() > 0 && giftCode.charAt(0) == '{') {
      int pos = giftCode.indexOf('}');
      if (pos > 0) {
        String header = giftCode.substring(1, pos).trim();
        giftCode = giftCode.substring(pos + 1);
        for (String param : header.split(";")) {
          String[] pair = param.split("=");
          if (pair.length > 1) {
            pair[0] = pair[0].trim();
            pair[1] = pair[1].trim();
            if (pair[0].equalsIgnoreCase("ROWS")) {
              rows = Integer.parseInt(pair[1]);
            } else if (pair[0].equalsIgnoreCase("COLUMNS")) {
              cols = Integer.parseInt(pair[1]);
            }
          }
        }
      }
    }

    if (cols < 1) {
      cols = 1;
    }
    if (rows < 1) {
      rows = 1;
    }
    // 行数与列数须且只须指定其一，否则按单列排列
    if ((rows == Integer.MAX_VALUE) == (cols == Integer.MAX_VALUE)) {
      cols = 1;
      rows = Integer.MAX_VALUE;
    }

    if (giftCode != null && giftCode.length() > 0) { // 有专门的配置
      String[] specs = giftCode.split(";");
      for (String spec : specs) {
        // Entries with no '=' or with nothing after it are ignored. Only well-formed entries count
        // as specified keys.
        if (spec.length() == 0 || spec.indexOf('=') < 0 || spec.indexOf('=') == spec.length() - 1) {
          continue;
        }
        int pos = spec.indexOf('=');
        String key = spec.substring(0, pos);
        keys.put(key, spec.substring(pos + 1));
        specifiedKeys.add(key);
      }
    }

    //
    // Fill keys map
    //

    String[] convKeys = {
      "OP", "HL", "ST", "AP", "SP", "RP", "RE", "RC", "HM", "PC", "LA", "SC", "LM", "TV", "TA", "RM",
      "CO", "CL", "DL", "DP", "VP", "OA", "OE", "BS", "^P", "^V", "^M", "^S", "^T", "^CD"
    };
    String[] defKeys = new String[convKeys.length];
    defKeys[0] = "ALT+F1";
    defKeys[1] = "F1";
    defKeys[2] = "F2";
    // A null default means the code has no key unless the configuration gives one.
    defKeys[3] = null;
    defKeys[4] = "F3";
    defKeys[5] = "F4";
    defKeys[6] = "F5";
    defKeys[7] = "F6";
    defKeys[8] = "F7";
    defKeys[9] = "F8";
    defKeys[10] = null;
    defKeys[11] = null;
    defKeys[12] = "F10";
    defKeys[13] = "ALT+F8";
    defKeys[14] = null;
    defKeys[15] = "F9";
    defKeys[16] = null;
    defKeys[17] = "F11";
    defKeys[18] = "F12";
    defKeys[19] = null;
    defKeys[20] = null;
    defKeys[21] = null;
    defKeys[22] = null;
    defKeys[23] = "SHF+F2";
    defKeys[24] = "SHF+F3";
    defKeys[25] = "SHF+F4";
    defKeys[26] = "SHF+F5";
    defKeys[27] = "SHF+F6";
    defKeys[28] = "SHF+F7";
    defKeys[29] = "SHF+F8";

    Action[] convActions = {
      functionAction,
      helpAction,
      settleAction,
      prepayAction,
      suspendAction,
      reprintAction,
      resumeAction,
      readCustomerAction,
      homeAction,
      detailPriceAction,
      detailValueAdjustAction,
      detailSellerChangeAction,
      detailRemarkAction,
      totalValueAction,
      totalValueAdjustAction,
      remarkAction,
      customerOrderAction,
      resetAction,
      deleteDetailAction,
      promotionPolicyAction,
      activatePolicyAction,
      otaApplyAction,
      otaSelectAction,
      businessStatusAction,
      printSwitchAction,
      vipSwitchAction,
      policySwitchAction,
      giftingSwitchAction,
      hintSwitchAction,
      openCashDrawerAction
    };

    if (keyList.size() > 0) { // 添加扩展按键代码
      String[] extKeys = new String[convKeys.length + keyList.size()];
      System.arraycopy(convKeys, 0, extKeys, 0, convKeys.length);
      for (int j = 0; j < keyList.size(); j++) {
        extKeys[convKeys.length + j] = (String) keyList.get(j);
      }
      convKeys = extKeys;

      // Extended codes get no default key stroke, so they are bound only when giftCode names a key
      // for them.
      String[] extDefKeys = new String[defKeys.length + keyList.size()];
      System.arraycopy(defKeys, 0, extDefKeys, 0, defKeys.length);
      defKeys = extDefKeys;

      Action[] extActions = new Action[convActions.length + keyList.size()];
      System.arraycopy(convActions, 0, extActions, 0, convActions.length);
      for (int j = 0; j < keyList.size(); j++) {
        // Extended actions are looked up through actionIndex by the same code held in keyList.
        extActions[convActions.length + j] = actionIndex.get(keyList.get(j));
      }
      convActions = extActions;
    }

    HashMap codes = new HashMap(); // KeyCode => KeyStroke text
    for (int j = 0; j < convKeys.length; j++) {
      String code = convKeys[j];
      String text = (String) keys.get(code);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(text);
      // A configured text that does not parse disables the code completely. It does not fall back
      // to the default key. The default is used only when nothing was configured.
      if (ks == null) {
        if (text != null) {
          continue;
        }
        text = defKeys[j];
        if (text == null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(text);
      }
      codes.put(code, text);
      keyMap.put(code, ks);
      actionMap.put(code, convActions[j]);
    }

    // If any keys were configured, only those codes appear in the hint, in configuration order.
    // Otherwise every known code appears, in array order.
    String[] usedCodes = null;
    if (specifiedKeys.size() > 0) {
      usedCodes = (String[]) specifiedKeys.toArray(new String[0]);
    } else {
      usedCodes = convKeys;
    }

    // Only ROWS was given, so the column count is derived by a ceiling division over the codes
    // that actually have both a key and an action. For example, 7 such codes with ROWS=2 give 4
    // columns.
    if (cols == Integer.MAX_VALUE) {
      int count = 0;
      for (int j = 0; j < usedCodes.length; j++) {
        String text = (String) codes.get(usedCodes[j]);
        Action cmd = actionMap.get(usedCodes[j]);
        if (text == null || cmd == null) {
          continue;
        }
        count++;
      }

      cols = count / rows + (count % rows == 0 ? 0 : 1);
    }

    //
    // Build hint label
    //

    StringBuffer hintText = new StringBuffer("<HTML><TABLE BORDER=\"0\" CELLSPACING=\"0\" CELLPADDING=\"0\">");
    int count = 0;
    for (int j = 0; j < usedCodes.length; j++) {
      String text = (String) codes.get(usedCodes[j]);
      Action cmd = actionMap.get(usedCodes[j]);
      if (text == null || cmd == null) {
        continue;
      }
      if (count == 0) {
        hintText.append("<TR>");
      }
      hintText.append("<TD>" + text + DataModel.getDefault().promptSymbol + "</TD>");
      hintText.append("<TD>" + cmd.getValue(Action.SHORT_DESCRIPTION) + "</TD>");
      count++;
      // A row is closed once cols cells are filled. Between cells, a spacer cell keeps the entries
      // apart.
      if (count >= cols) {
        hintText.append("</TR>");
        count = 0;
      } else {
        hintText.append("<TD>&nbsp</TD>");
      }
    }
    // This closes a partly filled last row.
    if (count > 0) {
      hintText.append("</TR>");
    }
    hintText.append("</TABLE></HTML>");
    hintLabel.setText(hintText.toString());

    // Bracketed keys such as "[name]=ALT+X" bind a key directly to a system function, under the
    // code "function@name". They are not listed in the hint.
    for (String specKey : (Set<String>) keys.keySet()) {
      String param = (String) keys.get(specKey);
      specKey = specKey.trim();
      if (!specKey.startsWith("[") || !specKey.endsWith("]")) {
        continue;
      }
      String funcName = specKey.substring(1, specKey.length() - 1);
      if (funcName.length() == 0) {
        continue;
      }

      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(param);
      if (ks == null) {
        continue;
      }

      String code = "function@" + funcName;
      keyMap.put(code, ks);

      actionMap.put(
          code,
          new AbstractAction() {
            private String funcName_ = funcName;
            private boolean loaded = false;
            String module = "";
            String method = "";
            String parm = "";
            boolean selfCheck = false;
            String privId = "";

            public void actionPerformed(ActionEvent event) {
              // The function definition is fetched once, on first use. If the call throws, loaded
              // stays false and the next key press tries again.
              if (!loaded) {
                SysFunction sysFunction =
                    (SysFunction)
                        new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(SysFunction.class);
                VariantHolder funcRecSetH = new VariantHolder();
                funcRecSetH.value = new TransientRecordSet();
                VariantHolder callerInfoH = new VariantHolder();
                try {
                  if (sysFunction.get(funcName_, funcRecSetH, callerInfoH)) {
                    RecordSet recSet = (RecordSet) funcRecSetH.value;
                    Record funcRec = recSet.getRecord(0);
                    selfCheck = BoolStr.getBoolean(funcRec.getField("PRIV_SELF_CHK").getString());
                    privId = funcRec.getField("PRIV_ID").getString();
                    // The launch parameters are filled only when no self check is required or the
                    // user passes the privilege check. Otherwise they keep their empty initial
                    // values.
                    if (!selfCheck
                        || SysUserPaHelper.validate(
                            new BigDecimal[] {
                              (BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"),
                              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")
                            },
                            privId,
                            Global.UNKNOWN_ID,
                            callerInfoH)) {
                      module = funcRec.getField("MODULE").getString();
                      method = funcRec.getField("METHOD").getString();
                      parm = funcRec.getField("PARM_STR").getString();
                    }
                  }
                  // This is set even when the function is not found or the check fails, so a
                  // negative result is cached as well.
                  loaded = true;
                } catch (Exception e) {
                }
              }
              Workbench.launchFunction(module, method, parm);
            }
          });
    }
  }

  /** 绑定键盘事件. */
  private void bindKeys() {
    InputMap inputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap actionMap2 = ((JComponent) getContentPane()).getActionMap();

    // Every binding is also registered on the detail table for when it is an ancestor of the
    // focused component. This lets the frame keys work while the table or its editors hold the
    // focus.
    InputMap inputMap3 = detailTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap3 = detailTable.getActionMap();

    // Only codes present in actionMap are bound. keyMap and actionMap are always filled together
    // in buildKeyBindings.
    for (String code : actionMap.keySet()) {
      inputMap.put(keyMap.get(code), code);
      actionMap2.put(code, actionMap.get(code));

      inputMap3.put(keyMap.get(code), code);
      actionMap3.put(code, actionMap.get(code));
    }
  }

  /** 清除键盘绑定. */
  private void clearKeyBindings() {
    ((JComponent) getContentPane()).getInputMap().clear();
  }

  /** 向弹出菜单添加可见的扩展动作菜单项. */
  private void addExtraMenuItems() {
    // Extra items go directly after anchorMenuItem. Incrementing the index keeps them in keyList
    // order.
    int index = functionMenu2.getComponentIndex(anchorMenuItem) + 1;
    for (int j = 0; j < keyList.size(); j++) {
      String keyCode = keyList.get(j);
      // Each code in keyList needs an entry in extraVisible. A missing entry fails when the null
      // Boolean is unboxed.
      if (((Boolean) extraVisible.get(keyCode)).booleanValue()) {
        JMenuItem item = new JMenuItem(actionIndex.get(keyCode));
        functionMenu2.insert(item, index++);
      }
    }
  }

  /** 依次执行插座组中的插座，任一失败即停止. */
  private boolean runInlets(String inletGroupName) {
    // An unknown group name counts as success, so callers can run optional groups without checking
    // first.
    CounterInlet[] inlets = (CounterInlet[]) inletGroups.get(inletGroupName);
    if (inlets == null) {
      return true;
    }
    boolean success = true;
    for (CounterInlet inlet : inlets)
      { if (!(success = inlet.execute())) {
        break;
      } }
    return success;
  }
}
