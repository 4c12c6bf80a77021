/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface that ApiAdapter turns into a
 * working client with its OkHttp timeouts, base URL and Gson converter. Each method returns a Call
 * that sends nothing until the caller runs execute or enqueue, and each reply body is read into a
 * Gson JsonObject that callers pick apart themselves. The endpoints group by path prefix into
 * trainer, admin, class, user, product and a few lookup calls, and all of them use POST. Every
 * method with arguments sends them as a form-encoded body, except the photo upload, which sends
 * multipart.
 */
package com.norberel.soulspaceyoga.Service;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Paths carry no leading slash, so each one resolves under the base URL's "api/" segment; a
 * leading "/" would resolve from the host root and drop that segment.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("trainer/login.php")
    Call<JsonObject> trainerLogin(@Field("username") String username,
                                  @Field("password") String password);

    @FormUrlEncoded
    @POST("trainer/get_class_history.php")
    Call<JsonObject> trainerGetClassHistory(@Field("trainerid") String trainerid);

    @FormUrlEncoded
    @POST("trainer/get_class_upcoming.php")
    Call<JsonObject> trainerGetClassUpcoming(@Field("trainerid") String trainerid);

    /**
     * The ID list and the attendance list each travel as one form field, so how entries are joined
     * inside those strings is decided by the caller, not by Retrofit.
     */
    @FormUrlEncoded
    @POST("trainer/mark_attendance.php")
    Call<JsonObject> trainerMarkAttendance(@Field("trainerid") String trainerid,
                                           @Field("userclassids") String userclassids,
                                           @Field("attendances") String attendances);

    /**
     * Takes the same two fields as trainerLogin, so only the path separates an admin login from a
     * trainer login in this interface.
     */
    @FormUrlEncoded
    @POST("admin/login.php")
    Call<JsonObject> adminLogin(@Field("username") String username,
                                  @Field("password") String password);

    /**
     * Admin queries are scoped by a centre as well as the admin ID; Retrofit writes the int
     * centreid into the form as its decimal text.
     */
    @FormUrlEncoded
    @POST("admin/get_class_history.php")
    Call<JsonObject> adminGetClassHistory(@Field("adminid") String adminid,
                                          @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("admin/get_class_upcoming.php")
    Call<JsonObject> adminGetClassUpcoming(@Field("adminid") String adminid,
                                           @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("admin/mark_attendance.php")
    Call<JsonObject> adminMarkAttendance(@Field("adminid") String adminid,
                                           @Field("userclassids") String userclassids,
                                           @Field("attendances") String attendances);

    @POST("class/get_class_category.php")
    Call<JsonObject> getClassCategory();

    @POST("ads/get_all_ads.php")
    Call<JsonObject> getAds();

    @POST("ads/get_big_ads.php")
    Call<JsonObject> getBigAds();

    @POST("company/get_info.php")
    Call<JsonObject> getCompanyInfo();

    @POST("company/get_other_info.php")
    Call<JsonObject> getOtherInfo();

    /**
     * Month and year go up as plain numbers with no range check here, so whether month counts from
     * 0 or 1 depends on what the caller passes.
     */
    @FormUrlEncoded
    @POST("class/get_class_monthly.php")
    Call<JsonObject> getClassMonthlySchedule(@Field("userid") String userid,
                                             @Field("classcategoryid") String classcategoryid,
                                             @Field("month") int month,
                                             @Field("year") int year,
                                             @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("class/get_class_upcoming.php")
    Call<JsonObject> getClassUpcoming(@Field("userid") String userid,
                                      @Field("classcategoryid") String classcategoryid,
                                      @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("class/get_class_yearly.php")
    Call<JsonObject> getClassYearlySchedule(@Field("userid") String userid,
                                            @Field("classcategoryid") String classcategoryid,
                                            @Field("year") int year);

    @FormUrlEncoded
    @POST("class/get_class_all_schedule.php")
    Call<JsonObject> getClassAllSchedule(@Field("userid") String userid,
                                            @Field("classid") String classid,
                                            @Field("centreid") int centreid);

    /**
     * The date is a free-form string field; its format is whatever the caller passes, with no
     * parsing or checking in this interface.
     */
    @FormUrlEncoded
    @POST("class/get_all_activities_by_date.php")
    Call<JsonObject> getAvailableClassByDate(@Field("userid") String userid,
                                             @Field("date") String date,
                                             @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("class/get_all_activities_monthly.php")
    Call<JsonObject> getMonthlyClassAvailableDate(@Field("month") int month,
                                            @Field("year") int year,
                                            @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("class/get_class_details.php")
    Call<JsonObject> getClassDetails(@Field("userid") String userid,
                                     @Field("classscheduleid") String classscheduleid);

    /**
     * joinClass and joinWaitingClass take the same three fields and differ only in path, so their
     * arguments alone cannot tell the two requests apart.
     */
    @FormUrlEncoded
    @POST("class/join_class.php")
    Call<JsonObject> joinClass(@Field("userid") String userid,
                               @Field("classscheduleid") String classscheduleid,
                                @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("class/join_waiting_class.php")
    Call<JsonObject> joinWaitingClass(@Field("userid") String userid,
                               @Field("classscheduleid") String classscheduleid,
                                      @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("news/get_news.php")
    Call<JsonObject> getNews(@Field("userid") String userid);

    /**
     * The Facebook ID and access token go in one form body with the name, email and newsletter
     * choice; newsletter is a String, so the caller picks its text form.
     */
    @FormUrlEncoded
    @POST("user/login_fb.php")
    Call<JsonObject> loginFB(@Field("fbid") String fbid,
                            @Field("fbaccesstoken") String fbaccesstoken,
                            @Field("name") String name,
                            @Field("email") String email,
                            @Field("newsletter") String newsletter);

    @FormUrlEncoded
    @POST("user/login_normal_v2.php")
    Call<JsonObject> userLogin(@Field("username") String username,
                                @Field("password") String password);

    /**
     * Two registration calls coexist: this one sends an email, while userRegisterV2 below sends
     * the same fields without it, and the path decides which server handler runs.
     */
    @FormUrlEncoded
    @POST("user/register.php")
    Call<JsonObject> userRegister(@Field("username") String username,
                                  @Field("phone") String phone,
                                  @Field("password") String password,
                                  @Field("name") String name,
                                  @Field("email") String email);

    @FormUrlEncoded
    @POST("user/register_v2.php")
    Call<JsonObject> userRegisterV2(@Field("username") String username,
                                  @Field("phone") String phone,
                                  @Field("password") String password,
                                  @Field("name") String name);

    @FormUrlEncoded
    @POST("user/get_credit_history")
    Call<JsonObject> getCreditHistory(@Field("userid") String userid);

    @FormUrlEncoded
    @POST("user/get_payment_history")
    Call<JsonObject> getPaymentHistory(@Field("userid") String userid);

    /**
     * Waiting-list and booking lookups pair the user ID with a centre, while the matching cancel
     * calls need only the user ID and the ID of the record being cancelled.
     */
    @FormUrlEncoded
    @POST("user/get_waiting.php")
    Call<JsonObject> getWaitingList(@Field("userid") String userid,
                                    @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("user/cancel_waiting.php")
    Call<JsonObject> cancelWaiting(@Field("userid") String userid,
                                   @Field("userclasswaitingid") String userclasswaitingid);

    @FormUrlEncoded
    @POST("user/get_booking.php")
    Call<JsonObject> getBooking(@Field("userid") String userid,
                                @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("user/get_booking_history.php")
    Call<JsonObject> getBookingHistory(@Field("userid") String userid,
                                       @Field("centreid")int centreid);

    @FormUrlEncoded
    @POST("user/cancel_booking.php")
    Call<JsonObject> cancelBooking(@Field("userid") String userid,
                                   @Field("userclassid") String userclassid);

    @FormUrlEncoded
    @POST("user/get_profile.php")
    Call<JsonObject> getProfile(@Field("userid") String userid);

    /**
     * Three methods post to the same update_profile.php with different field sets; this one sends
     * the full profile, and Retrofit leaves out any field whose argument is null, so passing null
     * skips that field.
     */
    @FormUrlEncoded
    @POST("user/update_profile.php")
    Call<JsonObject> updateProfile(@Field("userid") String userid,
                                   @Field("name") String name,
                                   @Field("nickname") String nickname,
                                   @Field("gender") String gender,
                                   @Field("phone") String phone,
                                   @Field("add1") String add1,
                                   @Field("add2") String add2,
                                   @Field("city") String city,
                                   @Field("postcode") String postcode,
                                   @Field("state") String state,
                                   @Field("country") String country,
                                   @Field("newsletter") String newsletter);

    /**
     * The request carries only userid and newsletter, so a newsletter change can be sent without
     * resending the rest of the profile.
     */
    @FormUrlEncoded
    @POST("user/update_profile.php")
    Call<JsonObject> updateProfileNewsletter(@Field("userid") String userid,
                                             @Field("newsletter") String newsletter);

    /**
     * Posts to the same endpoint again, this time with a notification field that updateProfile
     * itself never sends.
     */
    @FormUrlEncoded
    @POST("user/update_profile.php")
    Call<JsonObject> updateProfileNotification(@Field("userid") String userid,
                                               @Field("notification") String notification);

    /**
     * The caller supplies the device ID, push token and platform name as plain text fields in one
     * form body.
     */
    @FormUrlEncoded
    @POST("user/register_push_notification.php")
    Call<JsonObject> registerPushNotification(@Field("userid") String userid,
                                              @Field("deviceid") String deviceid,
                                              @Field("token") String token,
                                              @Field("platform") String platform);

    /**
     * Multipart lets the photo bytes travel with the user ID. The ID is a named part built as a
     * RequestBody, while the photo is a MultipartBody.Part with no name in its annotation, because
     * Retrofit requires that kind of part to carry its own name and file headers.
     */
    @Multipart
    @POST("user/upload_profile_photo.php")
    Call<JsonObject> uploadProfilePhoto(@Part("userid") RequestBody userid,
                                        @Part MultipartBody.Part photo);

    @FormUrlEncoded
    @POST("announcement/get_announcement.php")
    Call<JsonObject> getAnnouncement(@Field("centreid") int centreid);

    @POST("centre/get_all_centre.php")
    Call<JsonObject> getAllCentres();

    @POST("product/get_all_categories.php")
    Call<JsonObject> getAllProductCategories();

    @FormUrlEncoded
    @POST("product/get_all_products.php")
    Call<JsonObject> getAllProduct(@Field("centreid") int centreid);

    /**
     * Category and centre IDs are ints here, while the inventory lookup below takes the product ID
     * as a String.
     */
    @FormUrlEncoded
    @POST("product/get_all_products_by_category.php")
    Call<JsonObject> getAllProductByCategory(@Field("productcategoryid") int productcategoryid,
                                             @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("product/get_product_inventory.php")
    Call<JsonObject> getProductInventories(@Field("productid") String productid);

    /**
     * iscollected is an int flag sent as its decimal text, alongside the user and centre; the
     * interface places no limit on the values passed.
     */
    @FormUrlEncoded
    @POST("product/get_all_user_purchase.php")
    Call<JsonObject> getAllUserPurchase(@Field("userid") String userid,
                                        @Field("iscollected") int iscollected,
                                        @Field("centreid") int centreid);

    @FormUrlEncoded
    @POST("product/get_all_user_purchase_history.php")
    Call<JsonObject> getAllUserPurchaseHistory(@Field("userid") String userid,
                                               @Field("centreid") int centreid);

    /**
     * A purchase names an inventory entry rather than a product, and quantity is an int sent as
     * given, with no check here for zero or negative values.
     */
    @FormUrlEncoded
    @POST("product/buy.php")
    Call<JsonObject> buyProduct(@Field("userid") String userid,
                                @Field("inventoryid") String inventoryid,
                                @Field("quantity") int quantity,
                                @Field("centreid") int centreid);

    /**
     * Sends the current and the new password together as form fields in a single request.
     */
    @FormUrlEncoded
    @POST("user/change_password.php")
    Call<JsonObject> changePassword(@Field("userid") String userid,
                                    @Field("currentpassword") String currentpassword,
                                    @Field("newpassword") String newpassword);

}
