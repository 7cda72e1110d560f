/*
 * Hook for processing one row of product label data; implementations may throw to signal failure.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.DataRow;

/*
 *  产品条码数据处理接口，对条码数据进行特定处理
 */
public interface ProductLabelDataHandle {
	public void handle(DataRow source) throws Exception;
}
