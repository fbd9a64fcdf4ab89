// Stand-in for the TalkingData game analytics SDK (see TalkingDataGA).
package com.tendcloud.tenddata;

public class TDGAAccount {
    public static String accountId;

    public static TDGAAccount setAccount(String id) {
        accountId = id;
        return new TDGAAccount();
    }
}
