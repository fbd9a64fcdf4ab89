// Stand-in for the ddtsdk SDK (see KLSDK): an order handed to its cashier.
package com.ddtsdk.model.data;

public class PaymentInfo {
    public int appid;
    public String appKey, agent, amount, billno, extrainfo, subject, istest, roleid, rolename, rolelevel, serverid, uid;

    public void setAppid(int v) { appid = v; }
    public void setAppKey(String v) { appKey = v; }
    public void setAgent(String v) { agent = v; }
    public void setAmount(String v) { amount = v; }
    public void setBillno(String v) { billno = v; }
    public void setExtrainfo(String v) { extrainfo = v; }
    public void setSubject(String v) { subject = v; }
    public void setIstest(String v) { istest = v; }
    public void setRoleid(String v) { roleid = v; }
    public void setRolename(String v) { rolename = v; }
    public void setRolelevel(String v) { rolelevel = v; }
    public void setServerid(String v) { serverid = v; }
    public void setUid(String v) { uid = v; }
}
