package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 物品退货单管理UI
 * 
 */
public class ArticleReturnNoteFrame extends MasterDetailFrame
 {
  /**
   * 价格记录
   */
  private Record î = null;

  /**
   * 替代价格记录
   */
  private Record Ą = null;

  /**
   * 最后仓库ID
   */
  private BigDecimal Æ = null;

  /**
   * 最后商品类别ID
   */
  private BigDecimal ¤ = null;

  /**
   * 价值
   */
  private PriceValue i = null;

  private JPanel C;

  private JPanel s;

  private JLabel o;

  private JLabel B;

  /**
   * 当前列名
   */
  private String Ü = null;

  /**
   * 价格来源类型
   */
  private String ĉ = "";

  /**
   * 取不到价格时是否按零价处理
   */
  private boolean g = false;

  private boolean z;

  /**
   * 作废行动类
   */
  private class AbolishAction extends AbstractAction
   {
    AbolishAction()
     {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      if (JOptionPane.showConfirmDialog(
          ArticleReturnNoteFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), new String[]
           { DataModel.getDefault().getCaption("ARN") }), getTitle(),
          0, 3) != 0)
       {
        return;
       }
      M(á);
     }
   }

  /**
   * 复核行动类
   */
  private class CheckAction extends AbstractAction
   {
    CheckAction()
     {
      super(DataModel.getDefault().getCaption("CHECK"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(ë);
     }
   }

  /**
   * 结束收货行动类
   */
  private class CompleteReceiveAction extends AbstractAction
   {
    CompleteReceiveAction()
     {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "FINISH_ACTION"), new String[]
         { DataModel.getDefault().getCaption("RECEIVE") }), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(ô);
     }
   }

  /**
   * 确认行动类
   */
  private class ConfirmAction extends AbstractAction
   {
    ConfirmAction()
     {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(t);
     }
   }

  /**
   * 重做行动类
   */
  private class RedoAction extends AbstractAction
   {
    RedoAction()
     {
      super(DataModel.getDefault().getCaption("REDO"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(b);
     }
   }

  /**
   * 恢复收货行动类
   */
  private class RestartReceiveAction extends AbstractAction
   {
    RestartReceiveAction()
     {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "RESTART_ACTION"), new String[]
         { DataModel.getDefault().getCaption("RECEIVE") }), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(D);
     }
   }

  /**
   * 恢复行动类
   */
  private class ResumeAction extends AbstractAction
   {
    ResumeAction()
     {
      super(DataModel.getDefault().getCaption("RESUME"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(Ó);
     }
   }

  /**
   * 暂停行动类
   */
  private class SuspendAction extends AbstractAction
   {
    SuspendAction()
     {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(Û);
     }
   }

  /**
   * 取消复核行动类
   */
  private class UncheckAction extends AbstractAction
   {
    UncheckAction()
     {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
     }

    public void actionPerformed(ActionEvent e)
     {
      M(đ);
     }
   }

  /**
   * 计算价格
   * 
   * @param dataSet 数据集
   * 
   * @throws Exception 异常
   */
  private void M(DataSet dataSet) throws Exception
   {
    BigDecimal unitId = masterDataSet
        .getBigDecimal("UNIT_ID");
    BigDecimal warehouseId = masterDataSet
        .getBigDecimal("RCV_WAREH_ID");
    BigDecimal prodClsId = dataSet
        .getBigDecimal("PROD_CLS_ID");

    VariantHolder priceValueHolder = new VariantHolder();
    priceValueHolder.value = new PriceValue();
    VariantHolder errorHolder = new VariantHolder();

    // The server is queried only when the receiving warehouse or product class differs from the
    // previous call; otherwise the cached price in i is reused, so a changed unit or price source
    // alone does not trigger a new lookup.
    if (!warehouseId.equals(Æ)
        || !prodClsId.equals(¤))
     {
      // The price source code selects the lookup: PP purchase price, SP sales price, UC unit stock
      // cost, TP the LST_PRICE of the price record (falling back to the substitute record), and
      // any other value the retail price for the receiving warehouse.
      if (ĉ.equals("PP"))
       {
        PurchasePrice pp = (PurchasePrice) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(PurchasePrice.class);

        boolean success = pp.get(
            unitId, //
            Global.GLOBAL_ID, //
            "SP", //
            null, //
            prodClsId, //
            priceValueHolder, //
            errorHolder //
            );

        if (success)
          i = (PriceValue) priceValueHolder.value;
        else if (!g)
          throw new Exception((String) errorHolder.value);
        else
         {
          // Zero-price fallback: unit price 0 with discount rate 1 keeps FNL_PRICE equal to
          // UNIT_PRICE times DISC_RATE.
          i = (PriceValue) priceValueHolder.value;
          i.prodClsId = prodClsId;
          i.unitPrice = BigDecimal.ZERO;
          i.discountRate = BigDecimal.ONE;
          i.finalPrice = BigDecimal.ZERO;
         }

       }
      else if (ĉ.equals("SP"))
       {
        SalesPrice sp = (SalesPrice) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(SalesPrice.class);

        boolean success = sp.get(
            unitId, //
            Global.GLOBAL_ID, //
            "SP", //
            null, //
            prodClsId, //
            priceValueHolder, //
            errorHolder //
            );

        if (success)
          i = (PriceValue) priceValueHolder.value;
        else if (!g)
          throw new Exception((String) errorHolder.value);
        else
         {
          i = (PriceValue) priceValueHolder.value;
          i.prodClsId = prodClsId;
          i.unitPrice = BigDecimal.ZERO;
          i.discountRate = BigDecimal.ONE;
          i.finalPrice = BigDecimal.ZERO;
         }

       }
      else if (ĉ.equals("UC"))
       {
        StockCost stockCost = (StockCost) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(StockCost.class);

        VariantHolder costHolder = new VariantHolder();
        boolean success = stockCost.getByUnit(
            unitId, //
            Global.GLOBAL_ID, //
            prodClsId, //
            costHolder, //
            errorHolder //
            );

        if (success)
         {
          i = new PriceValue();
          i.unitPrice = (BigDecimal) costHolder.value;
          i.discountRate = BigDecimal.ONE;
          i.finalPrice = (BigDecimal) costHolder.value;
         }
        else if (!g)
          throw new Exception((String) errorHolder.value);
        else
         {
          // The stock cost lookup fills costHolder, not priceValueHolder, so the fallback starts
          // from the empty PriceValue created above.
          i = (PriceValue) priceValueHolder.value;
          i.prodClsId = prodClsId;
          i.unitPrice = BigDecimal.ZERO;
          i.discountRate = BigDecimal.ONE;
          i.finalPrice = BigDecimal.ZERO;
         }
       }
      else if (ĉ.equals("TP"))
       {

        i = new PriceValue();
        // If both the price record and the substitute record are null this dereference fails; TP
        // assumes at least one was loaded beforehand.
        i.unitPrice = (î != null) ? î
            .getField("LST_PRICE").getNumber() : Ą
            .getField("LST_PRICE").getNumber();
        i.discountRate = BigDecimal.ONE;
        i.finalPrice = (î != null) ? î
            .getField("LST_PRICE").getNumber() : Ą
            .getField("LST_PRICE").getNumber();

       }
      else
       {
        RetailPrice rp = (RetailPrice) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(RetailPrice.class);

        boolean success = rp.get(
            unitId, //
            warehouseId, //
            "PB", //
            prodClsId, //
            priceValueHolder, //
            errorHolder //
            );

        if (success)
          i = (PriceValue) priceValueHolder.value;
        else if (!g)
          throw new Exception((String) errorHolder.value);
        else
         {
          i = (PriceValue) priceValueHolder.value;
          i.prodClsId = prodClsId;
          i.unitPrice = BigDecimal.ZERO;
          i.discountRate = BigDecimal.ONE;
          i.finalPrice = BigDecimal.ZERO;
         }
       }
     }

    // Recorded only after a lookup succeeded or fell back, so a thrown error leaves the old cache
    // keys in place.
    Æ = warehouseId;
    ¤ = prodClsId;

    if (i != null)
     {
      dataSet.setBigDecimal("UNIT_PRICE",
          i.unitPrice);
      dataSet.setBigDecimal("DISC_RATE",
          i.discountRate);
      dataSet.setBigDecimal("FNL_PRICE",
          i.finalPrice);
     }
    else
     {
      // A null price writes zero to all three columns, including a discount rate of 0 rather than
      // 1.
      dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
      dataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
      dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
     }
   }

  /**
   * 重新计算价格
   * 
   * @param column 列
   */
  private void M(Column column)
   {
    // Re-entry guard: writing one price column fires this handler again for the dependent column;
    // the stored column name stops that nested call so the columns do not recalculate each other
    // in a loop. The finally block clears it even if a write throws.
    if (Ü != null)
      return;
    else
      Ü = column.getColumnName();

    try
     {
      DataSet dataSet = column.getDataSet();

      if (Ü.equals("UNIT_PRICE")
          || Ü.equals("DISC_RATE"))
       {
        if ((dataSet.isNull("UNIT_PRICE"))
            || (dataSet.isNull("DISC_RATE")))
         {
          dataSet.setAssignedNull("FNL_PRICE");
         }
        else
         {
          // Final price = unit price x discount rate, computed in double, so the result can carry
          // binary rounding, e.g. 10 x 0.9 gives 9.000000000000000222... rather than 9.
          dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(
              dataSet.getBigDecimal("UNIT_PRICE")
                  .doubleValue()
                  * dataSet.getBigDecimal("DISC_RATE")
                      .doubleValue()));
         }
       }

      if (Ü.equals("FNL_PRICE"))
       {
        if (dataSet.isNull("FNL_PRICE"))
         {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
         }
        else if (dataSet.isNull("UNIT_PRICE")
            || (dataSet.getBigDecimal("UNIT_PRICE")
                .doubleValue() == 0)) //如果UNIT_PRICE为空或零
         {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet
              .getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE",
              new BigDecimal(1));
         }
        else
         dataSet.setBigDecimal("DISC_RATE", new BigDecimal(
             dataSet.getBigDecimal("FNL_PRICE")
                 .doubleValue()
                 / dataSet.getBigDecimal("UNIT_PRICE")
                     .doubleValue()));
       }
     }
    finally
     {
      Ü = null;
     }
   }

  /**
   * 重新计算价值
   * 
   * @param column 列
   */
  private void N(Column column)
   {
    DataSet dataSet = column.getDataSet();
    String columnName = column.getColumnName();

    // Value is cleared whenever quantity or final price is null; otherwise it is recomputed only
    // when one of those two columns changed, as final price x quantity in double, e.g. 2.5 x 4 =
    // 10.
    if (dataSet.isNull("QTY")
        || dataSet.isNull("FNL_PRICE"))
     {
      dataSet.setAssignedNull("VAL");
     }
    else if (columnName.equals("QTY")
        || columnName.equals("FNL_PRICE"))
     {
      if (dataSet.isNull("FNL_PRICE"))
       {
        dataSet.setAssignedNull("VAL");
       }
      else
       dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
           "FNL_PRICE").doubleValue()
           * dataSet.getBigDecimal("QTY").doubleValue()));
     }
   }

  /**
   * 运行行动
   * 
   * @param action 行动
   */
  private void M(Action action)
   {
    // Row numbers are captured on the calling thread before the worker runs; rows is allocated
    // only for a multi-row selection, and its null value later selects the single-row path.
    final int[] selectedRows = listTable.getSelectedRows();
    final long currentRow = masterDataSet.getInternalRow();
    final long[] rows = (selectedRows.length > 1) ? new long[selectedRows.length]
        : null;

    worker.setWorker(new WireWorker.Worker()
     {
      public Object work() throws Throwable
       {
        // 1.生成方法名
        String methodName = "";
        // The action type is mapped to the name of an ArticleReturnNote method that takes a key, a
        // holder for the returned record sets and an error holder; an unmapped action leaves the
        // name empty and getMethod fails.
        if (action instanceof ArticleReturnNoteFrame.ConfirmAction)
          methodName = "confirm";
        else if (action instanceof ArticleReturnNoteFrame.RedoAction)
          methodName = "redo";
        else if (action instanceof ArticleReturnNoteFrame.CheckAction)
          methodName = "check";
        else if (action instanceof ArticleReturnNoteFrame.UncheckAction)
          methodName = "uncheck";
        else if (action instanceof ArticleReturnNoteFrame.SuspendAction)
          methodName = "suspend";
        else if (action instanceof ArticleReturnNoteFrame.ResumeAction)
          methodName = "resume";
        else if (action instanceof ArticleReturnNoteFrame.AbolishAction)
          methodName = "abolish";
        else if (action instanceof ArticleReturnNoteFrame.CompleteReceiveAction)
          methodName = "completeReceive";
        else if (action instanceof ArticleReturnNoteFrame.RestartReceiveAction)
          methodName = "restartReceive";

        // 2.找到方法
        Method method = ArticleReturnNote.class.getMethod(methodName,
            new Class[]
           { Object.class, VariantHolder.class, VariantHolder.class });

        // 3.获得实体集的holder
        VariantHolder setsHolder = new VariantHolder();
        // 4.获取错误的holder
        VariantHolder errorHolder = new VariantHolder();
        // 5.创建存根
        ArticleReturnNote stub = (ArticleReturnNote) new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(ArticleReturnNote.class);

        // Multi-row path: each selected row is visited so buildKey reads that row's key. Events
        // are disabled and masterLoading set so moving the cursor does not trigger the frame's
        // normal row-change handling.
        if (rows != null)
         {
          // 设置读取主表为真
          boolean savedLoading = masterLoading;
          masterLoading = true;
          // 禁用数据集事件
          masterDataSet.enableDataSetEvents(false);

          Object[] entitySetsArray = new Object[rows.length];

          try
           {
            for (int i = 0; i < rows.length; i++)
             {
              masterDataSet.goToRow(selectedRows[i]);
              // Internal row ids are stored because the hook must return to the same records after
              // the list may have been resorted or refreshed.
              rows[i] = masterDataSet.getInternalRow();
              // A fresh three-slot array is passed per call, with only the first set pre-created;
              // the server returns the entity sets through the same holder.
              TransientRecordSet[] sets = new TransientRecordSet[3];
              sets[0] = new TransientRecordSet();
              setsHolder.value = sets;

              if ((Boolean) method.invoke(stub, new Object[]
                 { buildKey(), setsHolder, errorHolder }))
                entitySetsArray[i] = setsHolder.value;
              else
                throw new RemoteException((String) errorHolder.value);
             }
           }
          finally
           {
            // Always restores the original cursor position, loading flag and events, even when a
            // call fails.
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = savedLoading;
            // 打开数据集事件
            masterDataSet.enableDataSetEvents(true);
           }

          return entitySetsArray;

         }

        // 6.用来保存实体set的holder
        TransientRecordSet[] sets = new TransientRecordSet[3];
        sets[0] = new TransientRecordSet();
        setsHolder.value = sets;

        // 7.将表单数据作为输入数据并调用方法
        if ((Boolean) method.invoke(stub, new Object[]
           { buildKey(), setsHolder, errorHolder }))
          return setsHolder.value;
        else
          throw new RemoteException((String) errorHolder.value);
       }
     });

    worker.setHook(new WireWorker.Hook()
     {
      public void hook(Object entitySets)
       {
        // The hook clears itself so it runs once for this action and is not reused by later worker
        // jobs.
        worker.setHook(null);

        if (rows != null)
         {
          // 保存上次读取主表的设置
          boolean savedLoading = masterLoading;
          masterLoading = true;
          // 禁用数据集事件
          masterDataSet.enableDataSetEvents(false);
          try
            {
            for (int i = 0; i < rows.length; i++)
             {
              // 移到对应的行
              masterDataSet.goToInternalRow(rows[i]);
              // Results are indexed in the same order as rows, so entitySets[i] belongs to the
              // record at rows[i].
              loadEntity((RecordSet[]) ((Object[]) entitySets)[i]);
             }
           }
          finally
           {
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = savedLoading;
            // 打开数据集事件
            masterDataSet.enableDataSetEvents(true);
           }
         }
        else
          loadEntity((RecordSet[]) entitySets);
        showStatus();
       }
     });

    worker.start();
   }

 }
