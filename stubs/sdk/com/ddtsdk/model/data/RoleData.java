// Stand-in for the ddtsdk SDK (see KLSDK): the role the game reports.
package com.ddtsdk.model.data;

public class RoleData {
    public String scene_Id, roleid, rolename, rolelevel, zoneid, zonename, balance, vip, partyname, rolectime, rolelevelmtime;

    public void setScene_Id(String v) { scene_Id = v; }
    public void setRoleid(String v) { roleid = v; }
    public void setRolename(String v) { rolename = v; }
    public void setRolelevel(String v) { rolelevel = v; }
    public void setZoneid(String v) { zoneid = v; }
    public void setZonename(String v) { zonename = v; }
    public void setBalance(String v) { balance = v; }
    public void setVip(String v) { vip = v; }
    public void setPartyname(String v) { partyname = v; }
    public void setRolectime(String v) { rolectime = v; }
    public void setRolelevelmtime(String v) { rolelevelmtime = v; }
}
