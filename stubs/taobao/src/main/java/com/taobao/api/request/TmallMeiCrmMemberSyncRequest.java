// Stand-in for the request class of the TOP API tmall.mei.crm.member.sync, which the served
// com.taobao.api SDK (alibaba-dingtalk-service-sdk) lacks. It builds a real request for the
// served DefaultTaobaoClient: member mobile, points, level and data version.
package com.taobao.api.request;

import com.taobao.api.ApiRuleException;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.internal.util.RequestCheckUtils;
import com.taobao.api.internal.util.TaobaoHashMap;
import com.taobao.api.response.TmallMeiCrmMemberSyncResponse;

import java.util.Map;

public class TmallMeiCrmMemberSyncRequest
    extends BaseTaobaoRequest<TmallMeiCrmMemberSyncResponse> {

  private String mobile;
  private Long point;
  private Long level;
  private Long version;

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public Long getPoint() {
    return point;
  }

  public void setPoint(Long point) {
    this.point = point;
  }

  public Long getLevel() {
    return level;
  }

  public void setLevel(Long level) {
    this.level = level;
  }

  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  public String getApiMethodName() {
    return "tmall.mei.crm.member.sync";
  }

  public Map<String, String> getTextParams() {
    TaobaoHashMap params = new TaobaoHashMap();
    params.put("mobile", mobile);
    params.put("point", point);
    params.put("level", level);
    params.put("version", version);
    if (udfParams != null) {
      params.putAll(udfParams);
    }
    return params;
  }

  public Class<TmallMeiCrmMemberSyncResponse> getResponseClass() {
    return TmallMeiCrmMemberSyncResponse.class;
  }

  public void check() throws ApiRuleException {
    RequestCheckUtils.checkNotEmpty(mobile, "mobile");
  }
}
