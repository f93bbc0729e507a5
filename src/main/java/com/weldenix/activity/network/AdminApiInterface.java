/*
 * Declares five synchronous Retrofit POST endpoints. Each request holder is serialised as the JSON
 * body, and the reply becomes the declared return type through the Gson converter of whichever
 * RestAdapter creates the interface. None of the methods takes a Callback parameter, so every call
 * blocks its thread until the reply is parsed, and HTTP or parse failures surface as thrown
 * exceptions.
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.EmailRequestHolder;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;
import com.weldenix.activity.network.holders.Proposal;
import com.weldenix.activity.network.holders.ProposalRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.network.holders.SetDocumentRequestHolder;
import com.weldenix.activity.network.holders.Template;
import com.weldenix.activity.network.holders.TemplateIdRequestHolder;

import retrofit.http.Body;
import retrofit.http.POST;

public interface AdminApiInterface {

    @POST("/json/GetEntityIDnWebSafe")
    ResponseHolder getEntityIdWebSafe(@Body EmailRequestHolder request);

    @POST("/json/GetTemplateWebSafe")
    Template getTemplateWebSafe(@Body TemplateIdRequestHolder request);

    @POST("/json/CreateDocumentWebSafe")
    Document createDocumentWebSafe(@Body SetDocumentRequestHolder request);

    @POST("/json/GetEmployee")
    Employee getEmployee(@Body GetEntityRequestHolder request);

    @POST("/json/SetProposalWebSafe")
    Proposal setProposalWebSafe(@Body ProposalRequestHolder proposalRequestHolder);
}
