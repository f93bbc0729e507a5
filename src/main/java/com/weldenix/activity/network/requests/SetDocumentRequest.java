/*
 * Uploads a document and returns the Document the service answers with. Callers either build a
 * Document themselves or use createFromNamedBitmap, which compresses an image, base64-encodes it
 * and packs the entry id, size, name and contents before the request is queued. The network call
 * then sends that document as it is.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.SetDocumentRequestHolder;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;

import java.io.ByteArrayOutputStream;

public class SetDocumentRequest extends RetrofitSpiceRequest<Document, WeldenixApiInterface> {

    private Document document;

    public SetDocumentRequest(Document document) {
        super(Document.class, WeldenixApiInterface.class);
        this.document = document;
    }

    /**
     * Compression and encoding run on the calling thread, not in RoboSpice's background execution.
     * The size passed to Document is imageStream.size(), the count of compressed bytes: a bitmap
     * that compresses to 3000 bytes records 3000, whatever the length of the encoded contents
     * string.
     */
    public static SetDocumentRequest createFromNamedBitmap(NamedBitmap namedBitmap, int entryId) {
        ByteArrayOutputStream imageStream = ImageUtils.compress(namedBitmap.getBitmap());
        String documentContents = FileUtils.base64Encode(imageStream);
        Document document = new Document(entryId, imageStream.size(), namedBitmap.getName(), documentContents);
        return new SetDocumentRequest(document);
    }

    @Override
    public Document loadDataFromNetwork() throws Exception {
        return getService().setDocument(new SetDocumentRequestHolder(document));
    }
}
