/*
 * Sends a prepared SetDocumentRequestHolder to createDocumentWebSafe and returns the Document the
 * service gives back.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.AdminApiInterface;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.SetDocumentRequestHolder;

/**
 * Goes through AdminApiInterface rather than WeldenixApiInterface. It defines no cache key.
 */
public class CreateDocumentRequest extends RetrofitSpiceRequest<Document, AdminApiInterface>
{
   private SetDocumentRequestHolder request;

   public CreateDocumentRequest(SetDocumentRequestHolder holder)
   {
      super(Document.class, AdminApiInterface.class);
      // The caller's holder is stored and sent on each load, so changes made to it before
      // execution reach the request.
      request = holder;
   }

   @Override
   public Document loadDataFromNetwork() throws Exception
   {
      return getService().createDocumentWebSafe(request);
   }
}
