/*
 * A shared modal dialog builds an address from a chain of area combo boxes plus a free-text detail
 * field. buildDialog creates the single instance once, loads top-level areas through the remote
 * Area service, wires the listeners, and resets the selections on every call. Selecting an item in
 * any combo makes AreaComboItemListener drop deeper combos, fetch that item's children and append
 * one combo a level down. updateAddressText then rebuilds the result text and the addressValues
 * map from every current selection. Both edit methods preload the dialog, block on setVisible, and
 * hand back a result only when the confirm action closed it.
 */
package com.jalratro.crosslink.client;

import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AddressEditDialog
  extends JDialog
{
  /**
   * Created lazily by buildDialog and then reused by every caller, so the top-level area list is
   * fetched once; it is set back to null when that setup fails.
   */
  private static AddressEditDialog instance = null;

  /**
   * Set to true only by ConfirmAction; CancelAction and every buildDialog call set it back to
   * false, so an earlier confirm never carries into the next edit.
   */
  private boolean confirmed = false;
  /**
   * Holds the keys PROVINCE, CITY, DISTRICT, POSTCODE and ADDRESS. updateAddressText rebuilds all
   * of them except ADDRESS, which the result field's document listener keeps equal to that field's
   * text.
   */
  private HashMap<String, String> addressValues = new HashMap<String, String>();
  /**
   * Read once from the ADDRESS_EDITOR_AREA_TYPE system parameter and passed to every listChildren
   * call. Only "POSTCODE" and "ADMIN_AREA_CODE" fill named keys or match codes; any other value
   * leaves them unset.
   */
  private String areaType;
  /**
   * Put between joined address parts and stripped from the front of text in edit. The stripping
   * loops test for a non-empty separator first, so this empty value cannot make them spin.
   */
  private String separator = "";

  /**
   * The filler's preferred height is set to a quarter of the result field's preferred width before
   * pack, so the packed dialog starts with that much spare height below the input rows.
   */
  private void init()
  {
    this.initComponents();
    this.filler.setPreferredSize(new Dimension(0,
        this.addressField.getPreferredSize().width / 4));
    this.pack();

    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());
    // Enter fires confirmAction through the default button. Escape is mapped on the content pane
    // with WHEN_IN_FOCUSED_WINDOW, so it reaches cancelAction whichever child has focus.
    this.getRootPane().setDefaultButton(this.confirmButton);
    ((JComponent) this.getContentPane()).getInputMap(JComponent.
        WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ES");
    ((JComponent) this.getContentPane()).getActionMap().put("ES",
        this.cancelAction);
  }

  /**
   * Ownerless form, used by buildDialog when no Dialog or Frame is found among the parent's
   * ancestors.
   */
  public AddressEditDialog()
  {
    init();
  }

  public AddressEditDialog(Dialog owner)
  {
    super(owner);
    init();
  }

  public AddressEditDialog(Frame owner)
  {
    super(owner);
    init();
  }

  /**
   * Rebuilds the map and the result text from scratch; the clear drops keys set by combos that
   * have since been removed. The closing setText fires the result field's listener whenever the
   * text changes, and that listener puts ADDRESS back.
   */
  private void updateAddressText()
  {
    this.addressValues.clear();
    String addressText = "";

    // The top combo counts only while visible; buildDialog hides it when no top-level areas come
    // back.
    if (this.areaCombo.isVisible() && this.areaCombo.getSelectedItem() != null)
    {
      CodeValue selectedItem = (CodeValue) this.areaCombo.getSelectedItem();
      String code = (String) selectedItem.code;
      String value = (String) selectedItem.value;

      // At the top level the description becomes PROVINCE and the code becomes POSTCODE. Deeper
      // combos overwrite POSTCODE, so the final POSTCODE is the code of the deepest selected item.
      if (this.areaType.equals("POSTCODE"))
      {
        this.addressValues.put("PROVINCE", value);
        this.addressValues.put("POSTCODE", code);
      }
      else
      if (this.areaType.equals("ADMIN_AREA_CODE"))
      {
        this.addressValues.put("PROVINCE", value);
        this.addressValues.put("POSTCODE", code);
      }

      // Empty descriptions are skipped so the result never gets a doubled separator.
      if (value.length() > 0)
      {
        if (addressText.length() > 0)
          addressText += this.separator;
        addressText += value;
      }
    }

    // Components are visited in the order they were added, which follows the levels. The panel
    // alternates combos with gap panels, and only the combos are read.
    for (int i = 0; i < this.subAreaPanel.getComponentCount(); i++)
    {
      if (this.subAreaPanel.getComponent(i) instanceof JComboBox)
      {
        JComboBox subAreaCombo = (JComboBox) this.subAreaPanel.getComponent(i);
        if (subAreaCombo.getSelectedItem() != null)
        {
          CodeValue selectedItem = (CodeValue) subAreaCombo.getSelectedItem();
          String code = (String) selectedItem.code;
          String value = (String) selectedItem.value;

          if (this.areaType.equals("POSTCODE"))
          {
            // For the POSTCODE type the level comes from code length: a 4-character code sets
            // CITY, a 6-character code sets DISTRICT, and any other length sets neither but still
            // updates POSTCODE.
            if (code.length() == 4)
              this.addressValues.put("CITY", value);
            else
            if (code.length() == 6)
              this.addressValues.put("DISTRICT", value);
            this.addressValues.put("POSTCODE", code);
          }
          else
          if (this.areaType.equals("ADMIN_AREA_CODE"))
          {
            // The listener names each new combo one more than its parent's name, so the first
            // sub-area combo is named "1".
            int level = Integer.parseInt(subAreaCombo.getName());

            // A level-1 list in which no code ends in "00" is treated as level 2. For example,
            // codes "4501" and "4502" give DISTRICT, with CITY copied from PROVINCE. A list that
            // also contains "4500" stays at level 1 and sets CITY.
            if (level == 1)
            {
              DefaultComboBoxModel model = (DefaultComboBoxModel)
                  subAreaCombo.getModel();
              boolean hasNoZeroTail = true;

              for (int j = 0; j < model.getSize(); j++)
              {
                CodeValue elementAt = (CodeValue) model.getElementAt(j);
                String c = (String) elementAt.code;
                if (c.endsWith("00"))
                {
                  hasNoZeroTail = false;
                  break;
                }
              }

              if (hasNoZeroTail)
                level++;
            }

            // Levels above 2 set no named key; they only move POSTCODE deeper.
            if (level == 1)
              this.addressValues.put("CITY", value);
            else
            if (level == 2)
            {
              // CITY falls back to PROVINCE when no level-1 selection supplied one.
              if (!this.addressValues.containsKey("CITY"))
                this.addressValues.put("CITY", this.addressValues.get(
                    "PROVINCE"));
              this.addressValues.put("DISTRICT", value);
            }
            this.addressValues.put("POSTCODE", code);
          }

          if (value.length() > 0)
          {
            if (addressText.length() > 0)
              addressText += this.separator;
            addressText += value;
          }
        }
      }
    }

    // The detail text always goes last. With top "A", sub-area "B", detail "5 Lane" and the empty
    // separator, the result is "AB5 Lane".
    String detail = this.detailField.getText();
    if (detail.length() > 0)
    {
      if (addressText.length() > 0)
        addressText += this.separator;
      addressText += detail;
    }
    this.addressField.setText(addressText);
  }

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Marks the edit as confirmed and disposes the dialog. Disposing ends the modal setVisible(true)
   * in edit, which then reads confirmed.
   */
  private class ConfirmAction
    extends AbstractAction
  {
    ConfirmAction()
    {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      AddressEditDialog.this.confirmed = true;
      AddressEditDialog.this.dispose();
    }
  }

  private CancelAction cancelAction = new CancelAction();

  /**
   * Bound both to the cancel button and to Escape. It clears confirmed before disposing, so edit
   * returns null or false.
   */
  private class CancelAction
    extends AbstractAction
  {
    CancelAction()
    {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      AddressEditDialog.this.confirmed = false;
      AddressEditDialog.this.dispose();
    }
  }

  /**
   * Being modal, setVisible(true) in edit blocks until one of the two actions disposes the dialog.
   * The content pane stacks three rows: the input panel, the result panel and the buttons.
   */
  private void initComponents()
  {
    this.setModal(true);
    this.getContentPane().setLayout(new GridBagLayout());

    this.inputPanel = new JPanel();
    GridBagLayout inputPanelLayout = new GridBagLayout();
    inputPanelLayout.columnWidths = new int[]
        {
        5, 0, 0, 5};
    inputPanelLayout.rowHeights = new int[]
        {
        0, 0, 0, 0, 0, 5
    };
    this.inputPanel.setLayout(inputPanelLayout);
    this.inputPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("INPUT"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(this.inputPanel,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    this.areaLabel = new JLabel();
    this.areaLabel.setText(DataModel.getDefault().getLabel("AREA"));
    this.inputPanel.add(this.areaLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.areaCombo = new JComboBox();
    // The name "0" lets the listener parse this combo as level 0 and name its first child combo
    // "1".
    this.areaCombo.setName("0");
    this.areaCombo.addItemListener(new AreaComboItemListener());
    this.inputPanel.add(this.areaCombo,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.gapPanel = new JPanel();
    this.gapPanel.setLayout(new BorderLayout());
    // This 5-pixel height is copied into every gap panel that the listener places between sub-area
    // combos.
    this.gapPanel.setPreferredSize(new java.awt.Dimension(0, 5));
    this.inputPanel.add(this.gapPanel,
        new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // Starts empty. The listener adds each combo at row level*2 and its gap panel at row
    // level*2+1.
    this.subAreaPanel = new JPanel();
    GridBagLayout subAreaPanelLayout = new GridBagLayout();
    this.subAreaPanel.setLayout(subAreaPanelLayout);
    this.inputPanel.add(this.subAreaPanel,
        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.detailLabel = new JLabel();
    this.detailLabel.setText(DataModel.getDefault().getLabel("DETAIL"));
    this.inputPanel.add(this.detailLabel,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.detailField = new JTextField();
    this.inputPanel.add(this.detailField,
        new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // Its weighty of 1.0 takes all spare vertical space, which keeps the rows above pinned to the
    // top.
    this.filler = new JPanel();
    this.filler.setMinimumSize(new Dimension(5, 0));
    this.filler.setLayout(new BorderLayout());
    this.inputPanel.add(this.filler,
        new GridBagConstraints(2, 5, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.resultPanel = new JPanel();
    GridBagLayout resultPanelLayout = new GridBagLayout();
    resultPanelLayout.rowHeights = new int[]
        {
        0, 5
    };
    resultPanelLayout.columnWidths = new int[]
        {
        5, 0, 0, 5};
    this.resultPanel.setLayout(resultPanelLayout);
    this.resultPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("RESULT"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(this.resultPanel,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.resultLabel = new JLabel();
    this.resultLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
    this.resultPanel.add(this.resultLabel,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.addressField = new JTextField();
    // Fifty columns fix the preferred width that init uses to size the filler.
    this.addressField.setColumns(50);
    this.resultPanel.add(this.addressField,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.buttonPanel = new JPanel();
    FlowLayout buttonPanelLayout = new FlowLayout();
    buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
    this.buttonPanel.setLayout(buttonPanelLayout);
    this.getContentPane().add(this.buttonPanel,
        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.confirmButton = new JButton();
    this.confirmButton.setAction(this.confirmAction);
    this.buttonPanel.add(this.confirmButton);

    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.buttonPanel.add(this.cancelButton);
  }

  /**
   * The first call picks the owner: the parent itself if it is a Dialog or Frame, otherwise its
   * nearest Dialog or Frame ancestor, otherwise none. Later calls reuse that instance whatever
   * parent is passed, and only reset the selections, detail, flag, title, result label and
   * position.
   */
  public static AddressEditDialog buildDialog(Component parent,
                                              String title, String type)
  {
    if (instance == null)
    {
      if (parent instanceof Dialog)
      {
        instance = new AddressEditDialog((Dialog) parent);
      }
      else if (!(parent instanceof Frame))
      {
        Container searchedFrame = parent.getParent();
        while (searchedFrame != null &&
               !(searchedFrame instanceof Dialog) &&
               !(searchedFrame instanceof Frame))
          searchedFrame = searchedFrame.getParent();

        if (searchedFrame != null)
        {
          if (searchedFrame instanceof Dialog)
            instance = new AddressEditDialog((Dialog) searchedFrame);
          else
            instance = new AddressEditDialog((Frame) searchedFrame);
        }
        else
        {
          instance = new AddressEditDialog();
        }
      }
      else
      {
        instance = new AddressEditDialog((Frame) parent);
      }

      // Read only while building the instance, so it stays fixed for the instance's lifetime.
      instance.areaType = SysParameterHelper.getValue(
          "ADDRESS_EDITOR_AREA_TYPE");

      try
      {
        // A null parent code asks listChildren for the top-level areas. Results come back through
        // the VariantHolder arguments, and a false return leaves the message in errorInfo.
        Area areaProxy = new RMIProxy(Consumer.getDefaultConsumer().
                                             getSession()).newStub(
            Area.class);
        VariantHolder areas = new VariantHolder();
        areas.value = new TransientRecordSet();
        VariantHolder errorInfo = new VariantHolder();
        if (!areaProxy.listChildren(instance.areaType, null, areas, errorInfo))
          throw new Exception((String) errorInfo.value);

        RecordSet rs = (RecordSet) areas.value;
        if (rs.recordCount() != 0)
        {
          // Each record becomes a CodeValue pairing AREA_CODE with DESCRIPTION.
          Vector areaItems = new Vector();
          for (int i = 0; i < rs.recordCount(); i++)
          {
            areaItems.add(new CodeValue(rs.getRecord(i).getField(
                "AREA_CODE").getString(), rs.getRecord(i).getField(
                "DESCRIPTION").getString()));
          }
          instance.areaCombo.setModel(new DefaultComboBoxModel(areaItems));
        }
        else
        {
          // With no top-level areas, the whole area section is hidden. The combo keeps its default
          // empty model, so edit finds nothing to select.
          instance.areaLabel.setVisible(false);
          instance.areaCombo.setVisible(false);
          instance.subAreaPanel.setVisible(false);
          instance.gapPanel.setVisible(false);
        }
      }
      catch (Exception ex)
      {
        // Any remote failure is rethrown unchecked with only its message. Instance is cleared, so
        // the next call runs this setup again.
        instance = null;
        throw new RuntimeException(ex.getMessage());
      }

      // Listeners are attached only while building the instance, so reuse never stacks duplicates.
      // Every change to the detail text rebuilds the result.
      instance.detailField.getDocument().addDocumentListener(
          new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          instance.updateAddressText();
        }

        public void insertUpdate(DocumentEvent e)
        {
          instance.updateAddressText();
        }

        public void removeUpdate(DocumentEvent e)
        {
          instance.updateAddressText();
        }
      });

      // Keeps ADDRESS equal to the result field's text, whether the user typed it or
      // updateAddressText wrote it.
      instance.addressField.getDocument().addDocumentListener(
          new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          instance.addressValues.put("ADDRESS", instance.addressField.getText());
        }

        public void insertUpdate(DocumentEvent e)
        {
          instance.addressValues.put("ADDRESS", instance.addressField.getText());
        }

        public void removeUpdate(DocumentEvent e)
        {
          instance.addressValues.put("ADDRESS", instance.addressField.getText());
        }
      });
    }

    instance.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "EDITOR_OF"), new Object[]
                      {DataModel.getDefault().getCaption(title)}));
    // Clearing the top selection fires only a deselect event, for which the listener just
    // refreshes the text. The sub-area panel is then emptied from the end.
    instance.areaCombo.setSelectedIndex( -1);
    for (int i = instance.subAreaPanel.getComponentCount() - 1; i >= 0; i--)
    {
      instance.subAreaPanel.remove(i);
    }
    instance.detailField.setText("");
    instance.confirmed = false;
    // The title string doubles as the key for the result label.
    instance.resultLabel.setText(DataModel.getDefault().getLabel(title));
    instance.setLocationRelativeTo(parent);

    return instance;
  }

  /**
   * Presets the result field to currentAddress, overwriting any generated text. On confirm, the
   * trimmed text goes into out_newAddress; on cancel that holder is left untouched.
   */
  public static boolean edit(Component parent, String title, String type,
                             String currentAddress,
                             VariantHolder<String> out_newAddress)
  {
    AddressEditDialog dialog = buildDialog(parent, title, type);
    dialog.addressField.setText(currentAddress);
    dialog.setVisible(true);
    if (dialog.confirmed)
    {
      out_newAddress.value = dialog.addressField.getText().trim();
    }
    return dialog.confirmed;
  }

  /**
   * Maps the caller's POSTCODE back onto combo selections. Each matched description is stripped
   * from the front of ADDRESS, and what remains becomes the detail text.
   */
  public static HashMap<String, String> edit(Component parent, String title,
                                             String type,
                                             HashMap<String, String> addressValues)
  {
    AddressEditDialog dialog = buildDialog(parent, title, type);

    String postcodeString = addressValues.get("POSTCODE");
    String addressString = addressValues.get("ADDRESS");
    if (addressString == null)
      addressString = "";

    // Without a POSTCODE nothing is selected, and the whole ADDRESS becomes the detail.
    if (postcodeString != null && postcodeString.length() > 0)
    {
      int selectedIndex = -1;
      DefaultComboBoxModel model = (DefaultComboBoxModel)
          dialog.areaCombo.getModel();

      for (int i = 0; i < model.getSize(); i++)
      {
        CodeValue elementAt = (CodeValue) model.getElementAt(i);
        String code = (String) elementAt.code;
        String value = (String) elementAt.value;

        if (dialog.areaType.equals("POSTCODE"))
        {
        }
        else if (dialog.areaType.equals("ADMIN_AREA_CODE"))
        {
          // Trailing "00" pairs are removed so a broader code can match as a prefix: top code
          // "4500" becomes "45", which matches POSTCODE "450102". For the POSTCODE type the full
          // code is the prefix; any other type nulls the code, so nothing matches.
          while (code.endsWith("00"))
            code = code.substring(0, code.length() - 2);
        }
        else
        {
          code = null;
        }

        if (code != null && postcodeString.startsWith(code))
        {
          selectedIndex = i;
          // For example, ADDRESS "ProvXCityY5 Lane" with description "ProvX" leaves "CityY5 Lane",
          // and any leading separators are removed as well.
          if (addressString.startsWith(value))
          {
            addressString = addressString.substring(value.length());
            while (dialog.separator.length() > 0 &&
                   addressString.startsWith(dialog.separator))
              addressString = addressString.substring(dialog.separator.length());
          }
          break;
        }
      }
      // setSelectedIndex runs the listener synchronously, and the listener appends the next combo.
      // Because the loop below rereads the component count on every pass, it reaches combos as
      // they are created.
      if (selectedIndex >= 0)
        dialog.areaCombo.setSelectedIndex(selectedIndex);

      for (int i = 0; i < instance.subAreaPanel.getComponentCount(); i++)
      {
        if (dialog.subAreaPanel.getComponent(i) instanceof JComboBox)
        {
          JComboBox subAreaCombo = (JComboBox) dialog.subAreaPanel.getComponent(
              i);
          selectedIndex = -1;
          model = (DefaultComboBoxModel) subAreaCombo.getModel();
          boolean found = false;

          if (dialog.areaType.equals("ADMIN_AREA_CODE"))
          {
            int level = Integer.parseInt(subAreaCombo.getName());
            // At level 1 an exact code match is tried first; the prefix match below runs only if
            // none is found.
            if (level == 1)
            {
              for (int j = 0; j < model.getSize(); j++)
              {
                CodeValue elementAt = (CodeValue) model.getElementAt(j);
                String code = (String) elementAt.code;
                String value = (String) elementAt.value;
                if (postcodeString.equals(code))
                {
                  found = true;
                  selectedIndex = j;
                  if (addressString.startsWith(value))
                  {
                    addressString = addressString.substring(value.length());
                    while (dialog.separator.length() > 0 &&
                           addressString.startsWith(dialog.separator))
                      addressString = addressString.substring(dialog.separator.
                          length());
                  }
                  break;
                }
              }
            }
          }

          // Same prefix rule as the top combo, applied to this level's items.
          if (!found)
          {
            for (int j = 0; j < model.getSize(); j++)
            {
              CodeValue elementAt = (CodeValue) model.getElementAt(j);
              String code = (String) elementAt.code;
              String value = (String) elementAt.value;

              if (dialog.areaType.equals("POSTCODE"))
              {
              }
              else if (dialog.areaType.equals("ADMIN_AREA_CODE"))
              {
                while (code.endsWith("00"))
                  code = code.substring(0, code.length() - 2);
              }
              else
              {
                code = null;
              }

              if (code != null && postcodeString.startsWith(code))
              {
                selectedIndex = j;
                if (addressString.startsWith(value))
                {
                  addressString = addressString.substring(value.length());
                  while (dialog.separator.length() > 0 &&
                         addressString.startsWith(dialog.separator))
                    addressString = addressString.substring(dialog.separator.
                        length());
                }
                break;
              }
            }
          }
          // The first combo with no match ends the walk, leaving it and any deeper levels
          // unselected.
          if (selectedIndex >= 0)
          {
            subAreaCombo.setSelectedIndex(selectedIndex);
          }
          else
          {
            break;
          }
        }
      }
    }

    // Setting the leftover text fires the detail listener, which rebuilds the result.
    dialog.detailField.setText(addressString);

    dialog.updateAddressText();
    // Overwrites the generated text so the result field opens showing the caller's own ADDRESS.
    dialog.addressField.setText(addressValues.get("ADDRESS"));
    dialog.setVisible(true);

    // Returns a copy, so later reuse of the shared dialog cannot change the caller's map; returns
    // null on cancel.
    if (dialog.confirmed)
      return new HashMap<String, String>(dialog.addressValues);
    return null;
  }

  /**
   * Each combo gets its own listener. Only a SELECTED event rebuilds the deeper combos, but every
   * event refreshes the text.
   */
  private class AreaComboItemListener
    implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
        try
        {
          int level = Integer.parseInt(( (JComboBox) e.getSource()).getName());
          // Runs backwards so that removals do not shift indices still to be visited. It removes
          // combos and gap panels named with a level above the source combo's; unnamed components
          // are kept.
          for (int i = AddressEditDialog.this.subAreaPanel.
                 getComponentCount() - 1; i >= 0; i--)
          {
            String cname = AddressEditDialog.this.subAreaPanel.getComponent(i).
                getName();
            if (cname != null && cname.length() > 0 &&
                Integer.parseInt(cname) > level)
              AddressEditDialog.this.subAreaPanel.remove(i);
          }

          Area areaProxy = new RMIProxy(Consumer.getDefaultConsumer().
                                               getSession()).newStub(
              Area.class);
          VariantHolder areas = new VariantHolder();
          areas.value = new TransientRecordSet();
          VariantHolder errorInfo = new VariantHolder();
          // Fetches the children of the newly selected item's code.
          if (!areaProxy.listChildren(AddressEditDialog.this.areaType,
                                      (String) ( (CodeValue) e.getItem()).code,
                                      areas, errorInfo))
            throw new Exception((String) errorInfo.value);

          RecordSet rs = (RecordSet) areas.value;

          // An item with no children ends the chain at this level.
          if (rs.recordCount() > 0)
          {
            JComboBox newCombo = new JComboBox();
            // For example, a selection in the top combo (level 0) adds combo "1" at row 0 and its
            // gap at row 1; a selection in combo "1" adds combo "2" at rows 2 and 3.
            newCombo.setName(Integer.toString(level + 1));
            AddressEditDialog.this.subAreaPanel.add(newCombo,
                new GridBagConstraints(2, level * 2, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

            Vector areaItems = new Vector();
            for (int i = 0; i < rs.recordCount(); i++)
            {
              areaItems.add(new CodeValue(rs.getRecord(i).getField(
                  "AREA_CODE").getString(), rs.getRecord(i).getField(
                  "DESCRIPTION").getString()));
            }
            newCombo.setModel(new DefaultComboBoxModel(areaItems));
            // The new combo starts unselected, and its listener is attached afterwards, so this
            // reset does not trigger a fetch.
            newCombo.setSelectedIndex( -1);
            newCombo.addItemListener(new AreaComboItemListener());

            JPanel newPanel = new JPanel();
            newPanel.setName(Integer.toString(level + 1));
            newPanel.setPreferredSize(AddressEditDialog.this.gapPanel.
                                      getPreferredSize());
            AddressEditDialog.this.subAreaPanel.add(newPanel,
                new GridBagConstraints(2, level * 2 + 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));
          }

          // The panel must be laid out, revalidated and repainted for added or removed combos to
          // appear.
          AddressEditDialog.this.subAreaPanel.doLayout();
          AddressEditDialog.this.subAreaPanel.revalidate();
          AddressEditDialog.this.subAreaPanel.repaint();
        }
        catch (Exception ex)
        {
          // Remote failures are rethrown unchecked with only their message, out of the listener
          // call.
          throw new RuntimeException(ex.getMessage());
        }
      }

      AddressEditDialog.this.updateAddressText();
    }
  }

  private JComboBox areaCombo;
  private JPanel gapPanel;
  private JPanel filler;
  private JTextField detailField;
  /**
   * Holds combo and gap-panel pairs, each named with its level as a decimal string.
   */
  private JPanel subAreaPanel;
  private JLabel detailLabel;
  private JLabel areaLabel;
  private JButton cancelButton;
  private JButton confirmButton;
  private JPanel buttonPanel;
  private JPanel inputPanel;
  private JTextField addressField;
  private JLabel resultLabel;
  private JPanel resultPanel;
}
