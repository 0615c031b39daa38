package com.zalvetec.sgonline.api.files;

import com.zalvetec.sgonline.api.response.AddMoney;
import com.zalvetec.sgonline.api.response.Admin;
import com.zalvetec.sgonline.api.response.AppText;
import com.zalvetec.sgonline.api.response.BankHistory;
import com.zalvetec.sgonline.api.response.Banner;
import com.zalvetec.sgonline.api.response.Festival;
import com.zalvetec.sgonline.api.response.BidHistory;
import com.zalvetec.sgonline.api.response.Chart;
import com.zalvetec.sgonline.api.response.ChatConfig;
import com.zalvetec.sgonline.api.response.CheckinStatus;
import com.zalvetec.sgonline.api.response.Games;
import com.zalvetec.sgonline.api.response.GetUPI;
import com.zalvetec.sgonline.api.response.IdeaSent;
import com.zalvetec.sgonline.api.response.KgGames;
import com.zalvetec.sgonline.api.response.KsStatus;
import com.zalvetec.sgonline.api.response.MyPermissions;
import com.zalvetec.sgonline.api.response.Notice;
import com.zalvetec.sgonline.api.response.Passbook;
import com.zalvetec.sgonline.api.response.PlayGames;
import com.zalvetec.sgonline.api.response.PlayKgGames;
import com.zalvetec.sgonline.api.response.Profile;
import com.zalvetec.sgonline.api.response.Rate;
import com.zalvetec.sgonline.api.response.ReferralInfo;
import com.zalvetec.sgonline.api.response.Register;
import com.zalvetec.sgonline.api.response.Services;
import com.zalvetec.sgonline.api.response.TimesNowKg;
import com.zalvetec.sgonline.api.response.UserLogin;
import com.zalvetec.sgonline.api.response.Winners;
import com.zalvetec.sgonline.api.response.WithLimit;
import com.zalvetec.sgonline.api.response.Withdraw;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The backend's endpoints. Each path is the method name under the base URL; calls with arguments
 * post them as form fields. "mobile" is the user's number, "session" the session id kept in
 * prefs (usessid), "token" the push token, "device" the device id.
 */
public interface Api {

    // Account

    /** Logs in; "version" is the app's versionCode. */
    @FormUrlEncoded
    @POST("usrLogin")
    Call<UserLogin> usrLogin(@Field("mobile") String mobile, @Field("password") String password,
                             @Field("token") String token, @Field("session") String session,
                             @Field("device") String device, @Field("version") String version);

    /** Sends a one-time code to the mobile. */
    @FormUrlEncoded
    @POST("createKey")
    Call<AddMoney> createKey(@Field("mobile") String mobile);

    /** Checks a one-time code (SMS code or the key the admin gave). */
    @FormUrlEncoded
    @POST("dcreateKey")
    Call<AddMoney> dcreateKey(@Field("mobile") String mobile, @Field("otp") String otp);

    /** "true" when the mobile is free to register. */
    @FormUrlEncoded
    @POST("checkUser")
    Call<AddMoney> checkUser(@Field("mobile") String mobile);

    /** Sends a registration SMS code to the mobile. */
    @FormUrlEncoded
    @POST("tempOTP")
    Call<AddMoney> tempOTP(@Field("mobile") String mobile);

    /** Registers without a code (admin setting rotp "3"). */
    @FormUrlEncoded
    @POST("registerUser")
    Call<Register> registerUser(@Field("name") String name, @Field("mobile") String mobile,
                                @Field("password") String password, @Field("device") String device,
                                @Field("email") String email, @Field("token") String token,
                                @Field("session") String session, @Field("referral") String referral);

    /** Registers after the SMS code (admin setting rotp "2"). */
    @FormUrlEncoded
    @POST("registerNewUser")
    Call<Register> registerNewUser(@Field("name") String name, @Field("mobile") String mobile,
                                   @Field("password") String password, @Field("device") String device,
                                   @Field("email") String email, @Field("token") String token,
                                   @Field("session") String session, @Field("otp") String otp,
                                   @Field("referral") String referral);

    /** Binds this device to the account after an SMS code. */
    @FormUrlEncoded
    @POST("registerOED")
    Call<Register> registerOED(@Field("device") String device, @Field("session") String session,
                               @Field("token") String token, @Field("mobile") String mobile,
                               @Field("otp") String otp);

    /** Binds this device to the account once dcreateKey accepted the key. */
    @FormUrlEncoded
    @POST("registerED")
    Call<Register> registerED(@Field("device") String device, @Field("session") String session,
                              @Field("token") String token, @Field("mobile") String mobile);

    /** Saves a new password once dcreateKey accepted the code sent to the mobile. */
    @FormUrlEncoded
    @POST("changePassword")
    Call<AddMoney> changePassword(@Field("mobile") String mobile, @Field("password") String password);

    @FormUrlEncoded
    @POST("sendProfile")
    Call<Profile> sendProfile(@Field("mobile") String mobile, @Field("session") String session);

    @FormUrlEncoded
    @POST("getMyPermissions")
    Call<MyPermissions> getMyPermissions(@Field("mobile") String mobile, @Field("session") String session);

    /** Latest build; "devopts" is "1" when developer options are on. */
    @FormUrlEncoded
    @POST("getVer")
    Call<GetUPI> getVer(@Field("device") String device, @Field("devopts") String devopts);

    // Settings and texts

    @GET("getAdmin")
    Call<Admin> getAdmin();

    /** "false" when the date (dd-MM-yyyy) is not the server's date. */
    @FormUrlEncoded
    @POST("getUserData")
    Call<Services> getUserData(@Field("date") String date);

    @FormUrlEncoded
    @POST("getAppText")
    Call<AppText> getAppText(@Field("key") String key);

    @GET("getShare")
    Call<Withdraw> getShare();

    @GET("getNotices")
    Call<List<Notice>> getNotices();

    @GET("getBanner")
    Call<Banner> getBanner();

    @GET("getFestival")
    Call<Festival> getFestival();

    @FormUrlEncoded
    @POST("chatConfig")
    Call<ChatConfig> chatConfig(@Field("lang") String lang);

    @FormUrlEncoded
    @POST("chatConfigFor")
    Call<ChatConfig> chatConfigFor(@Field("lang") String lang, @Field("mobile") String mobile,
                                   @Field("session") String session);

    // Markets and bets

    @GET("getKgGames")
    Call<List<KgGames>> getKgGames();

    /** Starline slots. */
    @GET("getGamesStar")
    Call<List<Games>> getGamesStar();

    /** Jackpot slots. */
    @GET("getGamesNames")
    Call<List<Games>> getGamesNames();

    /** Whether Starline and Jackpot run today. */
    @GET("getKsStaus")
    Call<KsStatus> getKsStaus();

    /** The market's live state, sent in "date". */
    @FormUrlEncoded
    @POST("timesNowKg")
    Call<TimesNowKg> timesNowKg(@Field("market") String market);

    /** One bid on a slot; "game" is the game code ("ab" Jackpot, "ks" Starline). */
    @FormUrlEncoded
    @POST("sendGames")
    Call<PlayGames> sendGames(@Field("mobile") String mobile, @Field("session") String session,
                              @Field("points") String points, @Field("slot") String slot,
                              @Field("number") String number, @Field("game") String game);

    /** Places a batch of bets, given as a JSON array. */
    @FormUrlEncoded
    @POST("gamesDelete")
    Call<PlayKgGames> gamesDelete(@Field("bets") String bets);

    @FormUrlEncoded
    @POST("getBidHis")
    Call<List<BidHistory>> getBidHis(@Field("mobile") String mobile, @Field("session") String session);

    @FormUrlEncoded
    @POST("getWinns")
    Call<List<Winners>> getWinns(@Field("mobile") String mobile, @Field("session") String session);

    /** Past results of a market ("kg") or a Starline ("ks") or Jackpot ("ab") slot, a row per date, oldest first. */
    @FormUrlEncoded
    @POST("getChart")
    Call<List<Chart>> getChart(@Field("oid") String oid, @Field("mode") String mode);

    /** What each bet type pays per point, by game ("kg", "ks", "ab"). */
    @GET("getRates")
    Call<List<Rate>> getRates();

    // Wallet

    @FormUrlEncoded
    @POST("getWallets")
    Call<UserLogin> getWallets(@Field("mobile") String mobile, @Field("session") String session);

    @FormUrlEncoded
    @POST("getWallet")
    Call<UserLogin> getWallet(@Field("mobile") String mobile);

    /** Statement rows from..to (yyyy-MM-dd) of one kind, a page of "size" rows. */
    @FormUrlEncoded
    @POST("userPassbook")
    Call<Passbook> userPassbook(@Field("mobile") String mobile, @Field("session") String session,
                                @Field("from") String from, @Field("to") String to,
                                @Field("kind") String kind, @Field("page") String page,
                                @Field("size") String size);

    /** Whether the money window of this type ("w" = withdraw) is open. */
    @FormUrlEncoded
    @POST("checkMoneyTime")
    Call<AddMoney> checkMoneyTime(@Field("type") String type);

    @GET("withLimit")
    Call<WithLimit> withLimit();

    /** A withdrawal request; "upi" is "<app>:<id>", or null for the bank account. */
    @FormUrlEncoded
    @POST("sendReq")
    Call<Withdraw> sendReq(@Field("mobile") String mobile, @Field("name") String name,
                           @Field("accno") String accno, @Field("ifsc") String ifsc,
                           @Field("session") String session, @Field("amount") String amount,
                           @Field("upi") String upi);

    /** Credits the UPI payment of order "ref" once the provider confirms it; "wallet" is the new balance. */
    @FormUrlEncoded
    @POST("addMoney")
    Call<UserLogin> addMoney(@Field("mobile") String mobile, @Field("session") String session,
                             @Field("amount") String amount, @Field("ref") String ref);

    /** The bank details saved so far, newest (the current one) first. */
    @FormUrlEncoded
    @POST("getBank")
    Call<List<BankHistory>> getBank(@Field("mobile") String mobile, @Field("session") String session);

    /** Saves the bank details; "otp" is the code createKey sent; "upi" the UPI ids. */
    @FormUrlEncoded
    @POST("saveBank")
    Call<AddMoney> saveBank(@Field("mobile") String mobile, @Field("session") String session,
                            @Field("name") String name, @Field("accno") String accno,
                            @Field("ifsc") String ifsc, @Field("bank") String bank,
                            @Field("upi") String upi, @Field("otp") String otp);

    // Extras

    /** Today's check-in state; "history" "1" also asks for the credited days. */
    @FormUrlEncoded
    @POST("checkinStatus")
    Call<CheckinStatus> checkinStatus(@Field("mobile") String mobile, @Field("session") String session,
                                      @Field("history") String history);

    /** Claims today's check-in reward; answers the new state. */
    @FormUrlEncoded
    @POST("checkinClaim")
    Call<CheckinStatus> checkinClaim(@Field("mobile") String mobile, @Field("session") String session);

    @FormUrlEncoded
    @POST("myReferral")
    Call<ReferralInfo> myReferral(@Field("mobile") String mobile, @Field("session") String session);

    @FormUrlEncoded
    @POST("submitIdea")
    Call<IdeaSent> submitIdea(@Field("mobile") String mobile, @Field("session") String session,
                              @Field("subject") String subject, @Field("body") String body);
}
