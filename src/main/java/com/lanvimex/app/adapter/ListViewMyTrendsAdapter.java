/*
 * Binds a list of user activity records (Behavior) to recycled row views, each row showing an
 * avatar, a sentence built from marked and unmarked text segments, zero to three book cover
 * images, the posting client and a friendly timestamp. getView keeps the child lookups in a holder
 * stored as the row's tag, then rebinds every field of that holder for the record at the requested
 * position. The record's action type decides the wording of the sentence, which covers are shown
 * and which screen a tap on the text opens. The click listeners are single instances shared by all
 * rows, so each one reads its data from the tag that getView sets on the clicked view. A flag
 * inherited from MyBaseAdapter links the two text listeners: a link click raises it, and the
 * following row click skips navigation and clears it.
 */
package com.lanvimex.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvimex.app.R;
import com.lanvimex.app.bean.Behavior;
import com.lanvimex.app.bean.BooklistItem;
import com.lanvimex.app.bean.MyBooklistDetail.MyBooklistItem;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.CustomTextView;
import com.lanvimex.app.widget.LinkView;

import java.util.ArrayList;
import java.util.List;

/**
 * The link-click flag accessors used below, isLinkViewClick and setLinkViewClick, come from
 * MyBaseAdapter, because this top-level class declares neither of them.
 */
public class ListViewMyTrendsAdapter extends MyBaseAdapter {
	/**
	 * Shared by every avatar view. It depends on getView tagging the avatar with its Behavior,
	 * since the cast here fails on any other tag.
	 */
	private View.OnClickListener faceClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Behavior behavior = (Behavior)v.getTag();
			UIHelper.showUserCenter(v.getContext(), behavior.getUserId(), behavior.getUserName());
		}
	};

	/**
	 * The tag is the cover URL string that getView sets on the same image view when it registers
	 * this listener.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			UIHelper.showImageDialog(v.getContext(), (String)v.getTag());
		}
	};

	/**
	 * Opens a screen chosen by action type. Types 1, 4 and 5 open the booklist given by the target
	 * id. Types 2, 3, 6 and 7 open the booklist given by the parent target id. Type 12 opens the
	 * book given by the target id. Any other type, including 0, opens nothing.
	 */
	private View.OnClickListener linkViewClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            // The flag is raised by linkClickListener. When it is set, this click has already been
            // handled as a link, so no row-level navigation happens.
            if(!isLinkViewClick()) {
                Behavior behavior = (Behavior)v.getTag();
                int action_type=behavior.getActionType();
                // Example: a record with action type 4 and target id 57 opens booklist 57.
                if(action_type==1||action_type==4||action_type==5) {
                    int booklist_id = behavior.getTargetId();
                    UIHelper.showBooklistDetail(v.getContext(), booklist_id);
                }
                // For these types the target is an item inside a booklist, so the booklist id is
                // read from getTargetPid rather than getTargetId.
                if(action_type==2||action_type==3||action_type==6||action_type==7) {
                    int booklist_id = behavior.getTargetPid();
                    UIHelper.showBooklistDetail(v.getContext(), booklist_id);
                }
                if(action_type==12){
                    int book_id = behavior.getTargetId();
                    UIHelper.showBookDetail(v.getContext(), book_id);
                }
            }
            // The flag is cleared after every click, whether or not navigation ran. As a result,
            // one link click suppresses only the row click that immediately follows it.
            setLinkViewClick(false);
		}
	};

    /**
     * Only raises the flag. Suppression works only if this callback runs before
     * linkViewClickListener's onClick for the same tap.
     */
    private LinkView.OnLinkClickListener linkClickListener = new LinkView.OnLinkClickListener() {
        public void onLinkClick() {
            setLinkViewClick(true);
        }
    };
	
	/**
	 * Created once with the decoded loading avatar as its default image, and shared by avatar
	 * loads and cover loads.
	 */
	private BitmapManager bmpManager;
	private Context context;
	private LayoutInflater listContainer;
	/**
	 * The list passed to the constructor is held by reference, so getCount and getView always read
	 * its current contents.
	 */
	private List<Behavior> listItems;
	/**
	 * The inflated layout must contain all seven recent_trends_listitem ids that getView looks up,
	 * or the holder fields end up null.
	 */
	private int itemViewResource;
	
	/**
	 * Holder kept as the row's tag, so that the findViewById lookups run only once per inflated
	 * row rather than on every bind.
	 */
	static class ListItemView{
		public ImageView userface;
		public TextView content;
		public ImageView book_image1;
		public ImageView book_image2;
		public ImageView book_image3;
		public TextView date;
		public TextView client;
	}
	
	public ListViewMyTrendsAdapter(Context context, List<Behavior> data,int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);	
		this.itemViewResource = resource;
		this.listItems=data;
		// The placeholder bitmap is decoded from resources once here. The cover placeholder is
		// instead decoded at each cover load below.
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_dface_loading));
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView  listItemView = null;
		
		// A null convertView means no recycled row is available. In that case a new row is
		// inflated without a parent and its holder is built. Otherwise the holder stored earlier
		// is reused.
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);			
			listItemView = new ListItemView();			
			listItemView.userface = (ImageView)convertView.findViewById(R.id.recent_trends_listitem_userface);
			listItemView.content = (TextView)convertView.findViewById(R.id.recent_trends_listitem_content);
			listItemView.book_image1 = (ImageView)convertView.findViewById(R.id.recent_trends_listitem_image1);
			listItemView.book_image2 = (ImageView)convertView.findViewById(R.id.recent_trends_listitem_image2);
			listItemView.book_image3 = (ImageView)convertView.findViewById(R.id.recent_trends_listitem_image3);
			listItemView.date = (TextView)convertView.findViewById(R.id.recent_trends_listitem_date);
			listItemView.client = (TextView)convertView.findViewById(R.id.recent_trends_listitem_client);
			convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView)convertView.getTag();
		}
		
		// Position indexes listItems directly, matching the count that getCount reports.
		Behavior behavior = listItems.get(position);
        //显示用户头像
		String faceURL = behavior.getUserAvatar();
		// An empty avatar URL, or one whose name ends in portrait.gif, shows the bundled default
		// face and skips the network load.
		if(StringUtils.isEmpty(faceURL) || faceURL.endsWith("portrait.gif"))
			listItemView.userface.setImageResource(R.drawable.widget_dface);
		else
			bmpManager.loadBitmap(faceURL, listItemView.userface);
		// The listener and the tag are reset on every bind, because a recycled row would otherwise
		// still carry the previous record in its tag.
		listItemView.userface.setOnClickListener(faceClickListener);
		listItemView.userface.setTag(behavior);

        // The blocks below are independent ifs keyed on this value. Each handled type sets the
        // text, the content tag and listener, and the visibility of all three cover slots.
        int action_type=behavior.getActionType();
        //不显示书封面
        if(action_type==0){
            List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
            CustomTextView.divText div_text_1 = new CustomTextView.divText();
            div_text_1.text=behavior.getUserName();
            div_text_1.is_mark=true;
            my_textList.add(div_text_1);
            CustomTextView.divText div_text_2 = new CustomTextView.divText();
            div_text_2.text=behavior.getAction();
            div_text_2.is_mark=false;
            my_textList.add(div_text_2);
            CustomTextView.divText div_text_3 = new CustomTextView.divText();
            div_text_3.text=behavior.getTargetTitle();
            div_text_3.is_mark=true;
            my_textList.add(div_text_3);
            // Renders the segment list into the content TextView.
            CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
            listItemView.content.setTag(behavior);
            listItemView.content.setOnClickListener(linkViewClickListener);
            // All three slots are hidden explicitly, because a recycled row may still show covers
            // from an earlier record.
            listItemView.book_image1.setVisibility(View.GONE);
            listItemView.book_image2.setVisibility(View.GONE);
            listItemView.book_image3.setVisibility(View.GONE);
        }
        //书单动态,最多取3张书封面
        if(action_type==1||action_type==4||action_type==5) {
            List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
            CustomTextView.divText div_text_1 = new CustomTextView.divText();
            div_text_1.text=behavior.getUserName();
            div_text_1.is_mark=true;
            my_textList.add(div_text_1);
            CustomTextView.divText div_text_2 = new CustomTextView.divText();
            div_text_2.text=behavior.getAction();
            div_text_2.is_mark=false;
            my_textList.add(div_text_2);
            CustomTextView.divText div_text_3 = new CustomTextView.divText();
            div_text_3.text=behavior.getTargetTitle();
            div_text_3.is_mark=true;
            my_textList.add(div_text_3);
            CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
            listItemView.content.setTag(behavior);
            listItemView.content.setOnClickListener(linkViewClickListener);
            List<BooklistItem> book_images = behavior.getBooklistItems();
            // An empty item list falls through to the else branch, which hides every cover slot.
            if (!book_images.isEmpty()) {
                int len = book_images.size();
                // Only indices 0 to 2 are read. Example: with 5 items, the covers of items 0, 1
                // and 2 fill slots 1, 2 and 3, and the remaining two items are ignored.
                if (len >= 3) {
                    BooklistItem booklistItem1 = book_images.get(0);
                    String book_image_url = booklistItem1.getBookImageUrl();
                    // An empty URL hides only its own slot, so the visible covers need not be
                    // adjacent. Example: if item 0 has no URL, slot 1 is hidden while slots 2 and
                    // 3 still show.
                    if (StringUtils.isEmpty(book_image_url)) {
                        listItemView.book_image1.setVisibility(View.GONE);
                    } else {
                        // Loads the cover asynchronously through the shared manager, with the
                        // default book picture as the placeholder. The URL is then stored as the
                        // tag for imageClickListener.
                        this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                        listItemView.book_image1.setOnClickListener(imageClickListener);
                        listItemView.book_image1.setTag(book_image_url);
                        listItemView.book_image1.setVisibility(View.VISIBLE);
                    }
                    BooklistItem booklistItem2 = book_images.get(1);
                    book_image_url = booklistItem2.getBookImageUrl();
                    if (StringUtils.isEmpty(book_image_url)) {
                        listItemView.book_image2.setVisibility(View.GONE);
                    } else {
                        this.bmpManager.loadBitmap(book_image_url, listItemView.book_image2, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                        listItemView.book_image2.setOnClickListener(imageClickListener);
                        listItemView.book_image2.setTag(book_image_url);
                        listItemView.book_image2.setVisibility(View.VISIBLE);
                    }
                    BooklistItem booklistItem3 = book_images.get(2);
                    book_image_url = booklistItem3.getBookImageUrl();
                    if (StringUtils.isEmpty(book_image_url)) {
                        listItemView.book_image3.setVisibility(View.GONE);
                    } else {
                        this.bmpManager.loadBitmap(book_image_url, listItemView.book_image3, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                        listItemView.book_image3.setOnClickListener(imageClickListener);
                        listItemView.book_image3.setTag(book_image_url);
                        listItemView.book_image3.setVisibility(View.VISIBLE);
                    }
                } else{
                    // With exactly two items, slots 1 and 2 are bound as above and slot 3 is
                    // hidden.
                    if (len == 2) {
                        BooklistItem booklistItem1 = book_images.get(0);
                        String book_image_url = booklistItem1.getBookImageUrl();
                        if (StringUtils.isEmpty(book_image_url)) {
                            listItemView.book_image1.setVisibility(View.GONE);
                        } else {
                            this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                            listItemView.book_image1.setOnClickListener(imageClickListener);
                            listItemView.book_image1.setTag(book_image_url);
                            listItemView.book_image1.setVisibility(View.VISIBLE);
                        }
                        BooklistItem booklistItem2 = book_images.get(1);
                        book_image_url = booklistItem2.getBookImageUrl();
                        if (StringUtils.isEmpty(book_image_url)) {
                            listItemView.book_image2.setVisibility(View.GONE);
                        } else {
                            this.bmpManager.loadBitmap(book_image_url, listItemView.book_image2, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                            listItemView.book_image2.setOnClickListener(imageClickListener);
                            listItemView.book_image2.setTag(book_image_url);
                            listItemView.book_image2.setVisibility(View.VISIBLE);
                        }
                        listItemView.book_image3.setVisibility(View.GONE);
                    }
                    // With exactly one item, slot 1 is bound and slots 2 and 3 are hidden.
                    if (len == 1) {
                        BooklistItem booklistItem1 = book_images.get(0);
                        String book_image_url = booklistItem1.getBookImageUrl();
                        if (StringUtils.isEmpty(book_image_url)) {
                            listItemView.book_image1.setVisibility(View.GONE);
                        } else {
                            this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                            listItemView.book_image1.setOnClickListener(imageClickListener);
                            listItemView.book_image1.setTag(book_image_url);
                            listItemView.book_image1.setVisibility(View.VISIBLE);
                        }
                        listItemView.book_image2.setVisibility(View.GONE);
                        listItemView.book_image3.setVisibility(View.GONE);
                    }
                }
            } else {
                listItemView.book_image1.setVisibility(View.GONE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }
        }
        //在你创建或关注的书单中的动态,取目标封面
        if(action_type==2||action_type==3){
            List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
            CustomTextView.divText div_text_1 = new CustomTextView.divText();
            div_text_1.text=behavior.getUserName();
            div_text_1.is_mark=true;
            my_textList.add(div_text_1);
            CustomTextView.divText div_text_2 = new CustomTextView.divText();
            // The fixed phrase differs by type. Type 2 reads "in the booklist you created" and
            // type 3 reads "in the booklist you follow".
            if(action_type==2){
                div_text_2.text="在你创建的书单";
            }
            if(action_type==3){
                div_text_2.text="在你关注的书单";
            }
            div_text_2.is_mark=false;
            my_textList.add(div_text_2);
            CustomTextView.divText div_text_3 = new CustomTextView.divText();
            div_text_3.text=behavior.getTargetPtitle();
            div_text_3.is_mark=true;
            my_textList.add(div_text_3);
            CustomTextView.divText div_text_4 = new CustomTextView.divText();
            div_text_4.text=behavior.getAction();
            div_text_4.is_mark=false;
            my_textList.add(div_text_4);
            CustomTextView.divText div_text_5 = new CustomTextView.divText();
            // The target title is wrapped in 《》 book-title brackets before it is marked.
            div_text_5.text="《"+behavior.getTargetTitle()+"》";
            div_text_5.is_mark=true;
            my_textList.add(div_text_5);
            CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
            listItemView.content.setTag(behavior);
            listItemView.content.setOnClickListener(linkViewClickListener);
            // Only the target's own image is used, in slot 1. Slots 2 and 3 are always hidden for
            // these types.
            String book_image_url = behavior.getTargetImgUrl();
            if (!StringUtils.isEmpty(book_image_url)) {
                this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                listItemView.book_image1.setOnClickListener(imageClickListener);
                listItemView.book_image1.setTag(book_image_url);
                listItemView.book_image1.setVisibility(View.VISIBLE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }else{
                listItemView.book_image1.setVisibility(View.GONE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }

        }
        //在书单中的动态,取目标封面
        if(action_type==6||action_type==7){
            List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
            CustomTextView.divText div_text_1 = new CustomTextView.divText();
            div_text_1.text=behavior.getUserName();
            div_text_1.is_mark=true;
            my_textList.add(div_text_1);
            CustomTextView.divText div_text_2 = new CustomTextView.divText();
            div_text_2.text="在书单";
            div_text_2.is_mark=false;
            my_textList.add(div_text_2);
            CustomTextView.divText div_text_3 = new CustomTextView.divText();
            div_text_3.text=behavior.getTargetPtitle();
            div_text_3.is_mark=true;
            my_textList.add(div_text_3);
            CustomTextView.divText div_text_4 = new CustomTextView.divText();
            div_text_4.text=behavior.getAction();
            div_text_4.is_mark=false;
            my_textList.add(div_text_4);
            CustomTextView.divText div_text_5 = new CustomTextView.divText();
            div_text_5.text="《"+behavior.getTargetTitle()+"》";
            div_text_5.is_mark=true;
            my_textList.add(div_text_5);
            CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
            listItemView.content.setTag(behavior);
            listItemView.content.setOnClickListener(linkViewClickListener);
            String book_image_url=behavior.getTargetImgUrl();
            if(!StringUtils.isEmpty(book_image_url)) {
                this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                listItemView.book_image1.setOnClickListener(imageClickListener);
                listItemView.book_image1.setTag(book_image_url);
                listItemView.book_image1.setVisibility(View.VISIBLE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }else{
                listItemView.book_image1.setVisibility(View.GONE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }
        }
        //书的动态,取书封面
        if(action_type==12){
            List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
            CustomTextView.divText div_text_1 = new CustomTextView.divText();
            div_text_1.text=behavior.getUserName();
            div_text_1.is_mark=true;
            my_textList.add(div_text_1);
            CustomTextView.divText div_text_2 = new CustomTextView.divText();
            div_text_2.text=behavior.getAction();
            div_text_2.is_mark=false;
            my_textList.add(div_text_2);
            CustomTextView.divText div_text_3 = new CustomTextView.divText();
            div_text_3.text="《"+behavior.getTargetTitle()+"》";
            div_text_3.is_mark=true;
            my_textList.add(div_text_3);
            CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
            listItemView.content.setTag(behavior);
            listItemView.content.setOnClickListener(linkViewClickListener);
            String book_image_url=behavior.getTargetImgUrl();
            if(!StringUtils.isEmpty(book_image_url)) {
                this.bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_book_pic));
                listItemView.book_image1.setOnClickListener(imageClickListener);
                listItemView.book_image1.setTag(book_image_url);
                listItemView.book_image1.setVisibility(View.VISIBLE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }else{
                listItemView.book_image1.setVisibility(View.GONE);
                listItemView.book_image2.setVisibility(View.GONE);
                listItemView.book_image3.setVisibility(View.GONE);
            }
        }

        //显示客户端来源
		switch (behavior.getAppClient()) {
		case MyBooklistItem.CLIENT_MOBILE:
			listItemView.client.setText("来自:手机");
			break;
		case MyBooklistItem.CLIENT_ANDROID:
			listItemView.client.setText("来自:Android");
			break;
		case MyBooklistItem.CLIENT_IPHONE:
			listItemView.client.setText("来自:iPhone");
			break;
		case MyBooklistItem.CLIENT_WINDOWS_PHONE:
			listItemView.client.setText("来自:Windows Phone");
			break;
		// Any unrecognised client code produces an empty label.
		default:
			listItemView.client.setText("");
		}
		// Visibility is decided by reading the label text back. Only the default branch leaves it
		// empty, so only unknown clients hide the label.
		if(StringUtils.isEmpty(listItemView.client.getText().toString()))
			listItemView.client.setVisibility(View.GONE);
		else
			listItemView.client.setVisibility(View.VISIBLE);
		
		//显示发布时间
		listItemView.date.setText(StringUtils.friendly_time(behavior.getTime()));
		
		// Returns the row that was bound, whether it was newly inflated or recycled.
		return convertView;
	}
	
}
