// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.model.data;

public class LoginMessageInfo {
    private final String result, msg, uid, gametoken, time, sessid;

    public LoginMessageInfo(String result, String msg, String uid, String gametoken, String time, String sessid) {
        this.result = result;
        this.msg = msg;
        this.uid = uid;
        this.gametoken = gametoken;
        this.time = time;
        this.sessid = sessid;
    }

    public String getResult() { return result; }
    public String getMsg() { return msg; }
    public String getUid() { return uid; }
    public String getGametoken() { return gametoken; }
    public String getTime() { return time; }
    public String getSessid() { return sessid; }
}
