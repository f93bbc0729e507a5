/*
 * Declares what a host must offer for document uploads: the pending document's type, entry id,
 * name, length and field id; a queue that queueDoc fills and dequeueDoc drains; and a setter for
 * the target entry id of pending documents.
 */
package com.weldenix.activity.controllers;

import com.weldenix.activity.network.holders.Document;

public interface HostDocumentUploader {
    public void setDocumentType(Document.DocumentRequestType type);
    public void setDocEntryId(int mDocEntryId);
    public void setDocName(String mDocName);
    public void setDocLength(int docLength);
    public Document.DocumentRequestType getDocumentRequestType();
    public int getDocEntryId();
    public String getDocName();
    public int getDocLength();
    public void queueDoc(Document doc);
    public Document dequeueDoc();
    public void setFieldId(int fieldId);
    public int getFieldId();
    public void setTargetEntryIdOfPendingDocs(int targetEntryId);
}
