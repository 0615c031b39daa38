package com.zalvetec.sgonline.api.response;

import java.util.List;

/**
 * A page of the wallet statement: its rows (newest first), the balance, the number of rows in
 * the whole range, whether more pages follow, and the range's totals.
 */
public class Passbook {

    public boolean status;
    public String message;
    public List<Row> rows;
    public double wallet;
    public int total;
    public boolean hasMore;
    public Totals totals;

    /**
     * One entry: "dir" is "in", "out" or "none", "tone" "pending", "fail" or empty; "at" is
     * "dd-MM-yyyy hh:mm[:ss] a"; the balance goes from "before" to "after"; a charge of
     * "chargePercent" leaves "credited".
     */
    public static class Row {
        public String id;
        public String kind;
        public String dir;
        public String tone;
        public String title;
        public String sub;
        public String subPlain;
        public String at;
        public double amount;
        public double before;
        public double after;
        public double charge;
        public double chargePercent;
        public double credited;
    }

    /** Sums over the range; a negative "withdrawals" is a net refund. */
    public static class Totals {
        public Double opening;
        public Double closing;
        public double withdrawals;
        public double bets;
        public double wins;
        public double bonus;
        public double charges;
    }
}
