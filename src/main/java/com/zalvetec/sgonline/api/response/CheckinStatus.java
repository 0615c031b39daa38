package com.zalvetec.sgonline.api.response;

import java.util.List;

/** The daily check-in: whether it is on, the streak, rewards so far, today's state and the credited days. */
public class CheckinStatus {

    public boolean on;
    public int streak;
    public double totalRewards;
    public boolean todayDone;
    public List<Hist> history;

    /** A credited day: "shown" is its label, else "date" is shown. */
    public static class Hist {
        public String shown;
        public String date;
        public int streak;
        public double reward;
    }
}
