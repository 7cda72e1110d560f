// Stand-in for the nzf network SMS service client, which no registry serves. No SMS service is
// reachable from here: initial keeps the connection settings and sendMsg appends the message as
// one line (time, sender account, number, text) to a local outbox file, the one named by the
// system property nzf.sms.outbox (default sms-outbox.txt in the working folder), and answers "OK".
package nzf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsService {

  private String account;

  public void initial(String host, int port, String enterpriseId, String username,
      String password) {
    if (host == null || host.trim().length() == 0) {
      throw new IllegalArgumentException("No SMS service host given");
    }
    account = enterpriseId + "/" + username + "@" + host + ":" + port;
  }

  public String sendMsg(String toNumber, String content) throws IOException {
    if (account == null) {
      throw new IllegalStateException("SmsService.initial was not called");
    }
    if (toNumber == null || toNumber.trim().length() == 0) {
      return "ERROR no number";
    }
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + '\t' + account
        + '\t' + toNumber.trim() + '\t' + String.valueOf(content).replace('\n', ' ') + '\n';
    synchronized (SmsService.class) {
      try (Writer out = new OutputStreamWriter(new FileOutputStream(
          System.getProperty("nzf.sms.outbox", "sms-outbox.txt"), true), StandardCharsets.UTF_8)) {
        out.write(line);
      }
    }
    return "OK";
  }
}
