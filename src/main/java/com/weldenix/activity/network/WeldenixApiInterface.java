/*
 * Declares the Retrofit 1 service contract for a JSON-over-HTTP backend. Each method binds a
 * server path to an HTTP verb. An @Body argument is serialized by the adapter's converter into the
 * request body, and the reply body is converted back into the declared return type. Methods that
 * take a Callback return void and deliver either the result or the failure to that callback. Every
 * other method blocks the calling thread and throws a RetrofitError on network or conversion
 * failure. Several paths are bound to more than one method, so callers can choose between callback
 * and blocking styles, or between two result shapes for the same reply.
 */
package com.weldenix.activity.network;

import com.weldenix.activity.data.network.sso.GoogleSignInRequestDTO;
import com.weldenix.activity.data.network.sso.GoogleSignInResponseDTO;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.models.Avatar;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntitySimple;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.KeyValuePair;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.models.SearchIndexResultSet;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.models.SupportCaseMessage;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.models.UnreadItemsSummary;
import com.weldenix.activity.models.ViewHistory;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.holders.ArticlesRequestHolder;
import com.weldenix.activity.network.holders.CalendarRequestHolder;
import com.weldenix.activity.network.holders.CompanySettingRequestHolder;
import com.weldenix.activity.network.holders.CountriesWebsafeResponseHolder;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.EmailRequestHolder;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.GeneralRequestHolder;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;
import com.weldenix.activity.network.holders.GetInitialEventRequestHolder;
import com.weldenix.activity.network.holders.GetInitialEventResponse;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;
import com.weldenix.activity.network.holders.GetNotationListRequestHolder;
import com.weldenix.activity.network.holders.GetNotationRequestHolder;
import com.weldenix.activity.network.holders.MailingList;
import com.weldenix.activity.network.holders.MailingListRequestHolder;
import com.weldenix.activity.network.holders.NotationThreadRequestHolder;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.holders.RedirectNotationRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.network.holders.SearchRequestHolderWrapper;
import com.weldenix.activity.network.holders.SessionResult;
import com.weldenix.activity.network.holders.SetArticleRequestHolder;
import com.weldenix.activity.network.holders.SetAvatarRequestHolder;
import com.weldenix.activity.network.holders.SetCaseRequestHolder;
import com.weldenix.activity.network.holders.SetCompanyRequestHolder;
import com.weldenix.activity.network.holders.SetDocumentRequestHolder;
import com.weldenix.activity.network.holders.SetEmployeeRequestHolder;
import com.weldenix.activity.network.holders.SetEventRequestHolder;
import com.weldenix.activity.network.holders.SetLeadRequestHolder;
import com.weldenix.activity.network.holders.SetMessageAgainstEntryRequestHolder;
import com.weldenix.activity.network.holders.SetNotationRequestHolder;
import com.weldenix.activity.network.holders.SetPersonRequestHolder;
import com.weldenix.activity.network.holders.SetProjectRequestHolder;
import com.weldenix.activity.network.holders.SetWorkgroupRequestHolder;
import com.weldenix.activity.network.holders.StringResponseHolder;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.holders.SupportCaseType;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.holders.Template;
import com.weldenix.activity.network.holders.TemplateIdRequestHolder;
import com.weldenix.activity.network.holders.TranslationRequestHolder;
import com.weldenix.activity.network.holders.TypeRequestHolder;
import com.weldenix.activity.network.holders.UnreadItemsRequestHolder;
import com.weldenix.activity.network.holders.UpdatedEntityRequestHolder;
import com.weldenix.activity.network.holders.UserLoginRequest;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.requests.ArticleRequest;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * An implementation comes from a RestAdapter's create call. The paths below are resolved against
 * that adapter's endpoint, and Retrofit 1 requires each relative path to begin with a slash.
 */
public interface WeldenixApiInterface {
    //Common API methods
    @POST("/json/AuthenticateWebSafe")
    void login(@Body UserLoginRequest request, Callback<Session> response);

    /**
     * Blocking twin of login on the same path. It returns the Session directly instead of through
     * a callback, so it must run on a thread that is allowed to wait on the network.
     */
    @POST("/json/AuthenticateWebSafe")
    Session login2(@Body UserLoginRequest request);

    /**
     * Takes no request argument, so the request carries no caller-supplied body. The converted
     * SessionResult arrives asynchronously through the callback.
     */
    @POST("/json/CheckVeetroSession")
    void checkSession(Callback<SessionResult> response);

    /**
     * The reply body is converted straight to a primitive boolean rather than into a holder
     * object.
     */
    @POST("/json/SendPasswordWebSafe")
    boolean sendPasswordReset(@Body EmailRequestHolder requestHolder);

    /**
     * Asynchronous variant on the same path as sendPasswordReset. Here the reply is converted as
     * SessionResult instead of boolean, so pick the method whose result type matches what the
     * caller reads.
     */
    @POST("/json/SendPasswordWebSafe")
    void sendPasswordReset2(@Body EmailRequestHolder requestHolder, Callback<SessionResult> response);

    /**
     * Blocking call that sends the request DTO as the JSON body and maps the reply onto
     * GoogleSignInResponseDTO.
     */
    @POST("/json/SignInWithGoogleWebSafe")
    GoogleSignInResponseDTO signInWithGoogle(@Body GoogleSignInRequestDTO requestHolder);

    /**
     * Returning the raw retrofit.client.Response skips conversion, so the caller reads the file
     * bytes from the body's input stream. The request is a GET on the root path, with the file
     * reference sent as the SendFile query parameter.
     */
    @GET("/")
    Response downloadFile(@Query("SendFile") String file);

    /**
     * Uses the same root-path pattern, with query parameters added in parameter order. For
     * example, avatar 12 at 64 by 64 is requested as /?SendAvatar=12&width=64&height=64.
     */
    @GET("/")
    Response getAvatar(@Query("SendAvatar") int avatarId, @Query("width") int width, @Query("height") int height);

    /**
     * This method, getEntry, getEvent, getProject and getSupportCase all send a GetItemRequest
     * body. Only the path decides which kind of record comes back.
     */
    @POST("/json/GetDisbursementEntry")
    Disbursement getDisbursement(@Body GetItemRequest getItemRequest);

    /**
     * GetEntityRequestHolder is also the body for getCompany, getWorkgroup, getPerson and
     * getEmployee.
     */
    @POST("/json/GetEntity")
    Entity getEntity(@Body GetEntityRequestHolder requestHolder);

    @POST("/json/GetEntry")
    EntrySearchResponse getEntry(@Body GetItemRequest getItemRequest);

    @POST("/json/GetEvent")
    Event getEvent(@Body GetItemRequest getItemRequest);

    /**
     * The path carries the weldenix_ prefix exactly as written. Dropping the prefix targets a
     * different endpoint.
     */
    @POST("/json/weldenix_GetInitEvent")
    GetInitialEventResponse internalGetInitEvent(@Body GetInitialEventRequestHolder requestHolder);

    /**
     * Root-path GET carrying SendLogo and height. The unconverted Response is returned, so the
     * caller reads the bytes from its body.
     */
    @GET("/")
    Response getLogo(@Query("SendLogo") String noCompany, @Query("height") int height);

    /**
     * Sends the same SendFile parameter as downloadFile, so both return the unconverted body for
     * the given reference.
     */
    @GET("/")
    Response getImage(@Query("SendFile") String imageUrl);

    @POST("/json/GetTemplateWebSafe")
    Template getTemplateWebSafe(@Body TemplateIdRequestHolder request);

    /**
     * The whole reply is converted into the nested List type of KeyValuePair.
     */
    @POST("/json/GetTranslations")
    KeyValuePair.List getTranslations(@Body TranslationRequestHolder requestHolder);

    /**
     * Returns the Event the server sends back, which is a separate object from the one held in the
     * request holder.
     */
    @POST("/json/SetEvent")
    Event setEvent(@Body SetEventRequestHolder requestHolder);

    /**
     * Takes a SetEventRequestHolder like setEvent, but posts to the disbursement path and converts
     * the reply as Disbursement.
     */
    @POST("/json/SetDisbursementEntry")
    Disbursement setDisbursement(@Body SetEventRequestHolder requestHolder);

    @POST("/json/RedirectNotation")
    ResponseHolder redirectNotation(@Body RedirectNotationRequestHolder requestHolder);

    /**
     * TypeRequestHolder selects the record type. The same holder class is the body of
     * getEntryCustomStages and getCustomFieldsForType.
     */
    @POST("/json/GetAllTags")
    Tag.List getTags(@Body TypeRequestHolder requestHolder);

    @POST("/json/GetEntryCustomStages")
    EntryCustomStage.List getEntryCustomStages(@Body TypeRequestHolder requestHolder);

    /**
     * Has no request argument. The path string is sent exactly as written, and the reply converts
     * to TimesheetActivity.List.
     */
    @POST("/json/GetActvities")
    TimesheetActivity.List getTimesheetActivities();

    /**
     * The requested setting travels in CompanySettingRequestHolder. Its value comes back in
     * StringResponseHolder, the same wrapper used by the four argument-less getters that follow.
     */
    @POST("/json/GetCompanySetting")
    StringResponseHolder getCompanySetting(@Body CompanySettingRequestHolder companySettingRequestHolder);

    @POST("/json/GetEmailSignature")
    StringResponseHolder getEmailSignature();

    @POST("/json/GetAccountPrefix")
    StringResponseHolder getAccountPrefix();

    @POST("/json/GetLeadPrefix")
    StringResponseHolder getLeadPrefix();

    @POST("/json/GetCurrentCurrencySymbol")
    StringResponseHolder getCurrencySymbol();

    /**
     * Argument-less call whose reply is converted into CountriesWebsafeResponseHolder.
     */
    @POST("/json/GetCountriesWebSafe")
    CountriesWebsafeResponseHolder getCountries();

    //Org
    @POST("/json/GetCompany")
    Company getCompany(@Body GetEntityRequestHolder requestHolder);

    @POST("/json/SetCompany")
    Company setCompany(@Body SetCompanyRequestHolder requestHolder);

    //Workgroup
    @POST("/json/GetWorkgroup")
    Workgroup getWorkgroup(@Body GetEntityRequestHolder requestHolder);

    @POST("/json/SetWorkgroup")
    Workgroup setWorkgroup(@Body SetWorkgroupRequestHolder requestHolder);

    //Person
    @POST("/json/GetPerson")
    Person getPerson(@Body GetEntityRequestHolder requestHolder);

    @POST("/json/SetPerson")
    Person setPerson(@Body SetPersonRequestHolder requestHolder);

    //Employee
    @POST("/json/GetEmployee")
    Employee getEmployee(@Body GetEntityRequestHolder requestHolder);

    @POST("/json/SetEmployee")
    Employee setEmployee(@Body SetEmployeeRequestHolder requestHolder);

    /**
     * The Simple, NoFiltersSimple and full entity searches all take a GeneralRequestHolder and
     * return PagedEntityResponse. They differ only in the server path.
     */
    @POST("/json/GetEntitySearchResults2Simple")
    PagedEntityResponse getEntitySearchResultsSimple(@Body GeneralRequestHolder requestHolder);

    @POST("/json/GetLead")
    LeadResponse getLead(@Body GetLeadRequestHolder requestHolder);

    @POST("/json/SetLead")
    LeadResponse setLead(@Body SetLeadRequestHolder requestHolder);

    /**
     * GeneralRequestHolder is also the body for the entry, view-history and calendar-view queries.
     * What changes from call to call is the response type each reply is converted into.
     */
    @POST("/json/GetLeadSearchResults2")
    PagedLeadResponse getLeadSearchResults2(@Body GeneralRequestHolder requestHolder);

    /**
     * Unlike the paged entity searches, this one takes an UpdatedEntityRequestHolder and returns
     * EntitySimple.Results.
     */
    @POST("/json/GetEntitySearchResults2SimpleUpdated")
    EntitySimple.Results getEntitySearchResultsSimpleUpdated(@Body UpdatedEntityRequestHolder requestHolder);

    @POST("/json/GetEntrySearchResultsWithViewOrder")
    PagedEntrySearchResponse getEntrySearchResultsWithViewOrder(@Body GeneralRequestHolder requestHolder);

    @POST("/json/GetEntitySearchResults2NoFiltersSimple")
    PagedEntityResponse getEntitySearchResultsNoFilterSimple(@Body GeneralRequestHolder requestHolder);

    @POST("/json/GetEntitySearchResults2")
    PagedEntityResponse getEntitySearchResults(@Body GeneralRequestHolder requestHolder);

    /**
     * The argument is named type, but it is sent as the whole JSON body, like every other
     * TypeRequestHolder argument.
     */
    @POST("/json/GetCustomFields2")
    CustomField.Results getCustomFieldsForType(@Body TypeRequestHolder type);

    @POST("/json/GetSalesProcesses")
    LeadStageGroup.List getSalesProcesses();

    @POST("/json/GetProjectStageGroups")
    ProjectStageGroup.List getProjectStageGroups();

    @POST("/json/GetMailingLists")
    MailingList.List getMailingLists();

    @POST("/json/GetMailingListsByRelation")
    MailingList.List getMailingListsByRelation(@Body CalendarRequestHolder requestHolder);

    @POST("/json/GetViewHistoryPaged")
    ViewHistory.List getRecentlyAccessed(@Body GeneralRequestHolder requestHolder);

    @POST("/json/GetCalendarViewDataUnreadItemsSummary")
    UnreadItemsSummary.Results getUnreadCalendarViewItems(@Body UnreadItemsRequestHolder generalRequestHolder);

    /**
     * Shares its path with getCalendarViewsPaged. The same reply JSON is converted either into
     * CalendarView.Results or into PagedCalendarViewResponse, depending on which method is called.
     */
    @POST("/json/GetCalendarViewDataPaged")
    CalendarView.Results getCalendarViewData(@Body GeneralRequestHolder requestHolder);

    @POST("/json/GetCalendarViewDataPaged")
    PagedCalendarViewResponse getCalendarViewsPaged(@Body GeneralRequestHolder requestHolder);

    /**
     * Sends a GeneralRequestHolder and returns the generic ResponseHolder, as redirectNotation and
     * the subscription calls do.
     */
    @POST("/json/MarkRead2")
    ResponseHolder markRead(@Body GeneralRequestHolder requestHolder);

    //Project

    @POST("/json/GetProject")
    ProjectResponse getProject(@Body GetItemRequest getItemRequest);

    /**
     * Returns the ProjectResponse sent back by the server, which is the same type getProject
     * produces.
     */
    @POST("/json/SetProject")
    ProjectResponse setProject(@Body SetProjectRequestHolder requestHolder);

    //Case
    @POST("/json/GetSupportCase")
    SupportCase getSupportCase(@Body GetItemRequest getItemRequest);

    @POST("/json/SetSupportCase")
    SupportCase setCase(@Body SetCaseRequestHolder requestHolder);

    /**
     * Argument-less list fetch converted into SupportCaseType.List.
     */
    @POST("/json/GetSupportCaseTypes")
    SupportCaseType.List getSupportCaseTypes();

    /**
     * The wrapper object itself becomes the JSON body, and the matches come back as one
     * SearchIndexResultSet.
     */
    @POST("/json/Search")
    SearchIndexResultSet search(@Body SearchRequestHolderWrapper searchWrapperHolder);

    @POST("/json/SetDocument")
    Document setDocument(@Body SetDocumentRequestHolder setDocumentRequestHolder);

    /**
     * The body type is the holder nested in ArticleRequest, not a class from the holders package.
     */
    @POST("/json/GetArticle")
    Article getArticle(@Body ArticleRequest.GetArticleRequestHolder requestHolder);

    @POST("/json/SetArticleWithParent")
    Article setArticle(@Body SetArticleRequestHolder requestHolder);

    @POST("/json/SetAvatar")
    Avatar setAvatar(@Body SetAvatarRequestHolder requestHolder);

    @POST("/json/GetArticles")
    Article.Results getArticles(@Body ArticlesRequestHolder requestHolder);

    /**
     * CalendarRequestHolder is also the body of getMailingListsByRelation.
     */
    @POST("/json/GetCalendars")
    VeetroCalendar.List getCalendars(@Body CalendarRequestHolder requestHolder);

    @POST("/json/GetNotationThread")
    NotationThreadResponse getNotationThread(@Body NotationThreadRequestHolder requestHolder);

    /**
     * Shares its path with getNotationList. One reply is converted either into DiscussionResponse
     * or into Discussion2.Results, depending on which method is called.
     */
    @POST("/json/GetNotationSearchResult")
    DiscussionResponse getNotationResponse(@Body GetNotationListRequestHolder requestHolder);

    @POST("/json/GetNotationSearchResult")
    Discussion2.Results getNotationList(@Body GetNotationListRequestHolder requestHolder);

    @POST("/json/GetNotation")
    Discussion2 getNotation(@Body GetNotationRequestHolder requestHolder);

    /**
     * Returns the Discussion2 the server sends back after the write.
     */
    @POST("/json/SetNotation")
    Discussion2 setNotation(@Body SetNotationRequestHolder requestHolder);

    /**
     * Uses the same MailingListRequestHolder as removeSubscription, so only the path decides
     * whether a subscription is added or removed.
     */
    @POST("/json/SetSubscription")
    ResponseHolder setSubscription(@Body MailingListRequestHolder requestHolder);

    @POST("/json/RemoveSubscription")
    ResponseHolder removeSubscription(@Body MailingListRequestHolder requestHolder);

    /**
     * Posts the message holder and converts the server's reply into a SupportCaseMessage.
     */
    @POST("/json/SetMessageAgainstEntry")
    SupportCaseMessage setMessageAgainstEntry(@Body SetMessageAgainstEntryRequestHolder setMessageAgainstEntryRequestHolder);
}
