/*
 * Turns a list of activity events into Android list rows, each with a linked text line, a time,
 * and optional thumbnails, avatar, network icon and reply button. getView inflates or reuses a row
 * and caches its child views in a ViewHolder, then runs three steps: setEventView picks which
 * child views show for the event type, setEventValue fills them through the per-type setters, and
 * refleshNoReadState tints unread rows. All text is assembled through one shared TextViewLinkUtil,
 * images load through AsyncImageFromHttpLoader, and every tap target gets an Intent stored under
 * R.id.userTag for the shared click listener. The owner must call setUtil before the first row is
 * drawn, and setList and setClickListener so that image callbacks and taps reach something.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.event.PXDescribeEvent;
import com.telsaren.entity.event.PXEventMentionRepost;
import com.telsaren.entity.event.PXEvents;
import com.telsaren.entity.event.PXEventsComment;
import com.telsaren.entity.event.PXEventsCommentAT;
import com.telsaren.entity.event.PXEventsFollow;
import com.telsaren.entity.event.PXEventsMention;
import com.telsaren.entity.event.PXEventsPhotos;
import com.telsaren.entity.event.PXEventsReply;
import com.telsaren.entity.event.PXEventsReplyAT;
import com.telsaren.entity.event.PXEventsSNSFollows;
import com.telsaren.entity.photo.SimPhoto;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PublishComment;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

/**
 * Also acts as the long-click listener for every event TextView, which copies that row's text to
 * PXSystem.clip.
 */
public class PXEventListAdapter extends BaseAdapter implements View.OnLongClickListener {
    private LayoutInflater mInflater;
    private AsyncImageFromHttpLoader imageLoader;

    /**
     * Owned by the adapter: setEvents copies into this list rather than keeping the caller's list,
     * so getEvents hands out the live backing list.
     */
    private ArrayList<PXEvents> events;
    /**
     * When true, the rows describe events aimed at the current user. Labels then address the
     * reader, follow rows show an avatar, and rows get the read or unread background.
     */
    private boolean self;
    private Activity context;
    private TextViewLinkUtil util;
    /**
     * Gates network image loading in setPhoto. clear turns it off, while setEvents and
     * setNeedImage turn it back on.
     */
    private boolean needImage = true;
    /**
     * Text that onLongClick strips from a row before copying it. It is read once from resources in
     * the constructor.
     */
    private String replyLabel;
    /**
     * Label fragments appended between linked names. EVENT_SUPPORT_PIC_LABEL is a format string
     * with a %s for an optional possessive and a %d for the photo count.
     */
    private String EVENT_YOURS = "您的";
    private String EVENT_SUPPORT_PIC_LABEL = " 推了%s%d张图片";
    private String EVENT_LABEL_HUIFULE = " 回复了";
    private String EVENT_LABEL_DEPINGLUN = " 的评论：";

    private String EVENT_LABEL_HUIFULEPINGLUN = " 回复了您的评论：";
    private String EVENT_LABEL_DUI = " 对 ";
    private String EVENT_LABEL_DETUPIANPING = " 的图片发表了评论: ";
    private String EVENT_LABEL_NINDETUPIANPING = " 对您的图片发表评论: ";
    private String EVENT_LABEL_NINDEFENSI = " 成为您的粉丝";
    /**
     * Shared by the reply buttons, thumbnails and avatars. Each of those views carries its own
     * target Intent under the R.id.userTag tag.
     */
    private View.OnClickListener clickListener;
    /**
     * Searched by tag when an image finishes loading. If it is null, late images are dropped and
     * only cached bitmaps ever appear.
     */
    private ListView list;

    /**
     * Format string whose %s receives the network name. It opens the sentence that setSnsTypeValue
     * builds, and snsEventLabel_1 closes it.
     */
    private String snsEventLabel = "发现您在%s关注的";
    private String snsEventLabel_1 = "也在使用推图";

    /**
     * Starts with an empty event list so getCount and setEvents work before any data arrives. It
     * does not create the link util, which must be supplied through setUtil.
     */
    public PXEventListAdapter(Activity c) {
        context = c;
        mInflater = LayoutInflater.from(c);
        imageLoader = new AsyncImageFromHttpLoader();
        events = new ArrayList<PXEvents>();

        replyLabel = c.getString(R.string.listItemReplyLabel);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows. The constructor always creates the list and setEvents
        // only refills it, so in practice this returns the list size.
        return events == null ? 0 : events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If there is no list, or the item at this position is null, nothing is inflated and the
        // incoming convertView, which may be null, is returned unchanged.
        if (events != null) {
            PXEvents event = events.get(position);
            if (event != null) {
                ViewHolder holder;
                // A fresh row is inflated only when the ListView has no recycled view to offer.
                // Its child lookups are done once and cached in a ViewHolder stored as the row's
                // tag, and recycled rows read that holder back.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.event_list_item, null);

                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.smallImage = (ImageView) convertView.findViewById(R.id.smallImage);
                    holder.event = (TextView) convertView.findViewById(R.id.event);
                    // The listener is attached once per inflated row. Recycled rows keep it, so it
                    // is not set again on reuse.
                    holder.event.setOnLongClickListener(this);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.imageBars = convertView.findViewById(R.id.image_bars);
                    holder.reply = convertView.findViewById(R.id.reply);

                    // the thumbnail views have consecutive ids
                    for (int i = 0; i < holder.images.length; i++) {
                        holder.images[i] = (ImageView) convertView.findViewById(R.id.image1 + i);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Visibility is set before values, because setPhotosValue may hide imageBars again
                // after setEventView showed it. Recycled rows need both steps, since every child's
                // state is left over from the last event the row showed.
                setEventView(event, holder);
                setEventValue(event, holder);
                refleshNoReadState(convertView, event);
            }
        }
        return convertView;
    }

    /**
     * Shows only the child views an event type uses. Types with photos or a reply show image and
     * reply, and PHOTOS shows only the thumbnail bar. SNS types show only the small network icon.
     * An unlisted type matches no case and keeps the recycled row's visibilities.
     */
    void setEventView(PXEvents event, ViewHolder holder) {
        switch (event.getType()) {
            // Follow events show the user's avatar only in self mode, where setFollowValue loads
            // the follower's picture into image.
            case PXEvents.EVENT_TYPE_FOLLOW:
                if (!self) {
                    holder.event.setVisibility(View.VISIBLE);
                    holder.time.setVisibility(View.VISIBLE);

                    holder.image.setVisibility(View.GONE);
                    holder.smallImage.setVisibility(View.GONE);
                    holder.imageBars.setVisibility(View.GONE);
                    holder.reply.setVisibility(View.GONE);
                } else {
                    holder.event.setVisibility(View.VISIBLE);
                    holder.time.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.VISIBLE);

                    holder.smallImage.setVisibility(View.GONE);
                    holder.imageBars.setVisibility(View.GONE);
                    holder.reply.setVisibility(View.GONE);
                }
                break;
            case PXEvents.EVENT_TYPE_COMMENT:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);

                holder.smallImage.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.VISIBLE);
                break;
            case PXEvents.EVENT_TYPE_REPLY:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);

                holder.smallImage.setVisibility(View.GONE);
                holder.reply.setVisibility(View.VISIBLE);
                holder.imageBars.setVisibility(View.GONE);
                break;
            case PXEvents.EVENT_TYPE_PHOTOS:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);

                holder.smallImage.setVisibility(View.GONE);
                holder.reply.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.VISIBLE);
                break;
            case PXEvents.EVENT_TYPE_FANS:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);

                holder.smallImage.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.GONE);
                break;
            case PXEvents.EVENT_TYPE_SNS:
            case PXEvents.EVENT_TYPE_SNS_1:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);

                holder.smallImage.setVisibility(View.VISIBLE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.GONE);
                break;
            case PXEvents.EVENT_TYPE_DESCRIBE:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);

                holder.smallImage.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.GONE);
                break;
            case PXEvents.EVENT_TYPE_MENTION_PIC:
            case PXEvents.EVENT_TYPE_MENTION_REPOST:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);

                holder.smallImage.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.VISIBLE);
                break;
            case PXEvents.EVENT_TYPE_COMMENT_AT:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);

                holder.smallImage.setVisibility(View.GONE);
                holder.imageBars.setVisibility(View.GONE);
                holder.reply.setVisibility(View.VISIBLE);
                break;
            case PXEvents.EVENT_TYPE_REPLY_AT:
                holder.event.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);

                holder.smallImage.setVisibility(View.GONE);
                holder.reply.setVisibility(View.VISIBLE);
                holder.imageBars.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only rows in self mode get a background. Unread events get a solid light green, read ones
     * get the item_bk drawable, and in both cases the padding is reset to 10 on every side after
     * the change.
     */
    void refleshNoReadState(View convertView, PXEvents event) {
        if (self) {
            if (!event.isRead()) {
                convertView.setBackgroundColor(0xffe5ffe5);
                convertView.setPadding(10, 10, 10, 10);
            } else {
                convertView.setBackgroundResource(R.drawable.item_bk);
                convertView.setPadding(10, 10, 10, 10);
            }
        }
    }

    /**
     * Dispatches to the setter for each type, in step with setEventView. Each setter casts the
     * event to its concrete subclass, so the type code and the subclass have to agree or a
     * ClassCastException follows.
     */
    void setEventValue(PXEvents event, ViewHolder holder) {
        switch (event.getType()) {
            case PXEvents.EVENT_TYPE_FOLLOW:
                setFollowValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_COMMENT:
                setCommentValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_REPLY:
                setReplyValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_PHOTOS:
                setPhotosValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_DESCRIBE:
                setDescribeValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_FANS:
                setFansTypeValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_SNS:
            case PXEvents.EVENT_TYPE_SNS_1:
                setSnsTypeValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_MENTION_PIC:
                setMontionPicValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_MENTION_REPOST:
                setMontionRepostValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_COMMENT_AT:
                setCommentATTypeValue(event, holder);
                break;
            case PXEvents.EVENT_TYPE_REPLY_AT:
                setReplyATTypeValue(event, holder);
                break;
        }
    }

    /**
     * Fan events bind the row's TextView to the shared util and let PXEventsFollow append its own
     * pieces before reflesh runs.
     */
    void setFansTypeValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsFollow fw = (PXEventsFollow) event;
        fw.addFansStr(util);
        util.reflesh();

        holder.time.setText(fw.getCreate());
    }

    void setReplyATTypeValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsReplyAT replyAt = (PXEventsReplyAT) event;
        // The reply button's Intent opens PublishComment for this photo, addressed to the event's
        // user, and the click listener gets that Intent from the R.id.userTag tag.
        holder.reply.setTag(R.id.userTag, replyTo(replyAt.getPhoto().getId(), replyAt.getS_User().getName(), replyAt.getS_User().getId()));
        holder.reply.setOnClickListener(clickListener);

        replyAt.setTextView(util);
        util.reflesh();

        holder.time.setText(replyAt.getCreate());

        // The thumbnail load must come before goToPhotoDetail. setPhoto sets the view's plain tag
        // to the URL, while goToPhotoDetail uses the keyed R.id.userTag slot, so the two tags sit
        // side by side.
        setPhoto(holder.image, replyAt.getPhoto().getSmpath());
        goToPhotoDetail(holder.image, replyAt.getPhoto().getId());
    }

    void setCommentATTypeValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsCommentAT commentAt = (PXEventsCommentAT) event;
        holder.reply.setTag(R.id.userTag, replyTo(commentAt.getPhoto().getId(), commentAt.getS_User().getName(), commentAt.getS_User().getId()));
        holder.reply.setOnClickListener(clickListener);

        commentAt.setTextView(util);
        util.reflesh();

        holder.time.setText(commentAt.getCreate());

        setPhoto(holder.image, commentAt.getPhoto().getSmpath());
        goToPhotoDetail(holder.image, commentAt.getPhoto().getId());
    }

    /**
     * Adds the user's name as a link to their diary and then lets the event append its remaining
     * text. The mention-pic setter below does the same with PXEventsMention.
     */
    void setMontionRepostValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventMentionRepost pem = (PXEventMentionRepost) event;
        holder.reply.setTag(R.id.userTag, replyTo(pem.getPhoto().getId(), pem.getS_User().getName(), pem.getS_User().getId()));
        holder.reply.setOnClickListener(clickListener);

        Intent intent = new Intent(context, PXUserDiary.class);
        intent.putExtra("userId", pem.getS_User().getId());

        util.addSpan(intent, pem.getS_User().getName());
        pem.setTextView(util);
        util.reflesh();

        holder.time.setText(pem.getCreate());

        setPhoto(holder.image, pem.getPhoto().getSmpath());
        goToPhotoDetail(holder.image, pem.getPhoto().getId());
    }

    void setMontionPicValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsMention pem = (PXEventsMention) event;
        holder.reply.setTag(R.id.userTag, replyTo(pem.getPhoto().getId(), pem.getS_User().getName(), pem.getS_User().getId()));
        holder.reply.setOnClickListener(clickListener);

        Intent intent = new Intent(context, PXUserDiary.class);
        intent.putExtra("userId", pem.getS_User().getId());

        util.addSpan(intent, pem.getS_User().getName());
        pem.setTextView(util);

        util.reflesh();

        holder.time.setText(pem.getCreate());

        setPhoto(holder.image, pem.getPhoto().getSmpath());
        goToPhotoDetail(holder.image, pem.getPhoto().getId());
    }

    /**
     * Builds text from snsEventLabel, then each matched user as a diary link, then
     * snsEventLabel_1, and chooses an icon from the network id.
     */
    void setSnsTypeValue(PXEvents event, ViewHolder holder) {
        PXEventsSNSFollows se = (PXEventsSNSFollows) event;
        // The sns id is parsed as a decimal int and compared with three SyncEntity ids. An id
        // matching none of them sets no icon here.
        int sid = Integer.parseInt(se.getSnsId());
        if (sid == SyncEntity.SINA_ID) {
            holder.smallImage.setImageResource(R.drawable.tsina);
        } else if (sid == SyncEntity.QQ_ID) {
            holder.smallImage.setImageResource(R.drawable.tqq);
        } else if (sid == SyncEntity.RENREN_ID) {
            holder.smallImage.setImageResource(R.drawable.renren);
        }

        // The network name fills the %s, so a name N yields snsEventLabel with N in its place.
        String l = String.format(snsEventLabel, se.getSnsName());
        util.setText(holder.event);

        util.addLabel(l);

        for (int i = 0; i < se.getUsers().size(); i++) {
            S_User user = se.getUsers().get(i);
            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", user.getId());

            util.addSpan(intent, user.getName());

            // A separator is added only between names, so three users A, B, C come out as A、B、C,
            // and a single user gets no separator.
            if (i < se.getUsers().size() - 1) {
                util.addLabel("、");
            }
        }

        util.addLabel(snsEventLabel_1);
        util.reflesh();

        holder.time.setText(se.getCreate());
    }

    /**
     * Shows the user as a link, then the ChangeDescribeLabel between spaces, a line break, and the
     * new description on the next line.
     */
    void setDescribeValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXDescribeEvent de = (PXDescribeEvent) event;
        Intent intent = new Intent(context, PXUserDiary.class);
        intent.putExtra("userId", event.getS_User().getId());

        util.addSpan(intent, de.getS_User().getName());
        util.addLabel(" ");
        util.addLabel(PXDescribeEvent.ChangeDescribeLabel);
        util.addLabel(" \n");

        // The description is parsed as HTML, so markup in the content is rendered as styled text
        // instead of shown as tags.
        util.addLabel(Html.fromHtml(de.getContent()));

        holder.time.setText(de.getCreate());

        util.reflesh();
    }

    /**
     * Shows the poster's name, the photo-count label, and up to eight thumbnails across two rows
     * of four in the imageBars area.
     */
    void setPhotosValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsPhotos photosEvent = (PXEventsPhotos) event;
        Intent intent = new Intent(context, PXUserDiary.class);
        intent.putExtra("userId", photosEvent.getS_User().getId());

        util.addSpan(intent, photosEvent.getS_User().getName());

        // A null photo array counts as zero photos for the label.
        int photoCount = photosEvent.getPhotos() == null ? 0 : photosEvent.getPhotos().length;
        // For example, three photos with self true give EVENT_SUPPORT_PIC_LABEL formatted with
        // EVENT_YOURS and 3. Without self, the possessive is an empty string and only the count is
        // filled in.
        if (self) {
            util.addLabel(String.format(EVENT_SUPPORT_PIC_LABEL, EVENT_YOURS, photoCount));
        } else {
            util.addLabel(String.format(EVENT_SUPPORT_PIC_LABEL, "", photoCount));
        }

        util.reflesh();

        holder.time.setText(photosEvent.getCreate());

        // With no photos the bar that setEventView just showed is hidden again.
        if (photosEvent.getPhotos() != null && photosEvent.getPhotos().length > 0) {

            // Walks all eight slots from last to first. Slots that have a photo are reset to the
            // placeholder, made visible, loaded and linked to photo detail.
            for (int i = holder.images.length - 1; i >= 0; i--) {
                if (i < photosEvent.getPhotos().length) {
                    SimPhoto p = photosEvent.getPhotos()[i];
                    holder.images[i].setImageResource(R.drawable.no_photo);
                    holder.images[i].setVisibility(View.VISIBLE);

                    setPhoto(holder.images[i], p.getSmpath());
                    goToPhotoDetail(holder.images[i], p.getId());
                } else {

                    // up to four photos fill one row, so the second row is collapsed
                    if (photosEvent.getPhotos().length <= 4) {
                        if (i < 4) {
                            holder.images[i].setVisibility(View.INVISIBLE);
                        } else {
                            holder.images[i].setVisibility(View.GONE);
                        }
                    } else {
                        holder.images[i].setVisibility(View.INVISIBLE);
                    }
                }
            }

        } else {
            holder.imageBars.setVisibility(View.GONE);
        }

    }

    /**
     * Two wordings. Another user's feed shows "user replied to target's comment" and links the
     * target when one is named, while self mode shows "user replied to your comment". Both attach
     * the reply button, the thumbnail and the link to photo detail.
     */
    void setReplyValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsReply ce = (PXEventsReply) event;
        if (!self) {
            holder.reply.setTag(R.id.userTag, replyTo(ce.getPhoto().getId(), ce.getS_User().getName(), ce.getS_User().getId()));
            holder.reply.setOnClickListener(clickListener);
            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", ce.getS_User().getId());

            util.addSpan(intent, ce.getS_User().getName());
            util.addLabel(EVENT_LABEL_HUIFULE);

            // The replied-to user is linked only when present with a name, so the label can follow
            // the verb with no name between them.
            if (ce.getReplyTo() != null && ce.getReplyTo().getName() != null) {
                Intent i = new Intent(context, PXUserDiary.class);
                i.putExtra("userId", ce.getReplyTo().getId());

                util.addSpan(i, ce.getReplyTo().getName());
            }

            util.addLabel(EVENT_LABEL_DEPINGLUN);
            util.addSpan(ce.getContent());

            util.reflesh();

            holder.time.setText(ce.getCreate());

            setPhoto(holder.image, ce.getPhoto().getSmpath());
            goToPhotoDetail(holder.image, ce.getPhoto().getId());
        } else {
            holder.reply.setTag(R.id.userTag, replyTo(ce.getPhoto().getId(), ce.getS_User().getName(), ce.getS_User().getId()));
            holder.reply.setOnClickListener(clickListener);
            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", ce.getS_User().getId());

            util.addSpan(intent, ce.getS_User().getName());
            util.addLabel(EVENT_LABEL_HUIFULEPINGLUN);
            util.addSpan(ce.getContent());

            util.reflesh();

            holder.time.setText(ce.getCreate());

            setPhoto(holder.image, ce.getPhoto().getSmpath());
            goToPhotoDetail(holder.image, ce.getPhoto().getId());
        }

    }

    /**
     * Same shape as setReplyValue. Others see "user on owner's picture commented", with the owner
     * linked when known. Self mode uses the fixed label that points at your picture.
     */
    void setCommentValue(PXEvents event, ViewHolder holder) {
        util.setText(holder.event);
        PXEventsComment ce = (PXEventsComment) event;
        if (!self) {
            holder.reply.setTag(R.id.userTag, replyTo(ce.getPhoto().getId(), ce.getS_User().getName(), ce.getS_User().getId()));
            holder.reply.setOnClickListener(clickListener);
            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", ce.getS_User().getId());

            util.addSpan(intent, ce.getS_User().getName());
            util.addLabel(EVENT_LABEL_DUI);

            if (ce.getPhoto_owner() != null && ce.getPhoto_owner().getName() != null) {
                Intent i = new Intent(context, PXUserDiary.class);
                i.putExtra("userId", ce.getPhoto_owner().getId());

                util.addSpan(i, ce.getPhoto_owner().getName());
            }

            util.addLabel(EVENT_LABEL_DETUPIANPING);
            util.addSpan(ce.getContent());

            util.reflesh();

            holder.time.setText(ce.getCreate());

            setPhoto(holder.image, ce.getPhoto().getSmpath());
            goToPhotoDetail(holder.image, ce.getPhoto().getId());
        } else {
            holder.reply.setTag(R.id.userTag, replyTo(ce.getPhoto().getId(), ce.getS_User().getName(), ce.getS_User().getId()));
            holder.reply.setOnClickListener(clickListener);

            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", ce.getS_User().getId());

            util.addSpan(intent, ce.getS_User().getName());
            util.addLabel(EVENT_LABEL_NINDETUPIANPING);
            util.addSpan(ce.getContent());

            util.reflesh();

            holder.time.setText(ce.getCreate());

            setPhoto(holder.image, ce.getPhoto().getSmpath());
            goToPhotoDetail(holder.image, ce.getPhoto().getId());
        }
    }

    /**
     * Outside self mode, PXEventsFollow appends its own text. In self mode, the row shows "user
     * became your fan", with the user's avatar as a second link to their diary.
     */
    void setFollowValue(PXEvents event, ViewHolder holder) {
        if (!self) {
            util.setText(holder.event);
            PXEventsFollow fw = (PXEventsFollow) event;
            fw.addFollowsStr(util);

            holder.time.setText(fw.getCreate());
        } else {
            util.setText(holder.event);
            Intent intent = new Intent(context, PXUserDiary.class);
            intent.putExtra("userId", event.getS_User().getId());
            String nick = event.getS_User().getName();

            util.addSpan(intent, nick);
            util.addLabel(EVENT_LABEL_NINDEFENSI);

            util.reflesh();

            holder.time.setText(event.getCreate());

            // The follower's avatar path is loaded into the large image, and a separate Intent to
            // the diary is stored for the tap.
            setPhoto(holder.image, event.getS_User().getSimgpath());

            Intent i = new Intent(context, PXUserDiary.class);
            i.putExtra("userId", event.getS_User().getId());
            holder.image.setTag(R.id.userTag, i);
            holder.image.setOnClickListener(clickListener);
        }
    }

    /**
     * Always shows the no_photo placeholder first, so a recycled view never shows the last row's
     * picture. The URL is stored as the view's plain tag, and nothing loads when needImage is
     * false or the loader was dropped by clear.
     */
    private void setPhoto(ImageView view, String urlStr) {
        view.setImageResource(R.drawable.no_photo);
        view.setTag(urlStr);
        if (needImage) {
            if (imageLoader != null) {
                Bitmap cachedImage = imageLoader.loadDrawable(urlStr, new AsyncImageFromHttpLoader.ImageCallback() {
                    public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
                        // the view may have been recycled, so look it up again by its url tag
                        if (list != null) {
                            ImageView imageViewByTag = (ImageView) list.findViewWithTag(imageUrl);
                            if (imageViewByTag != null) {
                                imageViewByTag.setImageBitmap(imageDrawable);
                            }
                        }
                    }
                });
                // A non-null result from loadDrawable is shown at once. Otherwise the placeholder
                // stays until the callback finds the view.
                if (cachedImage != null) {
                    view.setImageBitmap(cachedImage);
                }
            }
        }
    }

    /**
     * Stores an Intent for MZPhotoDetail with the photo id under the view's R.id.userTag tag, and
     * hands the tap to the shared click listener.
     */
    private void goToPhotoDetail(ImageView view, String id) {
        Intent i = new Intent(context, MZPhotoDetail.class);
        i.putExtra("photoId", id);
        i.putExtra("where", -1);
        view.setTag(R.id.userTag, i);
        view.setOnClickListener(clickListener);
    }

    /**
     * Builds, but does not start, the PublishComment Intent that a reply button carries. It holds
     * the photo, the user replied to, and their display name.
     */
    private Intent replyTo(String photoId, String userName, String replyUserId) {
        Intent i = new Intent(context, PublishComment.class);
        i.putExtra("photoId", photoId);
        i.putExtra("replyUserId", replyUserId);
        i.putExtra("userName", userName);
        return i;
    }


    public ArrayList<PXEvents> getEvents() {
        return events;
    }

    /**
     * Switches image loading back on, replaces the contents of the internal list instead of
     * keeping the argument, and tells the ListView to redraw every row.
     */
    public void setEvents(ArrayList<PXEvents> events) {
        needImage = true;
        this.events.clear();
        this.events.addAll(events);
        this.notifyDataSetChanged();
    }

    /**
     * Caches the child views of one inflated row so that recycled rows skip findViewById. It is
     * stored as the row view's tag.
     */
    class ViewHolder {
        ImageView image;
        ImageView smallImage;
        /**
         * Eight thumbnail slots, filled in getView from R.id.image1 onwards by adding the index to
         * that id.
         */
        ImageView[] images = new ImageView[8];
        TextView event;
        TextView time;
        View imageBars;
        View reply;

    }


    public void setSelf(boolean self) {
        this.self = self;
    }

    public void setUtil(TextViewLinkUtil util) {
        this.util = util;
    }

    /**
     * Tears down the loaders. It stops new image loads, clears and drops the image loader, and
     * closes and drops the shared util, after which setUtil must run again before any rows are
     * drawn.
     */
    public void clear() {
        needImage = false;
        if (imageLoader != null) {
            imageLoader.clear();
            imageLoader = null;
        }
        util.close();
        util = null;
    }

    public boolean isNeedImage() {
        return needImage;
    }

    /**
     * Always installs a new image loader, which undoes the nulling by clear, and then redraws so
     * the rows request images again under the new setting.
     */
    public void setNeedImage(boolean needImage) {
        this.needImage = needImage;
        imageLoader = new AsyncImageFromHttpLoader();
        this.notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setList(ListView list) {
        this.list = list;
    }

    /**
     * Copies the long-pressed event text with every occurrence of replyLabel removed and the ends
     * trimmed, then shows the copied toast. Nothing happens when PXSystem.clip is null.
     */
    @Override
    public boolean onLongClick(View v) {
        if (PXSystem.clip != null) {
            TextView textView = (TextView) v;
            String copyStr = textView.getText().toString().replace(replyLabel, "");
            PXSystem.clip.setText(copyStr.trim());
            SystemWarn.toastWarn(context, R.string.copyed);
        }

        // Returning false leaves the long press unconsumed, so other handlers on the view still
        // get it.
        return false;
    }

}
