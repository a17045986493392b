/*
 * Declares, for Retrofit, the HTTP endpoints the app calls. Each method only describes a request
 * and returns an unstarted Call whose body is decoded into the Result envelope, with the payload
 * type as its data. Authenticated calls carry the session token as a parameter literally named
 * token: in the query string for GET and in the form body for POST. That name is what
 * RevokeTokenInterceptor looks for when it swaps in a fresh token and retries. BaseCallback
 * implements the matching Callback type, unwrapping Result and routing errors.
 */
package com.velberel.dating.net;

import com.velberel.dating.model.AdInfoList;
import com.velberel.dating.model.AnonymousUserInfo;
import com.velberel.dating.model.AppVersion;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.LikeInfo;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.model.MessageInfoList;
import com.velberel.dating.model.MessageInfoSubList;
import com.velberel.dating.model.MomentInfo;
import com.velberel.dating.model.MomentInfoList;
import com.velberel.dating.model.NotificationInfoList;
import com.velberel.dating.model.OrderInfo;
import com.velberel.dating.model.PurchaseInfoList;
import com.velberel.dating.model.State;
import com.velberel.dating.model.TokenInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;
import com.velberel.dating.model.VIPInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @GET("v1/check_version")
    Call<Result<AppVersion>> checkAppversion(
            @Query("token") String token
    );

    /**
     * Needs no token, so it can run before any account exists. listStates and listCities then
     * narrow by parent id, country_id and then state_id, so the three are queried in that order.
     */
    @GET("v1/country")
    Call<Result<List<Country>>> listCountries();

    @GET("v1/data/state")
    Call<Result<List<State>>> listStates(
            @Query("country_id") String countryID
    );

    @GET("v1/data/city")
    Call<Result<List<City>>> listCities(
            @Query("state_id") String stateID
    );

    @GET("v1/data/location_lookup")
    Call<Result<LocationInfo>> locationLookup(
            @Query("country") String country,
            @Query("state") String state,
            @Query("city") String city
    );

    @FormUrlEncoded
    @POST("v1/user/create")
    Call<Result<UserInfo>> createUser(
            @Field("gender") int gender,
            @Field("orientation") int orientation,
            @Field("birth") String birth,
            @Field("country_id") String countryID,
            @Field("state_id") String stateID,
            @Field("city_id") String cityID,
            @Field("nickname") String nickname,
            @Field("email") String email,
            @Field("password") String password,
            @Field("gps_lon") String gps_lon,
            @Field("gps_lat") String gps_lat
    );

    @FormUrlEncoded
    @POST("v1/user/login")
    Call<Result<UserInfo>> loginUser(
            @Field("email") String email,
            @Field("pass") String password,
            @Field("nonce") String nonce
    );

    /**
     * Result<Void> can only hold null data, since Void has no instances. Callers of this and every
     * other Void endpoint learn the outcome from the envelope status and error alone.
     */
    @GET("v1/user/logout")
    Call<Result<Void>> logout(
            @Query("token") String token
    );

    /**
     * Exchanges the current token and a secret for a TokenInfo. That is the type
     * RevokeTokenInterceptor receives on renewal, and it writes that TokenInfo's token field into
     * the retried request.
     */
    @GET("v1/user/revoke_token")
    Call<Result<TokenInfo>> revokeToken(
            @Query("token") String token,
            @Query("secret") String secret
    );

    /**
     * Photos go as up to six string fields next to photo_cnt. A null photo string is dropped from
     * the form, but photo_cnt is an int and always sent, so the count and the filled slots are set
     * independently by the caller.
     */
    @FormUrlEncoded
    @POST("v1/user/init_info")
    Call<Result<Void>> updateUserDetails(
            @Field("token") String token,
            @Field("bio") String bio,
            @Field("photo_cnt") int photo_cnt,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3,
            @Field("photo_4") String photo_4,
            @Field("photo_5") String photo_5,
            @Field("photo_6") String photo_6
    );


    /**
     * Looks up any user by numeric id, while getUserInfo below is keyed by the token alone.
     */
    @GET("v1/user/info")
    Call<Result<UserInfo>> getUserInfoById(
            @Query("token") String token,
            @Query("user_id") int userid
    );

    @GET("v1/user")
    Call<Result<UserInfo>> getUserInfo(
            @Query("token") String token
    );


    @GET("v2/user/profile")
    Call<Result<UserInfo>> getUserInfoProfile(
            @Query("token") String token
    );

    /**
     * Carries every profile field plus the photo-slot layout of updateUserPhoto. delete_photo_ids
     * is a single string, so several ids reach the server already joined by the caller, and a null
     * value sends no deletion field at all.
     */
    @FormUrlEncoded
    @POST("v1/user/up_profile")
    Call<Result<Void>> updateUserBasicInfo(
            @Field("token") String token,
            @Field("nickname") String nickname,
            @Field("gender") int gender,
            @Field("orientation") int orientation,
            @Field("birth") String birth,
            @Field("country_id") String countryID,
            @Field("state_id") String stateID,
            @Field("city_id") String cityID,
            @Field("bio") String bio,
            @Field("delete_photo_ids") String delete_photo_ids,
            @Field("photo_cnt") int photo_cnt,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3,
            @Field("photo_4") String photo_4,
            @Field("photo_5") String photo_5,
            @Field("photo_6") String photo_6
    );

    /**
     * Photo-only subset of updateUserBasicInfo: the same deletion field and six slots, without the
     * profile fields.
     */
    @FormUrlEncoded
    @POST("v1/user/update/photos")
    Call<Result<Void>> updateUserPhoto(
            @Field("token") String token,
            @Field("delete_photo_ids") String delete_photo_ids,
            @Field("photo_cnt") int photo_cnt,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3,
            @Field("photo_4") String photo_4,
            @Field("photo_5") String photo_5,
            @Field("photo_6") String photo_6
    );


    /**
     * Deletions, blocks, likes and reports in this interface are GET requests with the token in
     * the query string. On renewal, RevokeTokenInterceptor therefore rebuilds their URL rather
     * than a body.
     */
    @GET("v1/buzz/delete_moment")
    Call<Result<Void>> DeleteMomentRequest(
            @Query("token") String token,
            @Query("id") int id
    );

    @GET("v1/user/refuse_video")
    Call<Result<Void>> RefuseAnchorVideo(
            @Query("token") String token,
            @Query("user_id") int user_id
    );

    /**
     * The photo is a plain form string, not a multipart part, so whatever encoding or reference
     * the caller produces is sent unchanged.
     */
    @FormUrlEncoded
    @POST("v1/setting/verify")
    Call<Result<Void>> verifyUser(
            @Field("token") String token,
            @Field("photo") String photo
    );

    @FormUrlEncoded
    @POST("v1/ads/ads")
    Call<Result<Void>> sendAd(
            @Field("token") String token,
            @Field("title") String title,
            @Field("content") String content,
            @Field("photo") String photo,
            @Field("pic_width") int pic_width,
            @Field("pic_height") int pic_height
    );

    /**
     * Location ids are ints here, unlike the String ids of createUser and the searches, so callers
     * holding string ids must parse them before calling.
     */
    @FormUrlEncoded
    @POST("v1/buzz/moment")
    Call<Result<Void>> sendMoment(
            @Field("token") String token,
            @Field("moment") String moment,
            @Field("photo") String photo,
            @Field("country_id") int country_id,
            @Field("state_id") int state_id,
            @Field("city_id") int city_id
    );


    /**
     * Paged, filtered search. queryMeet uses the same v4/user/search path, but its requests carry
     * no age range, page or per_page. Int filters cannot be null, so they are always present in
     * the query.
     */
    @GET("v4/user/search")
    Call<Result<UserInfoList>> searchUserMain(
            @Query("token") String token,
            @Query("gender") int gender,
            @Query("orientation") int orientation,
            @Query("country_id") String countryID,
            @Query("state_id") String stateID,
            @Query("city_id") String cityID,
            @Query("age_min") int age_min,
            @Query("age_max") int age_max,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * orientation is a String here, though searchUserMain takes an int. Both end up as query text,
     * and a null orientation is omitted rather than sent empty.
     */
    @GET("v1/ads/search")
    Call<Result<AdInfoList>> queryMainFeed(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page,
            @Query("gender") int gender,
            @Query("orientation") String orientation,
            @Query("country_id") String countryID,
            @Query("state_id") String stateID,
            @Query("city_id") String cityID
    );

    @GET("v4/user/search")
    Call<Result<UserInfoList>> queryMeet(
            @Query("token") String token,
            @Query("gender") int gender,
            @Query("orientation") String orientation,
            @Query("country_id") String countryID,
            @Query("state_id") String stateID,
            @Query("city_id") String cityID
    );



    /**
     * The author_id argument goes out under the query name user_id.
     */
    @GET("v1/ads/user_ads")
    Call<Result<AdInfoList>> queryAdsInfo(
            @Query("token") String token,
            @Query("user_id") int author_id,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/vip/info")
    Call<Result<VIPInfo>> getVIPInfo(
            @Query("token") String token
    );

    /**
     * getVIPLevel and GetVideoLevel both decode into PurchaseInfoList. GetVideoLevel reads the
     * points products path and adds the video_chat int.
     */
    @GET("v1/vip/products")
    Call<Result<PurchaseInfoList>> getVIPLevel(
            @Query("token") String token
    );

    @GET("v1/vip/points_products")
    Call<Result<PurchaseInfoList>> GetVideoLevel(
            @Query("token") String token,
            @Query("video_chat") int video_chat
    );



    @GET("v1/push/push_user_conf")
    Call<Result<DefaultModel>> GetPushUserConf(
            @Query("token") String token
    );

    /**
     * GetPushUserInfo and its _Chat, _Online and _Vicinity variants all hit v1/push/push_user. The
     * three variants have identical signatures, so the type value each caller passes is all that
     * sets their requests apart. The plain form sends no type.
     */
    @GET("v1/push/push_user")
    Call<Result<DefaultModel>> GetPushUserInfo(
            @Query("token") String token
    );

    @GET("v1/push/push_user")
    Call<Result<DefaultModel>> GetPushUserInfo_Chat(
            @Query("token") String token,
            @Query("type") int type
    );

    @GET("v1/push/push_user")
    Call<Result<DefaultModel>> GetPushUserInfo_Online(
            @Query("token") String token,
            @Query("type") int type
    );


    @GET("v1/push/push_user")
    Call<Result<DefaultModel>> GetPushUserInfo_Vicinity(
            @Query("token") String token,
            @Query("type") int type
    );

    /**
     * A LikeInfo payload comes back here, whereas block, unblock and the hide calls return
     * Result<Void>.
     */
    @GET("v1/act/like")
    Call<Result<LikeInfo>> likeUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    /**
     * requestPay and RequestPay_Video declare the same path and parameters, so they build
     * identical requests in which only product_id varies.
     */
    @GET("v1/app/phurcase")
    Call<Result<OrderInfo>> requestPay(
            @Query("token") String token,
            @Query("product_id") String product_id
    );

    @GET("v1/app/phurcase")
    Call<Result<OrderInfo>> RequestPay_Video(
            @Query("token") String token,
            @Query("product_id") String product_id
    );

    /**
     * Sends the Google Play purchase data and its signature as query parameters, which Retrofit
     * URL-encodes. VerifyGooglePay_Video builds the very same request.
     */
    @GET("v1/app/google_in_app_phurcase")
    Call<Result<Void>> VerifyGooglePay(
            @Query("token") String token,
            @Query("purchase_data") String purchase_data,
            @Query("signature") String signature
    );

    @GET("v1/app/google_in_app_phurcase")
    Call<Result<Void>> VerifyGooglePay_Video(
            @Query("token") String token,
            @Query("purchase_data") String purchase_data,
            @Query("signature") String signature
    );

    /**
     * Both passwords go in the form body rather than the URL. The token sits in that same body, so
     * a renewal retry rebuilds it with the new token and the same passwords.
     */
    @FormUrlEncoded
    @POST("v1/user/up_password")
    Call<Result<Void>> changePassword(
            @Field("token") String token,
            @Field("old_password") String old_password,
            @Field("new_password") String new_password
    );

    @FormUrlEncoded
    @POST("v1/setting/reset_email")
    Call<Result<Void>> changeEmail(
            @Field("token") String token,
            @Field("old_email") String old_email,
            @Field("new_email") String new_email,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("v1/setting/set_disabled")
    Call<Result<Void>> disableAccount(
            @Field("token") String token,
            @Field("password") String password
    );

    @FormUrlEncoded
    @POST("v1/setting/feedback")
    Call<Result<Void>> feedBack(
            @Field("token") String token,
            @Field("content") String content
    );

    /**
     * Posts only the email to the path resetPwd also uses. The two calls differ only in whether
     * code and password are added, and neither sends a token.
     */
    @FormUrlEncoded
    @POST("v1/user/reset_password")
    Call<Result<Void>> resetPwdSendCode(
            @Field("email") String email
    );

    @FormUrlEncoded
    @POST("v1/user/reset_password")
    Call<Result<Void>> resetPwd(
            @Field("email") String email,
            @Field("code") String code,
            @Field("password") String password
    );

    @GET("v1/setting/push_switch")
    Call<Result<Void>> pushSwitch(
            @Query("token") String token,
            @Query("type") String type,
            @Query("value") int value
    );

    /**
     * QueryMomentInfoList, queryMoment and QueryMyMoment share page/per_page paging and the
     * MomentInfoList payload but read three different paths.
     */
    @GET("v1/buzz/moment_list")
    Call<Result<MomentInfoList>> QueryMomentInfoList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/buzz/list")
    Call<Result<MomentInfoList>> queryMoment(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/buzz/my_moments")
    Call<Result<MomentInfoList>> QueryMyMoment(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/buzz/moment_notifications")
    Call<Result<NotificationInfoList>> QueryNotification(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );


    @GET("v1/buzz/block_moment")
    Call<Result<Void>> BlockMomentRequest(
            @Query("token") String token,
            @Query("id") int id
    );


    @GET("v1/msg/get_conv_id")
    Call<Result<MessageInfo>> QueryConvId(
            @Query("token") String token,
            @Query("user_id") int user_id
    );

    @GET("v1/buzz/block_buzz")
    Call<Result<Void>> BlockBuzzRequest(
            @Query("token") String token,
            @Query("id") int id
    );


    @GET("v1/buzz/block_comment")
    Call<Result<Void>> BlockCommentRequest(
            @Query("token") String token,
            @Query("id") int id
    );

    @GET("v1/buzz/report_moment")
    Call<Result<Void>> ReportMomentRequest(
            @Query("token") String token,
            @Query("id") int id
    );


    @GET("v1/buzz/report_buzz")
    Call<Result<Void>> ReportBuzzRequest(
            @Query("token") String token,
            @Query("id") int id
    );


    @GET("v1/buzz/report_comment")
    Call<Result<Void>> ReportCommentRequest(
            @Query("token") String token,
            @Query("id") int id
    );

    @FormUrlEncoded
    @POST("v1/buzz/moment_comment")
    Call<Result<Void>> SendComment(
            @Field("token") String token,
            @Field("id") int id,
            @Field("content") String content
    );

    @GET("v1/buzz/moment_info")
    Call<Result<MomentInfo>> QueryMomentDetail(
            @Query("token") String token,
            @Query("id") int id,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Returns DefaultModel where the block and report calls return Void, so the like response can
     * carry a payload.
     */
    @GET("v1/buzz/moment_like")
    Call<Result<DefaultModel>> LikeMomentRequest(
            @Query("token") String token,
            @Query("id") int id
    );

    @GET("v1/act/mall_grade_award")
    Call<Result<Void>> MallGradeAwardRequest(
            @Query("token") String token
    );

    @GET("v2/msg/list")
    Call<Result<MessageInfoList>> queryMessageList(
            @Query("token") String token
    );

    @GET("v1/msg/anonymous_list")
    Call<Result<MessageInfoList>> QueryACMessageList(
            @Query("token") String token
    );

    /**
     * The last argument, named sort in Java, is sent as min_id, so the server sees it only under
     * that name.
     */
    @GET("v2/msg/detail")
    Call<Result<MessageInfoSubList>> queryMessageSubList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page,
            @Query("with_id") int with_id,
            @Query("min_id") int sort
    );

    /**
     * markRead and deleteMessage both send their dialog_id argument under the query name conv_id.
     */
    @GET("v1/msg/read")
    Call<Result<Void>> markRead(
            @Query("token") String token,
            @Query("conv_id") int dialog_id
    );

    @GET("v1/msg/read_all")
    Call<Result<Void>> ReadAllMessage(
            @Query("token") String token
    );

    @GET("v1/msg/delete")
    Call<Result<Void>> deleteMessage(
            @Query("token") String token,
            @Query("conv_id") int dialog_id
    );

    @GET("v1/user/viewme_list")
    Call<Result<UserInfoList>> queryViewsMeUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Overloaded: this form pages verified users with no filters. The one below adds the gender,
     * orientation, location and age filters of searchUserMain on the same path, and Java picks
     * between them by argument list.
     */
    @GET("v3/user/verifieds")
    Call<Result<UserInfoList>> QueryVerifiedUserList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v3/user/verifieds")
    Call<Result<UserInfoList>> QueryVerifiedUserList(
            @Query("token") String token,
            @Query("gender") int gender,
            @Query("orientation") int orientation,
            @Query("country_id") String countryID,
            @Query("state_id") String stateID,
            @Query("city_id") String cityID,
            @Query("age_min") int age_min,
            @Query("age_max") int age_max,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/user/vicinity")
    Call<Result<UserInfoList>> QueryVicinityUserList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/act/like_me_list")
    Call<Result<UserInfoList>> queryWinkedMeUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/act/video_chat_list")
    Call<Result<UserInfoList>> queryVideoChatUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );


    @GET("v1/act/like_list")
    Call<Result<UserInfoList>> queryMeWinkedUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * hide_like and hide_like_me exist under both v1/user and v1/act. deleteYouLikeList pairs with
     * hidelikeUser and deleteLikeYouList with hidelikemeUser, each taking to_id but reaching a
     * different path.
     */
    @GET("v1/user/hide_like")
    Call<Result<Void>> deleteYouLikeList(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/user/hide_like_me")
    Call<Result<Void>> deleteLikeYouList(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/hide_like")
    Call<Result<Void>> hidelikeUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/hide_like_me")
    Call<Result<Void>> hidelikemeUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/contacted_list")
    Call<Result<UserInfoList>> queryContactedUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/act/block")
    Call<Result<Void>> blockUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/unblock")
    Call<Result<Void>> unblockUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/block_list")
    Call<Result<UserInfoList>> queryBlockedUsers(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    @GET("v1/act/delete_video_chat")
    Call<Result<Void>> deleteVideoChatUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    @GET("v1/act/delete_contacted")
    Call<Result<Void>> deletecontactedUser(
            @Query("token") String token,
            @Query("to_id") int to_id
    );

    /**
     * Report text goes in a form body, while reportAd below is a GET carrying only the ad id.
     */
    @FormUrlEncoded
    @POST("v1/act/report")
    Call<Result<Void>> reportUser(
            @Field("token") String token,
            @Field("to_id") int to_id,
            @Field("content") String content
    );

    @GET("v1/ads/report")
    Call<Result<Void>> reportAd(
            @Query("token") String token,
            @Query("ads_id") int ads_id
    );

    @GET("v1/ads/delete")
    Call<Result<Void>> deleteAd(
            @Query("token") String token,
            @Query("ads_id") int ads_id
    );

    @GET("v4/user/video")
    Call<Result<UserInfoList>> QueryVideoChatList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Coordinates are strings in the query, as in createUser, so their precision is whatever the
     * caller's conversion produced.
     */
    @GET("v1/user/gps")
    Call<Result<Void>> UpdateLonAndLat(
            @Query("token") String token,
            @Query("gps_lon") String gps_lon,
            @Query("gps_lat") String gps_lat
    );

    @GET("v1/act/anonymous")
    Call<Result<AnonymousUserInfo>> AnonymousUser(
            @Query("token") String token
    );
}
