package com.zalvetec.sgonline.api.response;

import java.util.List;

/**
 * The user's referrals: the code, whether referrals are on (else "appShareText" is shared), the
 * bonus per friend after a first deposit of "minDeposit", the friend's own bonus, the amount
 * earned and the invited friends.
 */
public class ReferralInfo {

    public boolean status;
    public String message;
    public String code;
    public boolean on;
    public String shareText;
    public String appShareText;
    public double bonus;
    public double minDeposit;
    public double friendBonus;
    public double earned;
    public List<Friend> friends;

    /** An invited friend; "status" is "paid" once the bonus was credited. */
    public static class Friend {
        public String name;
        public String mobile;
        public String status;
        public double depositAmt;
        public double bonusAmt;
    }
}
