/*
 * Represents an article in a tree: each article can have a parent and child articles, an HTML
 * body, access flags, and the customers or tags allowed to read it. Customers and tags are held in
 * two forms. The server form is CustomerIds, CustomerTags and the comma-joined IdsList and
 * TagsList; the in-memory form is lazily built lists of Entity and Tag objects. setCustomers,
 * refreshCustomers and setTags write the in-memory lists back into the server form.
 * prepareForServerTransfer then drops whichever lists the current access flag does not use and
 * clears last-modified dates through the tree.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;
import java.util.List;

public class Article implements Parcelable ,Identifiable {
    /**
     * The values are powers of two, but every check in this class compares Flags with == against a
     * single value. A combined value such as 2|16 therefore matches none of the branches.
     */
    public static final int FLAG_UNSPECIFIED = 0;
    public static final int FLAG_PUBLISHED = 2;
    public static final int FLAG_NO_AUTOMATIC_LINKING = 4;
    public static final int FLAG_PUBLIC_ACCESS = 8;
    public static final int FLAG_PUBLIC_ACCESS_BY_IDS = 16;
    public static final int FLAG_PUBLIC_ACCESS_BY_TAGS = 32;
    public static final int FLAG_PUBLIC_ACCESS_BY_NONE = 64;

    public static class Results extends ArrayList<Article>{ }

    @Exclude
    private int level;
    private int ArticleID;
    private String Title;
    private int Flags;
    private String Html;
    private String DateLastModified;
    private String Revision;
    private int Order;
    private int LastModifiedBy;
    private String TagsList;
    private String IdsList;
    private List<Integer> CustomerIds;
    private List<String> CustomerTags;
    private boolean Delete;
    private boolean RemoveParentLinks;
    private Article Parent;
    private List<Article> Articles;
    @Exclude
    private ArrayList<Entity> mCustomers;
    @Exclude
    private ArrayList<Tag> mTags;


    public Article(int articleId, String title, boolean isPublic){
        ArticleID = articleId;
        Title = title;
    }

    public Article(){

    }

    /**
     * Runs on the parent first, then on this article. Every descendant loses its DateLastModified,
     * and getChildArticles creates an empty child list wherever none existed. The customer data is
     * then trimmed by access mode. With Flags 16 (by ids), the tag data is nulled and the ids are
     * kept. With 32 (by tags), the id data is nulled. With 0, 8 or 64, all four fields are nulled.
     * Any other value, including combined flags, leaves them untouched.
     */
    public void prepareForServerTransfer(){
        if ( Parent != null){
            Parent.prepareForServerTransfer();
        }

        clearDateLastModifiedPropagate(this);

        if ( Flags == FLAG_PUBLIC_ACCESS
                || Flags == FLAG_PUBLIC_ACCESS_BY_NONE
                || Flags == FLAG_UNSPECIFIED ){
            CustomerIds = null;
            CustomerTags = null;
            TagsList = null;
            IdsList = null;
        }else if (Flags == FLAG_PUBLIC_ACCESS_BY_IDS){
            CustomerTags = null;
            TagsList = null;
        }else if (Flags == FLAG_PUBLIC_ACCESS_BY_TAGS){
            CustomerIds = null;
            CustomerIds = null;
            IdsList = null;
        }
    }

    /**
     * Walks the child tree depth-first, so the tree must be acyclic or the recursion never ends.
     */
    private void clearDateLastModifiedPropagate(Article article){
        article.DateLastModified = null;

        for (Article childArticle : article.getChildArticles()){
            clearDateLastModifiedPropagate(childArticle);
        }
    }

    @Override
    public int getId() {
        return ArticleID;
    }

    public void setParent(Article article){
        Parent = article;
    }

    public void setLevel(int level){
        this.level = level;
    }

    /**
     * Built once and then cached. It pairs the i-th name in CustomerTags with the i-th
     * comma-separated id in TagsList: TagsList "3,7" with names ["Red","Blue"] gives Tag(3,"Red")
     * and Tag(7,"Blue"). TagsList needs at least as many numeric entries as there are names, or
     * parsing or indexing throws. Later changes to TagsList or CustomerTags are not seen until
     * setTags replaces the cache.
     */
    public ArrayList<Tag> getTags(){
        if (mTags == null){
            mTags = new ArrayList<Tag>();
            if (CustomerTags != null && TagsList != null){
                String[] tagIds = TagsList.split(",");
                for (int i=0;i<CustomerTags.size();i++){
                    String tagName = CustomerTags.get(i);
                    mTags.add(new Tag(Integer.parseInt(tagIds[i]), tagName));
                }
            }

        }
        return mTags;
    }

    /**
     * Built once from CustomerIds. Each id is wrapped in an Entity with a fixed name, which
     * setCustomerName can later replace; null CustomerIds gives an empty list. The same list
     * instance is returned on every call, so edits made to it are what refreshCustomers writes
     * back.
     */
    public ArrayList<Entity> getCustomers(){
        if (mCustomers == null){
            ArrayList<Entity> csIds = new ArrayList<Entity>();
            if (CustomerIds != null){
                for (Integer id : CustomerIds){
                    csIds.add(new Entity(id, "Test Customer"));
                }
            }
            mCustomers = csIds;
        }
        return mCustomers;
    }

    /**
     * Rebuilds CustomerIds and IdsList from mCustomers, skipping entities marked for delete. The
     * first loop counts the survivors so the second can place commas only between them: customers
     * 5 (deleted), 8 and 9 give IdsList "8,9" and CustomerIds [8, 9]. Without an in-memory list,
     * the result is an empty string and an empty list, never null.
     */
    public void refreshCustomers(){
        if (CustomerIds == null){
            CustomerIds = new ArrayList<Integer>();
        }
        CustomerIds.clear();
        IdsList = "";

        if (mCustomers != null){

            int trimmedCount = 0;
            int trimmedIndex = 0;
            for (int i=0; i<mCustomers.size(); i++){
                Entity e = mCustomers.get(i);
                if (!e.isDelete()){
                    trimmedCount++;
                }
            }

            for (int i=0; i<mCustomers.size(); i++){
                Entity e = mCustomers.get(i);
                if (!e.isDelete()){
                    IdsList += e.getEntityID();
                    if (trimmedIndex < trimmedCount-1){
                        IdsList += ",";
                    }
                    CustomerIds.add(e.getEntityID());
                    trimmedIndex++;
                }
            }
        }
    }

    /**
     * Copies the given entries into this article's own list, so later changes to the caller's list
     * are not seen, and then syncs the server fields. A null argument throws from addAll.
     */
    public void setCustomers(ArrayList<Entity> customersList){
        if (mCustomers == null){
            mCustomers = new ArrayList<Entity>();
        }
        mCustomers.clear();
        mCustomers.addAll(customersList);
        refreshCustomers();
    }

    /**
     * mTags keeps every given tag, including removed ones. CustomerTags and TagsList get only the
     * tags not marked remove, in the same order: tags 3, 7 (removed) and 9 give TagsList "3,9".
     * Null tags leaves all three empty.
     */
    public void setTags(List<Tag> tags){
        mTags = new ArrayList<Tag>();
        if (tags != null){
            mTags.addAll(tags);
        }

        if (CustomerTags == null){
            CustomerTags = new ArrayList<String>();
        }
        CustomerTags.clear();
        TagsList = "";

        if (tags != null){

            int trimmedCount = 0;
            int trimmedIndex = 0;
            for (int i=0; i<tags.size(); i++){
                Tag tag = tags.get(i);
                if (!tag.isRemove()){
                    trimmedCount++;
                }
            }

            for (int i=0; i<tags.size(); i++){
                Tag tag = tags.get(i);
                if (!tag.isRemove()){
                    TagsList += tag.getTagID();
                    if (trimmedIndex < trimmedCount-1){
                        TagsList += ",";
                    }
                    trimmedIndex++;
                    CustomerTags.add(tag.getName());
                }
            }
        }
    }

    /**
     * Renames every in-memory customer with that id. It does nothing until getCustomers or
     * setCustomers has built the list.
     */
    public void setCustomerName(int entityId, String entityName){
        if (mCustomers != null){
            for (Entity e : mCustomers){
                if (e.getEntityID() == entityId){
                    e.setName(entityName);
                }
            }
        }
    }

    public void addChildArticle(Article article){
        if (Articles == null){
            Articles = new ArrayList<Article>();
        }
        Articles.add(article);
    }

    /**
     * Restores only ArticleID, Title, Flags and Html, in the order writeToParcel wrote them.
     * Parent, children, customers and tags are not carried.
     */
    public Article(Parcel in) {
        ArticleID = in.readInt();
        Title = in.readString();
        Flags = in.readInt();
        Html = in.readString();

    }

    public int getArticleID() {
        return ArticleID;
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Unlike getArticles, this never returns null: a missing list is created and stored first.
     */
    public List<Article> getChildArticles(){
        if (Articles == null){
            Articles = new ArrayList<Article>();
        }
        return Articles;
    }

    public boolean isPublic(){
        boolean res = true;

        return res;
    }

    public String getRevision() {
        return Revision;
    }

    /**
     * Gives a readable label for the access flag. A combined value, or FLAG_PUBLISHED alone, gives
     * an empty string.
     */
    public String getCPAccessType() {
        String repr= "";

        if ( Flags == FLAG_PUBLIC_ACCESS_BY_NONE
                || Flags== FLAG_UNSPECIFIED ){
            repr = "Not available";
        }else if (Flags == FLAG_PUBLIC_ACCESS){
            repr = "Access for all customers";
        }else if (Flags == FLAG_PUBLIC_ACCESS_BY_IDS){
            repr = "Access for these customers only";
        }else if (Flags == FLAG_PUBLIC_ACCESS_BY_TAGS){
            repr = "Access for customers with tag (s)";
        }
        return repr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ArticleID);
        parcel.writeString(Title);
        parcel.writeInt(Flags);
        parcel.writeString(Html);
    }

    public static final Parcelable.Creator<Article> CREATOR =
            new Parcelable.Creator<Article>() {
                public Article createFromParcel(Parcel in) {
                    return new Article(in);
                }

                public Article[] newArray(int size) {
                    return new Article[size];
                }
            };

    public String getHtml() {
        return Html;
    }

    public String getDateLastModified() {
        return DateLastModified;
    }

    public int getLastModifiedBy() {
        return LastModifiedBy;
    }

    public int getOrder() {
        return Order;
    }

    public void setOrder(int order) {
        Order = order;
    }

    public void setArticleID(int articleID) {
        ArticleID = articleID;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setHtml(String html) {
        Html = html;
    }

    public void setDateLastModified(String dateLastModified) {
        DateLastModified = dateLastModified;
    }

    public void setRevision(String revision) {
        Revision = revision;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        Flags = flags;
    }

    public List<Article> getArticles() {
        return Articles;
    }

    public void setArticles(List<Article> articles) {
        Articles = articles;
    }

    public String getTagsList() {
        return TagsList;
    }

    public void setTagsList(String tagsList) {
        TagsList = tagsList;
    }

    public String getIdsList() {
        return IdsList;
    }

    public void setIdsList(String idsList) {
        IdsList = idsList;
    }

    public List<Integer> getCustomerIds() {
        return CustomerIds;
    }

    public void setCustomerIds(List<Integer> customerIds) {
        CustomerIds = customerIds;
    }

    public List<String> getCustomerTags() {
        return CustomerTags;
    }

    public void setCustomerTags(List<String> customerTags) {
        CustomerTags = customerTags;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    public boolean isRemoveParentLinks() {
        return RemoveParentLinks;
    }

    public void setRemoveParentLinks(boolean removeParentLinks) {
        RemoveParentLinks = removeParentLinks;
    }

    public void setLastModifiedBy(int lastModifiedBy) {
        LastModifiedBy = lastModifiedBy;
    }

    /**
     * Returns 0 when there is no parent.
     */
    public int getParentId(){
        return this.Parent != null ? this.Parent.getArticleID() : 0;
    }

    /**
     * Indents two spaces for each level past the first: level 3 gives four spaces before the
     * title, and levels 0 and 1 give none.
     */
    @Override
    public String toString() {
        String repr = "";
        int levels = level-1;
        for (int i=0;i<levels;i++){
            repr += "  ";
        }
        repr += Title;
        return repr;
    }

    public Article getParent() {
        return Parent;
    }
}
