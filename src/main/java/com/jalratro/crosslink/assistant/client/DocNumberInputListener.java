package com.jalratro.crosslink.assistant.client;

import com.jalratro.econnect.dataformat.RecordSet;

/**
 * 单据号输入监听器
 * 
 */
public interface DocNumberInputListener {
  /**
   * 输入单据号
   * 
   * @param docNumSet 单据号的记录集
   * @throws Exception 错误
   */
  public void input(RecordSet docNumSet) throws Exception;
}
