/*
 * Fills a contact card for a person or company entity. initView takes a SpiceManager from the
 * context when it is a SpicedController, caches the card's child views in fields through
 * initViewHolder, and then has initUI write the entity's data into them. The avatar is fetched
 * asynchronously, and the inner listener sets the returned bitmap on the cached image view. Title,
 * emails, mobile, phone and fax rows go through ViewHelper. Each of the four social icons gets a
 * click handler that checks resolveActivity before starting a profile intent and shows an error
 * toast when nothing can handle it.
 */
package com.weldenix.activity.adapters.inflaters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SpicedController;
import com.weldenix.activity.models.AlternateEmail;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.EntityLinkView;

import java.util.List;

public class EntityCardInflater {
    //region Fields

    private static final String TAG = EntityCardInflater.class.getSimpleName();

    /**
     * These view references are reassigned on every initView call, so the card always writes into
     * the root view passed most recently.
     */
    private TextView mName;
    private TextView mTitle;
    private LinearLayout mRelatedBranchesContainer;
    private ImageView mAvatarImageView;

    private TextView mAlternativeEmails;
    private TextView mMobile;

    private TextView mPhone;
    private TextView mFax;

    private ImageView mLinkedIn;
    private ImageView mFacebook;
    private ImageView mTwitter;
    private ImageView mGooglePlus;
    /**
     * Stays null, or keeps the value from an earlier call, when the context is not a
     * SpicedController. In that case initUI sends no avatar request and each branch link view is
     * bound with null.
     */
    private SpiceManager spiceManager;

    //endregion


    public void initView(final Entity entity, View rootView, Context context) {
        if (context instanceof SpicedController) {
            spiceManager = ((SpicedController) context).getSpiceManager();
        }

        // initViewHolder must come before initUI, because initUI writes straight into the cached
        // view fields, which are null until the first lookup.
        initViewHolder(rootView);
        initUI(entity, context);
    }


    private void initViewHolder(View v) {
        mName = (TextView) v.findViewById(R.id.name);
        mTitle = (TextView) v.findViewById(R.id.title);
        mRelatedBranchesContainer = (LinearLayout) v.findViewById(R.id.related_branches_container);
        mAvatarImageView = (ImageView) v.findViewById(R.id.avatar);

        mAlternativeEmails = (TextView) v.findViewById(R.id.alternative_emails);
        mMobile = (TextView) v.findViewById(R.id.mobile);

        mPhone = (TextView) v.findViewById(R.id.phone);
        mFax = (TextView) v.findViewById(R.id.fax);

        mLinkedIn = (ImageView) v.findViewById(R.id.linkedin);
        mFacebook = (ImageView) v.findViewById(R.id.facebook);
        mTwitter = (ImageView) v.findViewById(R.id.twitter);
        mGooglePlus = (ImageView) v.findViewById(R.id.google_plus);
    }

    private void initUI(final Entity entity, final Context context) {
        // avatar
        ImageRequest avatarRequest = new ImageRequest(entity.getEntityID(), 128, 128);
        // The 128x128 avatar uses the request's own cache key and duration. The bitmap arrives
        // later in ImageRequestListener, so the previous image stays visible until then.
        if (spiceManager != null) {
            spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), new ImageRequestListener());
        }

        // branches and position
        mRelatedBranchesContainer.removeAllViews();
        // The branch container was emptied just above, so rebinding does not stack link views.
        // Only a Person has branches: the title shows the first branch's position, and every
        // branch becomes a gray 12sp link bound as a Company built from the branch's entity ID and
        // name. A null or empty branch list, or any other kind of entity, hides the title.
        if (entity instanceof Person) {
            Person p = (Person) entity;
            List<Branch> branches = p.getRelatedBranches();
            if (branches != null && branches.size() > 0) {
                ViewHelper.setTextFieldGoneIfEmpty(mTitle, branches.get(0).getPosition());
                for (Branch b : branches) {
                    EntityLinkView lv = new EntityLinkView(context);
                    lv.setTextColor(context.getResources().getColor(R.color.gray_primary));
                    lv.setTextSize(12);
                    lv.bind(new Company(b.getEntityID(), b.getBranchName()), spiceManager);
                    mRelatedBranchesContainer.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                mTitle.setVisibility(View.GONE);
            }
        } else {
            mTitle.setVisibility(View.GONE);
        }

        // name
        mName.setText(entity.getName());

        // emails
        StringBuilder emailBuilder = new StringBuilder();
        // The email block holds the primary address tagged " (Primary)", then each non-empty
        // alternate on its own line. For example, primary a@x with alternates b@x and "" gives
        // "a@x (Primary)\nb@x". With no primary and only b@x the result is "\nb@x", which the trim
        // below reduces to "b@x".
        if (!TextUtils.isEmpty(entity.getEmail())) {
            emailBuilder.append(entity.getEmail());
            emailBuilder.append(" (Primary)");
        }
        if (null != entity.getAlternateEmails() && entity.getAlternateEmails().size() > 0) {
            for (AlternateEmail alternateEmail : entity.getAlternateEmails()) {
                if (!TextUtils.isEmpty(alternateEmail.getEmail())) {
                    emailBuilder.append("\n");
                    emailBuilder.append(alternateEmail.getEmail());
                }
            }
        }
        ViewHelper.setTextFieldGoneIfEmpty(mAlternativeEmails, emailBuilder.toString().trim());    // trim to remove any leading \n chars

        // mobile numbers
        String mobile = (entity.getMobile() == null) ? "" : entity.getMobile();
        // A null mobile is turned into an empty string first, so formatNumber is never handed null
        // here.
        ViewHelper.setTextFieldGoneIfEmpty(mMobile, PhoneNumberUtils.formatNumber(mobile));

        ViewHelper.fixTextView(mAlternativeEmails);
        ViewHelper.fixTextView(mMobile);

        // phone number
        String phone = "";
        String fax = "";
        // Phone and fax come only from the first address, and any other addresses are ignored. A
        // missing or empty value leaves the string empty, and that empty text still goes through
        // setTextFieldGoneIfEmpty.
        if (entity.getAddresses() != null && entity.getAddresses().size() > 0) {
            String phoneValueFromEntity = entity.getAddresses().get(0).getPhone();
            if (!TextUtils.isEmpty(phoneValueFromEntity)) {
                phone = PhoneNumberUtils.formatNumber(phoneValueFromEntity);
            }

            String faxValueFromEntity = entity.getAddresses().get(0).getFax();
            if (!TextUtils.isEmpty(faxValueFromEntity)) {
                fax = PhoneNumberUtils.formatNumber(faxValueFromEntity);
            }
        }
        ViewHelper.setTextFieldGoneIfEmpty(mPhone, phone);
        ViewHelper.setTextFieldGoneIfEmpty(mFax, fax);

        ViewHelper.fixTextView(mPhone);
        ViewHelper.fixTextView(mFax);

        // twitter
        mTwitter.setOnClickListener(new View.OnClickListener() {
            // Each handler captures the entity and context of this initUI call and replaces any
            // earlier handler on the icon. Twitter clicks do nothing when both the ID and the URL
            // are empty.
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(entity.getTwitterID()) &&
                    TextUtils.isEmpty(entity.getTwitterUrl())) {
                    return;
                }
                openTwitterProfile(entity.getTwitterID(), entity.getTwitterUrl(), context);
            }
        });

        // linked in
        mLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(entity.getLinkedInUrl())) return;
                openLinkedInProfile(entity.getLinkedInUrl(), context);
            }
        });

        // facebook
        mFacebook.setOnClickListener(new View.OnClickListener() {
            // The ID feeds the app URI and the URL feeds the browser fallback, and either one
            // being non-empty is enough to go on.
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(entity.getFacebookID()) &&
                    TextUtils.isEmpty(entity.getFacebookUrl())) {
                    return;
                }
                viewFacebookProfile(entity.getFacebookID(), entity.getFacebookUrl(), context);
            }
        });

        // google+
        mGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(entity.getGooglePlusSocialUrl())) return;
                openGooglePlusProfile(entity.getGooglePlusSocialUrl(), context);
            }
        });
    }

    private void viewFacebookProfile(String facebookID, String fbUserName, Context context) {
        // requires app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+facebookID));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.facebook.katana");

        // prevent error if user has not installed the facebook app
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // fall back to the url
            String url;
            if(fbUserName.startsWith("http")) {
                url = fbUserName;
            }else {
                url = "https://www.facebook.com/" + fbUserName;
            }
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // check intent available
            if (fallbackIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                Toast.makeText(context, R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
            }
        } else {
            context.startActivity(intent);
        }
    }

    private void openTwitterProfile(String twitterId, String twitterName, Context context) {
        // requires app
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + twitterId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // prevent error if user has not installed the twitter app
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // fall back to the url
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterName));
            // check intent available
            if (fallbackIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(fallbackIntent);
            } else {
                Toast.makeText(context, R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
            }
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The URL is restricted to the Google+ app when getPackageInfo finds it installed. A missing
     * package raises NameNotFoundException, which shows a toast without returning, so the final
     * resolveActivity check still decides whether the unrestricted URL opens.
     */
    private void openGooglePlusProfile(String googlePlusSocialUrl, Context context) {
        Intent intentToOpenProfile = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlusSocialUrl));
        intentToOpenProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // if gplus is installed, opened it using the app
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
            if (info != null) {
                intentToOpenProfile.setPackage("com.google.android.apps.plus");
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            Toast.makeText(context, R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
        }

        // open the profile if any app can handle it, otherwise show an error
        if (intentToOpenProfile.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intentToOpenProfile);
        } else {
            Toast.makeText(context, R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only values beginning with http are opened. Anything else gets the LinkedIn-specific error
     * toast and no intent is built.
     */
    private void openLinkedInProfile(String linkedInSocialUrl, Context context) {
        if (!linkedInSocialUrl.startsWith("http")) {
            Toast.makeText(context, R.string.error_failed_intent_linkedin, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent linkedInIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkedInSocialUrl));
        if (linkedInIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(linkedInIntent);
        } else {
            Toast.makeText(context, R.string.error_failed_intent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the bitmap into the mAvatarImageView field. Failures are ignored, which leaves the
     * view's current image in place.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            mAvatarImageView.setImageBitmap(bitmap);
        }
    }
}
