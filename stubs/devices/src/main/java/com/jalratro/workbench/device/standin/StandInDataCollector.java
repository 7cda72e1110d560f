// Stand-in for a data collector driver: the collector's cradle leaves its records in the file
// named by "port", and the upload hands that file over.
package com.jalratro.workbench.device.standin;

import com.jalratro.workbench.device.DataCollector;

import java.io.File;
import java.io.FileNotFoundException;

public class StandInDataCollector extends StandInDevice implements DataCollector {

  public String uploadFile() throws Exception {
    if (port() == null) {
      throw new FileNotFoundException("No upload file (port) is set for data collector " + getId());
    }
    File file = new File(port());
    if (!file.isFile()) {
      throw new FileNotFoundException("Data collector " + getId() + " has left no file " + file);
    }
    return file.getAbsolutePath();
  }
}
