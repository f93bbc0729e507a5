/*
 * Holds one document upload's details (request type, entry id, name, length, field id) and a queue
 * of pending documents keyed by getDocumentID_LinkedFrom. queueDoc adds documents,
 * setTargetEntryIdOfPendingDocs retargets all of them at once, and dequeueDoc takes them off one
 * at a time.
 */
package com.weldenix.activity.controllers;

import android.util.SparseArray;

import com.weldenix.activity.network.holders.Document;

public class DocumentUploader {
    public Document.DocumentRequestType mDocumentRequestType;

    public int docEntryId;
    public int docLength;
    public String docName;
    public int mFieldId;
    /**
     * SparseArray keeps its keys sorted, so documents come out in ascending key order, not
     * insertion order; queuing a second document with the same key replaces the first.
     */
    public SparseArray<Document> cfDocsToUploadIfNew = new SparseArray<Document>();

    public int getFieldId() {
        return mFieldId;
    }

    public Document.DocumentRequestType getDocumentRequestType() {
        return mDocumentRequestType;
    }

    public void setFieldId(int mFieldId) {
        this.mFieldId = mFieldId;
    }

    public void setDocumentType(Document.DocumentRequestType documentType) {
        this.mDocumentRequestType = documentType;
    }

    public void setDocEntryId(int docEntryId) {
        this.docEntryId = docEntryId;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public void setDocLength(int docLength) {
        this.docLength = docLength;
    }

    public int getDocEntryId(){ return this.docEntryId; }
    public String getDocName(){ return this.docName; }
    public int getDocLength(){ return this.docLength; }

    public void queueDoc(Document doc){

        cfDocsToUploadIfNew.put(doc.getDocumentID_LinkedFrom(), doc);

    }

    public Document dequeueDoc(){
        Document returnVal = null;

        if (cfDocsToUploadIfNew.size() > 0) {
            // keyAt(0) is the smallest key: if keys 7 and then 3 are queued, 3 comes out first. An
            // empty queue returns null.
            int docIdx = cfDocsToUploadIfNew.keyAt(0);
            // get the object by the key.
            returnVal = cfDocsToUploadIfNew.get(docIdx);
            cfDocsToUploadIfNew.remove(docIdx);
        }

        return returnVal;
    }

    public void setTargetEntryIdOfPendingDocs(int targetEntryId){
        // Sets the entry id on every queued document in place; an empty queue is left unchanged.
        for (int i = 0; i < cfDocsToUploadIfNew.size(); i++) {
            int key = cfDocsToUploadIfNew.keyAt(i);
            Document obj = cfDocsToUploadIfNew.get(key);

            obj.setEntryID(targetEntryId);
        }

    }
}
