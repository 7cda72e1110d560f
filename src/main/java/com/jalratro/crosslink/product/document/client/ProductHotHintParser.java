/*
 * Supplies the hot-hint framework with product data by looking up the hint as a product number,
 * without the selection fallback. The hint is titled with the PRODUCT caption, and its detail view
 * opens the product class frame for the record's PROD_CLS_ID.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.client.HotHintBasicParser;
import com.jalratro.workbench.client.HotHintDetailDisplayable;
import com.jalratro.workbench.desktop.Workbench;

/**
 * 产品热提示解析器
 */
public class ProductHotHintParser extends HotHintBasicParser {
  /**
   * Returns null when the lookup fails, and the message is discarded.
   */
  protected Object getData(Object hint) {
    VariantHolder messageHolder = new VariantHolder();
    VariantHolder recordSetHolder = new VariantHolder();

    if (ProductHelper.getByNumber(hint, false, null, recordSetHolder, messageHolder))
      return ((RecordSet) recordSetHolder.value).getRecord(0);
    else
      return null;
  }

  protected String getTitle() {
	  return DataModel.getDefault().getCaption("PRODUCT");
  }

  protected HotHintDetailDisplayable getDisplayer() {
    return new HotHintDetailDisplayable() {
      public void display(Object hint) {
        // Each display looks the product up again through getData.
        Record productClassRecord = (Record) getData(hint);

        if (productClassRecord != null)
      	new ProductClassFrame().showByKey(Workbench.desktopFrame, productClassRecord.getField("PROD_CLS_ID").getNumber());
      }
    };
  }
}
