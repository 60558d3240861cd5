/*
 * Declares the app's HTTP surface as one Retrofit interface. It covers sign-in and account calls,
 * style profiles, materials, sample articles, generated articles with their title and paragraph
 * editing, notices, feedback, model switching, quota, membership orders and admin order tools.
 * Each suspend method becomes one request: @Path values fill URL segments, @Query values form the
 * query string, and @Body objects are serialized by the configured converter. The reply is decoded
 * into the ApiResponse<T> envelope, with T set to the DTO named in the method. The interface keeps
 * no state. Ordering shows up only in the edit paths, where recommend, regenerate and insert calls
 * pair with pending, done and discard calls keyed by generate_article_id.
 */
package com.ralrazo.aiwriter.data.network

import com.ralrazo.aiwriter.data.network.dto.AdminOrdersResponse
import com.ralrazo.aiwriter.data.network.dto.ApiResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleContentChangeResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleDetailResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleStyleResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleTitleResponse
import com.ralrazo.aiwriter.data.network.dto.ArticleVersionResponse
import com.ralrazo.aiwriter.data.network.dto.CancelAccountRequest
import com.ralrazo.aiwriter.data.network.dto.ContinuePayResponse
import com.ralrazo.aiwriter.data.network.dto.CreateOrderRequest
import com.ralrazo.aiwriter.data.network.dto.CreateOrderResponse
import com.ralrazo.aiwriter.data.network.dto.DiagnoseRequest
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.data.network.dto.ExtractPointsResponse
import com.ralrazo.aiwriter.data.network.dto.FeedbackCreateRequest
import com.ralrazo.aiwriter.data.network.dto.FeedbackCreateResponse
import com.ralrazo.aiwriter.data.network.dto.FeedbackNewCheckResponse
import com.ralrazo.aiwriter.data.network.dto.FeedbackResponse
import com.ralrazo.aiwriter.data.network.dto.GenerateRequest
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import com.ralrazo.aiwriter.data.network.dto.GeneratedArticleResponse
import com.ralrazo.aiwriter.data.network.dto.GenerationModelResponse
import com.ralrazo.aiwriter.data.network.dto.ImportArticleRequest
import com.ralrazo.aiwriter.data.network.dto.ImportArticleResponse
import com.ralrazo.aiwriter.data.network.dto.LoginRequest
import com.ralrazo.aiwriter.data.network.dto.LoginResponse
import com.ralrazo.aiwriter.data.network.dto.MaterialRequest
import com.ralrazo.aiwriter.data.network.dto.MaterialResponse
import com.ralrazo.aiwriter.data.network.dto.MemberInfoResponse
import com.ralrazo.aiwriter.data.network.dto.MemberOrderResponse
import com.ralrazo.aiwriter.data.network.dto.MemberOrdersResponse
import com.ralrazo.aiwriter.data.network.dto.MemberPlanResponse
import com.ralrazo.aiwriter.data.network.dto.ModelSwitchRequest
import com.ralrazo.aiwriter.data.network.dto.NewNoticeCheckResponse
import com.ralrazo.aiwriter.data.network.dto.NoticeCreateRequest
import com.ralrazo.aiwriter.data.network.dto.NoticeCreateResponse
import com.ralrazo.aiwriter.data.network.dto.NoticeResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphDeleteRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertTextRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateTextRequest
import com.ralrazo.aiwriter.data.network.dto.PhoneLoginRequest
import com.ralrazo.aiwriter.data.network.dto.PhoneLoginResponse
import com.ralrazo.aiwriter.data.network.dto.QuotaResponse
import com.ralrazo.aiwriter.data.network.dto.RecentArticlesWrapper
import com.ralrazo.aiwriter.data.network.dto.RefundResponse
import com.ralrazo.aiwriter.data.network.dto.RegisterRequest
import com.ralrazo.aiwriter.data.network.dto.RegisterResponse
import com.ralrazo.aiwriter.data.network.dto.SampleEssayRequest
import com.ralrazo.aiwriter.data.network.dto.SampleEssayResponse
import com.ralrazo.aiwriter.data.network.dto.SmsSendRequest
import com.ralrazo.aiwriter.data.network.dto.SmsSendResponse
import com.ralrazo.aiwriter.data.network.dto.StyleProfileColorRequest
import com.ralrazo.aiwriter.data.network.dto.StyleProfileRequest
import com.ralrazo.aiwriter.data.network.dto.StyleProfileResponse
import com.ralrazo.aiwriter.data.network.dto.SystemProfileResponse
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptRequest
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptResponse
import com.ralrazo.aiwriter.data.network.dto.TitlePendingResponse
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendRequest
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleContentRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticlePointsRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateNameRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateNameResponse
import com.ralrazo.aiwriter.data.network.dto.VersionCountResponse
import com.ralrazo.aiwriter.data.network.dto.WebFetchRequest
import com.ralrazo.aiwriter.data.network.dto.WebFetchResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation as a proxy, so these methods carry only annotations. Relative
 * paths such as "auth/login" resolve against the client's base URL, which must end with a slash
 * for its last segment to be kept. The methods are suspend and return the decoded body rather than
 * a Response, so a non-2xx status reaches the caller as a thrown HttpException. Network and
 * parsing failures are thrown as well.
 */
interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginResponse>

    @POST("auth/login/phone")
    suspend fun loginByPhone(@Body request: PhoneLoginRequest): ApiResponse<PhoneLoginResponse>

    @POST("auth/sms/send")
    suspend fun sendSmsCode(@Body request: SmsSendRequest): ApiResponse<SmsSendResponse>

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiResponse<RegisterResponse>

    /**
     * Keys on article_id and decodes the same SampleEssayResponse that getSampleEssayById returns,
     * so the result has the same shape as the items in the articles/ list.
     */
    @POST("articles/{article_id}/re-extract")
    suspend fun reExtractArticle(@Path("article_id") articleId: Int): ApiResponse<SampleEssayResponse>

    @GET("profiles/")
    suspend fun getStyleProfiles(): ApiResponse<List<StyleProfileResponse>>

    @POST("profiles/")
    suspend fun createStyleProfile(@Body request: StyleProfileRequest): ApiResponse<StyleProfileResponse>

    /**
     * The id is a String here and in deleteStyleProfile, but an Int in the update and color calls.
     * Retrofit writes either as text in the segment, so passing 7 or "7" both request profiles/7.
     * Path values are URL-encoded by default.
     */
    @GET("profiles/{id}")
    suspend fun getStyleProfileById(@Path("id") id: String): ApiResponse<StyleProfileResponse>

    @PUT("profiles/{id}")
    suspend fun updateStyleProfile(@Path("id") id: Int, @Body request: StyleProfileRequest): ApiResponse<StyleProfileResponse>

    @PUT("profiles/{id}/color")
    suspend fun updateStyleProfileColor(@Path("id") id: Int, @Body request: StyleProfileColorRequest): ApiResponse<Any>

    @DELETE("profiles/{id}")
    suspend fun deleteStyleProfile(@Path("id") id: String): ApiResponse<Unit>

    @GET("profiles/system")
    suspend fun getSystemProfile(): ApiResponse<SystemProfileResponse>

    @GET("materials/")
    suspend fun getMaterials(): ApiResponse<List<MaterialResponse>>

    @POST("materials/")
    suspend fun createMaterial(@Body request: MaterialRequest): ApiResponse<MaterialResponse>

    @DELETE("materials/{material_id}")
    suspend fun deleteMaterial(@Path("material_id") materialId: Int): ApiResponse<Unit>

    /**
     * A null profileId drops the query parameter entirely, giving plain articles/ rather than
     * profile_id=null. Passing 3 sends articles/?profile_id=3.
     */
    @GET("articles/")
    suspend fun getSampleEssaysByProfileId(@Query("profile_id") profileId: Int? = null): ApiResponse<List<SampleEssayResponse>>

    @GET("articles/{id}")
    suspend fun getSampleEssayById(@Path("id") id: Int): ApiResponse<SampleEssayResponse>

    @POST("articles/")
    suspend fun createSampleEssay(@Body request: SampleEssayRequest): ApiResponse<SampleEssayResponse>

    @DELETE("articles/{id}")
    suspend fun deleteSampleEssay(@Path("id") id: Int): ApiResponse<Unit>

    /**
     * lastId defaults to 0 and is still sent, so the default request is notices/?last_id=0.
     * checkNewNotices and checkNewFeedback use the same key but have no default, so callers must
     * supply it.
     */
    @GET("notices/")
    suspend fun getNotices(@Query("last_id") lastId: Int = 0): ApiResponse<List<NoticeResponse>>


    /**
     * Paging uses limit and offset: the third page of ten needs offset = 20, which gives
     * generate/recent?limit=10&offset=20&free=all. free is always sent and is "all" unless
     * overridden. search and profileId appear only when they are non-null, and Retrofit escapes
     * spaces and other reserved characters in the search text.
     */
    @GET("generate/recent")
    suspend fun getRecentArticles(
        @Query("limit") limit: Int = 10,
        @Query("offset") offset: Int = 0,
        @Query("free") free: String = "all",
        @Query("search") search: String? = null,
        @Query("profile_id") profileId: Int? = null
    ): ApiResponse<RecentArticlesWrapper>

    @GET("generate/")
    suspend fun getGeneratedArticlesByProfileId(@Query("profile_id") profileId: Int? = null): ApiResponse<List<GeneratedArticleResponse>>

    @GET("articles/{id}/generated-articles")
    suspend fun getGeneratedArticlesByArticleId(@Path("id") id: Int): ApiResponse<List<GeneratedArticleResponse>>

    /**
     * This goes to the /detail sub-path and decodes ArticleDetailResponse.
     * getGeneratedArticleDetailById below reads the same id from generate/{id} and decodes
     * GeneratedArticleResponse instead.
     */
    @GET("generate/{id}/detail")
    suspend fun getArticleDetail(@Path("id") id: String): ApiResponse<ArticleDetailResponse>

    @GET("generate/{id}")
    suspend fun getGeneratedArticleDetailById(@Path("id") id: String): ApiResponse<GeneratedArticleResponse>

    @GET("generate/{id}/materials")
    suspend fun getMaterialsByArticleId(@Path("id") id: Int): ApiResponse<List<MaterialResponse>>

    @POST("generate/")
    suspend fun generateArticle(@Body request: GenerateRequest): ApiResponse<GenerateResponse>

    @POST("generate/{id}/regenerate")
    suspend fun regenerateArticle(@Path("id") id: String, @Body request: GenerateRequest): ApiResponse<GenerateResponse>

    @DELETE("generate/{id}")
    suspend fun deleteGeneratedArticle(@Path("id") id: String): ApiResponse<Unit>

    /**
     * Hits the same URL as deleteGeneratedArticle and differs only by the cascade query, which is
     * 1 unless the caller passes another value. For id "42" this sends generate/42?cascade=1
     * instead of plain generate/42.
     */
    @DELETE("generate/{id}")
    suspend fun deleteGeneratedArticleWithCascade(@Path("id") id: String, @Query("cascade") cascade: Int = 1): ApiResponse<Unit>

    @POST("generate/draft")
    suspend fun saveDraftArticle(@Body request: GenerateRequest): ApiResponse<GenerateResponse>

    @POST("generate/import")
    suspend fun importArticle(@Body request: ImportArticleRequest): ApiResponse<ImportArticleResponse>

    /**
     * A POST with no body, where everything goes in the URL: extractImportArticlePoints("42", 2)
     * sends generate/42/extract-points?type=2&onlyshow=0. type has no default, so every caller
     * must choose it.
     */
    @POST("generate/{id}/extract-points")
    suspend fun extractImportArticlePoints(
        @Path("id") id: String,
        @Query("type") type: Int,
        @Query("onlyshow") onlyShow: Int = 0
    ): ApiResponse<ExtractPointsResponse>

    @PUT("generate/{id}/points")
    suspend fun updateArticlePoints(@Path("id") id: String, @Body request: UpdateArticlePointsRequest): ApiResponse<Unit>

    /**
     * This and getVersionCount are keyed by style_id in the path, not by a generated article id.
     */
    @GET("generate/style/{style_id}/versions")
    suspend fun getArticleVersions(@Path("style_id") styleId: Int): ApiResponse<List<ArticleVersionResponse>>

    @PUT("generate/{id}/title")
    suspend fun updateArticleTitle(
        @Path("id") generateArticleId: Int,
        @Body request: UpdateArticleTitleRequest
    ): ApiResponse<UpdateArticleTitleResponse>

    @PUT("generate/{id}/content")
    suspend fun updateArticleContent(
        @Path("id") generateArticleId: Int,
        @Body request: UpdateArticleContentRequest
    ): ApiResponse<ArticleContentChangeResponse>

    /**
     * Title editing uses four endpoints. The request here goes to title/recommend;
     * getPendingTitles then reads by generate_article_id, and the flow ends with either adoptTitle
     * (title/done, with a body) or discardTitle (title/discard, query only).
     */
    @POST("generate/title/recommend")
    suspend fun recommendTitle(@Body request: TitleRecommendRequest): ApiResponse<TitleRecommendResponse>

    @GET("generate/title/pending")
    suspend fun getPendingTitles(
        @Query("generate_article_id") generateArticleId: Int
    ): ApiResponse<TitlePendingResponse>

    @POST("generate/title/done")
    suspend fun adoptTitle(
        @Body request: TitleAdoptRequest
    ): ApiResponse<TitleAdoptResponse>

    @GET("articles/{article_id}/title")
    suspend fun getArticleTitle(
        @Path("article_id") articleId: Int
    ): ApiResponse<ArticleTitleResponse>

    @GET("articles/{article_id}/style")
    suspend fun getArticleStyle(
        @Path("article_id") articleId: Int
    ): ApiResponse<ArticleStyleResponse>

    /**
     * The four paragraph calls from here down share ParagraphRegenerateResponse as their result
     * and differ only by path and request DTO. They pair with getParagraphPending,
     * confirmParagraphDone and discardParagraph, which all take generate_article_id as a query
     * parameter.
     */
    @POST("generate/paragraph/regenerate-text")
    suspend fun regenerateText(
        @Body request: ParagraphRegenerateTextRequest
    ): ApiResponse<ParagraphRegenerateResponse>

    @POST("generate/paragraph/regenerate")
    suspend fun regenerateParagraph(
        @Body request: ParagraphRegenerateRequest
    ): ApiResponse<ParagraphRegenerateResponse>

    @POST("generate/paragraph/insert-text")
    suspend fun insertText(
        @Body request: ParagraphInsertTextRequest
    ): ApiResponse<ParagraphRegenerateResponse>

    @POST("generate/paragraph/insert")
    suspend fun insertParagraph(
        @Body request: ParagraphInsertRequest
    ): ApiResponse<ParagraphRegenerateResponse>

    /**
     * Unlike the other paragraph calls, this one puts the article id in the path. It returns
     * ArticleContentChangeResponse, the same type as updateArticleContent and
     * confirmParagraphDone.
     */
    @POST("generate/{id}/paragraph/delete")
    suspend fun deleteParagraph(
        @Path("id") generateArticleId: Int,
        @Body request: ParagraphDeleteRequest
    ): ApiResponse<ArticleContentChangeResponse>

    /**
     * Reads by query parameter, so for article 42 the request is
     * generate/paragraph/pending?generate_article_id=42.
     */
    @GET("generate/paragraph/pending")
    suspend fun getParagraphPending(
        @Query("generate_article_id") generateArticleId: Int
    ): ApiResponse<ParagraphPendingResponse>

    /**
     * A POST that carries only the query parameter and no body. It returns the same change type as
     * a direct content update.
     */
    @POST("generate/paragraph/done")
    suspend fun confirmParagraphDone(
        @Query("generate_article_id") generateArticleId: Int
    ): ApiResponse<ArticleContentChangeResponse>

    @POST("generate/paragraph/discard")
    suspend fun discardParagraph(
        @Query("generate_article_id") generateArticleId: Int
    ): ApiResponse<Unit>

    @POST("generate/title/discard")
    suspend fun discardTitle(
        @Query("generate_article_id") generateArticleId: Int
    ): ApiResponse<Unit>

    /**
     * When the caller omits request, the default DiagnoseRequest() is serialized, so this POST
     * always carries a body.
     */
    @POST("generate/{id}/diagnose")
    suspend fun diagnoseArticle(
        @Path("id") id: String,
        @Body request: DiagnoseRequest = DiagnoseRequest()
    ): ApiResponse<DiagnoseResponse>

    /**
     * Both query keys are lowercase without underscores, unlike the snake_case keys elsewhere.
     * targetid is a String, so numeric ids must be turned into text by the caller, for example
     * "42".
     */
    @GET("tasks/status")
    suspend fun getTaskStatus(
        @Query("tasktype") tasktype: Int,
        @Query("targetid") targetid: String,
    ): ApiResponse<TaskStatusResponse>

    @POST("tools/fetch")
    suspend fun fetchWebPage(@Body request: WebFetchRequest): ApiResponse<WebFetchResponse>

    /**
     * switchModel and switchGenerationModel take the same ModelSwitchRequest but post to different
     * paths. Only the generation path also has a GET, getGenerationModel, for reading the current
     * value.
     */
    @POST("admin/model")
    suspend fun switchModel(@Body request: ModelSwitchRequest): ApiResponse<Unit>

    @GET("admin/model/generation")
    suspend fun getGenerationModel(): ApiResponse<GenerationModelResponse>

    @POST("admin/model/generation")
    suspend fun switchGenerationModel(@Body request: ModelSwitchRequest): ApiResponse<Unit>

    /**
     * Takes no parameters, so whatever identifies the user has to come from the client setup
     * rather than from this call.
     */
    @GET("quota/check")
    suspend fun checkQuota(): ApiResponse<QuotaResponse>

    @GET("feedback/")
    suspend fun getFeedback(@Query("last_id") lastId: Int = 0): ApiResponse<List<FeedbackResponse>>

    @POST("feedback/")
    suspend fun createFeedback(@Body request: FeedbackCreateRequest): ApiResponse<FeedbackCreateResponse>

    @POST("notices/")
    suspend fun createNotice(@Body request: NoticeCreateRequest): ApiResponse<NoticeCreateResponse>

    @GET("notices/new")
    suspend fun checkNewNotices(@Query("last_id") lastId: Int): ApiResponse<NewNoticeCheckResponse>

    @GET("feedback/new")
    suspend fun checkNewFeedback(@Query("last_id") lastId: Int): ApiResponse<FeedbackNewCheckResponse>

    @GET("generate/style/{style_id}/version-count")
    suspend fun getVersionCount(@Path("style_id") styleId: Int): ApiResponse<VersionCountResponse>

    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Unit>

    /**
     * logout posts with no body, while cancelAccount requires a CancelAccountRequest body.
     */
    @POST("auth/cancel-account")
    suspend fun cancelAccount(@Body request: CancelAccountRequest): ApiResponse<Unit>

    @POST("auth/update-name")
    suspend fun updateName(@Body request: UpdateNameRequest): ApiResponse<UpdateNameResponse>

    @GET("member/plans")
    suspend fun getMemberPlans(): ApiResponse<List<MemberPlanResponse>>

    @POST("member/orders")
    suspend fun createMemberOrder(@Body request: CreateOrderRequest): ApiResponse<CreateOrderResponse>

    /**
     * orderNo is URL-encoded as a single path segment, so a "/" inside it is escaped instead of
     * splitting the path. The same applies to the refund and pay calls below.
     */
    @GET("member/orders/{order_no}")
    suspend fun getMemberOrderDetail(@Path("order_no") orderNo: String): ApiResponse<MemberOrderResponse>

    @GET("member/orders")
    suspend fun getMemberOrders(): ApiResponse<MemberOrdersResponse>

    @GET("member/info")
    suspend fun getMemberInfo(): ApiResponse<MemberInfoResponse>

    @POST("member/orders/{order_no}/refund")
    suspend fun refundMemberOrder(@Path("order_no") orderNo: String): ApiResponse<RefundResponse>

    @POST("member/orders/{order_no}/pay")
    suspend fun continueMemberOrderPay(@Path("order_no") orderNo: String): ApiResponse<ContinuePayResponse>

    /**
     * Every filter is nullable and defaults to null, and Retrofit omits null query values. So
     * getAdminOrders() requests plain admin/orders, while getAdminOrders(days = 7, limit = 20)
     * yields admin/orders?days=7&limit=20. userId is a Long, unlike the Int ids used elsewhere.
     */
    @GET("admin/orders")
    suspend fun getAdminOrders(
        @Query("order_no") orderNo: String? = null,
        @Query("user_id") userId: Long? = null,
        @Query("days") days: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): ApiResponse<AdminOrdersResponse>

    /**
     * Uses the same order_no segment and RefundResponse as refundMemberOrder, but under the admin/
     * prefix.
     */
    @POST("admin/orders/{order_no}/refund")
    suspend fun refundAdminOrder(@Path("order_no") orderNo: String): ApiResponse<RefundResponse>
}
