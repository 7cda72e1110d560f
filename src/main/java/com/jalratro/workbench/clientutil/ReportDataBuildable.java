/*
 * Declares the callback that fills a report's parameters and its detail rows through holders, so
 * one call can hand back both results.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * Builds the data of a report on an object (a document type with its key): the parameters and the
 * detail record set.
 */
public interface ReportDataBuildable {
  void buildData(String objectType, Object pkValue, String subType,
      VariantHolder<HashMap<String, Object>> params, VariantHolder<RecordSet> detail) throws Exception;
}
