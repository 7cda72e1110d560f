// Stand-in for the request class of the TOP API tmall.mei.crm.callback.point.change, which the
// served com.taobao.api SDK (alibaba-dingtalk-service-sdk) lacks. It builds a real request for the
// served DefaultTaobaoClient: the answer to a point change record (record id, result, balance).
package com.taobao.api.request;

import com.taobao.api.ApiRuleException;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.internal.util.RequestCheckUtils;
import com.taobao.api.internal.util.TaobaoHashMap;
import com.taobao.api.response.TmallMeiCrmCallbackPointChangeResponse;

import java.util.Map;

public class TmallMeiCrmCallbackPointChangeRequest
    extends BaseTaobaoRequest<TmallMeiCrmCallbackPointChangeResponse> {

  private Long recordId;
  private Long result;
  private Long point;

  public Long getRecordId() {
    return recordId;
  }

  public void setRecordId(Long recordId) {
    this.recordId = recordId;
  }

  public Long getResult() {
    return result;
  }

  public void setResult(Long result) {
    this.result = result;
  }

  public Long getPoint() {
    return point;
  }

  public void setPoint(Long point) {
    this.point = point;
  }

  public String getApiMethodName() {
    return "tmall.mei.crm.callback.point.change";
  }

  public Map<String, String> getTextParams() {
    TaobaoHashMap params = new TaobaoHashMap();
    params.put("record_id", recordId);
    params.put("result", result);
    params.put("point", point);
    if (udfParams != null) {
      params.putAll(udfParams);
    }
    return params;
  }

  public Class<TmallMeiCrmCallbackPointChangeResponse> getResponseClass() {
    return TmallMeiCrmCallbackPointChangeResponse.class;
  }

  public void check() throws ApiRuleException {
    RequestCheckUtils.checkNotEmpty(recordId, "recordId");
    RequestCheckUtils.checkNotEmpty(result, "result");
  }
}
