package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * Prints a report on an object by its key: the data builder fetches parameters and detail, the
 * list file getter names the object type's report list (see {@link Report}). The application
 * installs its own builder and getters (see Extensions).
 */
public class ReportBuilder {
  public static ReportBuilder defaultInstance = new ReportBuilder();
  public static ReportDataBuildable defaultDataBuilder = null;
  public static ReportListFileGettable defaultListFileGetter = null;

  static {
    Extensions.install(ReportBuilder.class);
  }

  /** One print job, run with an entry of the object type's report list. */
  public interface Job {
    void run(HashMap entry) throws Exception;
  }

  /** A job printing the object with these keys; options hold its "objectType". */
  public Job build(final Object keys, final HashMap options) {
    return new Job() {
      @SuppressWarnings("unchecked")
      public void run(HashMap entry) throws Exception {
        String objectType = (String) options.get("objectType");
        if (defaultDataBuilder == null || defaultListFileGetter == null) {
          throw new IllegalStateException("No report data builder is installed for " + objectType);
        }
        VariantHolder<HashMap<String, Object>> parameters = new VariantHolder<HashMap<String, Object>>();
        VariantHolder<RecordSet> detail = new VariantHolder<RecordSet>();
        defaultDataBuilder.buildData(objectType, keys, (String) entry.get("name"), parameters, detail);
        Report.run(defaultListFileGetter.getListFile(objectType), (HashMap<String, String>) entry,
            parameters.value, detail.value);
      }
    };
  }
}
