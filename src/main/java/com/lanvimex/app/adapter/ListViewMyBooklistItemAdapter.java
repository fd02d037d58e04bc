/*
 * Binds a list of MyBooklistItem entries to the rows of a ListView on the BooklistDetail screen.
 * getView inflates a row or reuses a recycled one, caches its child views in a ListItemView holder
 * kept as the row's tag, then fills in the title, rating, cover image, replies and source label
 * for the item at that position. The click listeners are shared fields: each clickable view is
 * tagged with its item or reply, and the listener reads that tag to call BooklistDetail or
 * UIHelper. The edit and delete controls appear only when the item's user_id equals the logged-in
 * uid taken from AppContext.
 */
package com.lanvimex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.R;
import com.lanvimex.app.bean.MyBooklistDetail;
import com.lanvimex.app.bean.MyBooklistDetail.MyBooklistItem;
import com.lanvimex.app.bean.MyBooklistDetail.Reply;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.ui.BooklistDetail;
import com.lanvimex.app.widget.LinkView;
import com.lanvimex.app.widget.LinkView.OnLinkClickListener;

import java.util.List;

public class ListViewMyBooklistItemAdapter extends MyBaseAdapter {
	private LayoutInflater listContainer; //视图容器
	/**
	 * This comes from a cast of the constructor's Context, and the vote, favorite, comment and
	 * remove listeners call screen methods on it, so the adapter must be built with a
	 * BooklistDetail.
	 */
	private BooklistDetail context;

	//自定义控件集合         
	static class ListItemView{
		/**
		 * The holder keeps the findViewById results, so each lookup runs once per inflated row
		 * instead of on every bind.
		 */
		public ImageView book_image;
		public TextView book_title;
		public TextView book_rating;
		public LinkView book_recomment;
		public TextView book_edit_recom;
		public TextView book_contributor;
		public TextView book_vote;
		public TextView book_comment;
		public TextView book_favorite;
		public LinearLayout replies;
		public TextView date;
		public TextView client;
	}
	private int itemViewResource; 
	private List<MyBooklistDetail.MyBooklistItem> listItems; // 数据集合
	private BitmapManager bmpManager; // 图片加载器
	/**
	 * This value is only passed along to the edit-recommendation screen, next to the ids taken
	 * from the tapped item.
	 */
	private int cur_booklist_id;
	private int cur_booklistitem_id;
	
	/**
	 * 事件响应
	 */
	private View.OnClickListener imageClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The tag is set in getView just before the listener is attached, so it holds the item
			// bound to this row at the moment of the tap.
			MyBooklistItem my_booklist_item = (MyBooklistItem) v.getTag();
			UIHelper.showBookDetail(v.getContext(), my_booklist_item.book_id);

		}
		
	};
	private View.OnClickListener voteClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			MyBooklistItem my_booklist_item = (MyBooklistItem)v.getTag();
			// A view with no item tag ignores the tap instead of calling the screen.
			if(my_booklist_item != null){
				context.voteBook(my_booklist_item);
			}
		}
	};
	
	
	private View.OnClickListener favoriteClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			MyBooklistItem my_booklist_item = (MyBooklistItem)v.getTag();
			if(my_booklist_item != null){
				context.favoriteBook(my_booklist_item);
			}
		}
	};
	
	private View.OnClickListener commentClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			MyBooklistItem my_booklist_item = (MyBooklistItem)v.getTag();
			// The booklist entry id is sent here, not book_id, so the comment attaches to this
			// entry.
			context.startPubComment(my_booklist_item.id);		
		}
	};
	
	private View.OnClickListener removeCommentClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Reply reply = (Reply)v.getTag();
			// The tag here is a Reply, set on the delete button in getView; its user, reply and
			// item ids are all passed to the screen.
			context.removeComment(reply.user_id, reply.id, reply.item_id);
		}
	};
	
	private View.OnClickListener editrecomClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			MyBooklistItem my_booklist_item = (MyBooklistItem)v.getTag();
			// The cast works because rows are inflated through a LayoutInflater built from the
			// BooklistDetail activity, so a row view's context is that activity.
			UIHelper.showEditBookResult((Activity)(v.getContext()),
					my_booklist_item.user_id,
					cur_booklist_id,
					my_booklist_item.book_id,
					my_booklist_item.user_comment,
					my_booklist_item.subject_id);
		}
	};
	
	private View.OnClickListener linkViewClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(!isLinkViewClick()){
				UIHelper.ToastMessage(v.getContext(), "HELLO LANVIMEX");
			}
			setLinkViewClick(false);
		}
	};
	
	private LinkView.OnLinkClickListener linkClickListener = new OnLinkClickListener() {
		@Override
		public void onLinkClick() {
			setLinkViewClick(true);
		}
	};

	public ListViewMyBooklistItemAdapter(Context context, List<MyBooklistDetail.MyBooklistItem> data,
			int resource, int booklist_id) {
		// Passing a Context that is not a BooklistDetail throws ClassCastException here.
		this.context = (BooklistDetail)context;
		listContainer = LayoutInflater.from(context);
		itemViewResource = resource;
		listItems = data;
        // The fallback cover bitmap is decoded once per adapter and handed to the BitmapManager,
        // which loads remote covers.
        bmpManager = new BitmapManager(BitmapFactory.decodeResource(
        		context.getResources(), R.drawable.default_book_pic));
        cur_booklist_id = booklist_id;
	}

	/**
	 * ListView Item设置
	 */
	public int getCount() {
		// The row count follows the size of the list held by reference when getView is called.
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {		
		//自定义视图
		ListItemView  listItemView = null;
		
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// views are looked up; otherwise the stored holder is reused.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.book_image = (ImageView)convertView.findViewById(R.id.bookitem_listitem_book_image);
			listItemView.book_title = (TextView)convertView.findViewById(R.id.bookitem_listitem_book_title);
			listItemView.book_rating = (TextView)convertView.findViewById(R.id.bookitem_listitem_douban_rating);
			listItemView.book_recomment = (LinkView)convertView.findViewById(R.id.bookitem_listitem_recomment);
			listItemView.book_edit_recom = (TextView)convertView.findViewById(R.id.bookitem_listitem_edit_recom);
			listItemView.book_contributor = (TextView)convertView.findViewById(R.id.bookitem_listitem_contributor);
			listItemView.book_vote = (TextView)convertView.findViewById(R.id.bookitem_listitem_vote);
			listItemView.book_comment = (TextView)convertView.findViewById(R.id.bookitem_listitem_comment);
			listItemView.book_favorite = (TextView)convertView.findViewById(R.id.bookitem_listitem_favorite);
			listItemView.replies =(LinearLayout) convertView.findViewById(R.id.booklistitem_listitem_relies);
			listItemView.date = (TextView)convertView.findViewById(R.id.comment_listitem_date);
			listItemView.client = (TextView)convertView.findViewById(R.id.comment_listitem_client);
			// The holder stored as the tag is what the else branch reads back when this row is
			// recycled.
			convertView.setTag(listItemView);
		  }
		else {
			listItemView = (ListItemView)convertView.getTag();
		  }	
		
		//设置文字和图片
		MyBooklistItem my_booklist_item = listItems.get(position);
		// The login uid is read on every bind, so a change of login shows up the next time rows
		// are drawn.
		AppContext ac = (AppContext)context.getApplicationContext();
		int cur_login_uid = ac.getLoginUid();
		if(my_booklist_item.user_id == cur_login_uid)
		{
			listItemView.book_edit_recom.setVisibility(View.VISIBLE);
			listItemView.book_edit_recom.setTag(my_booklist_item);
			listItemView.book_edit_recom.setOnClickListener(editrecomClickListener);
		}
		else
		{
			// GONE must be set explicitly because a recycled row may have shown the edit control
			// for the previous user's item.
			listItemView.book_edit_recom.setVisibility(View.GONE);
		}
		/* 显示图片的配置 */
		String book_image_url = my_booklist_item.book_image_url;
		// A URL ending in portrait.gif, or an empty one, shows the bundled default cover; any
		// other URL is loaded through bmpManager.
		if (book_image_url.endsWith("portrait.gif") ||
				StringUtils.isEmpty(book_image_url))
			listItemView.book_image
					.setImageResource(R.drawable.default_book_pic);
		else
			bmpManager.loadBitmap(book_image_url, listItemView.book_image);
		listItemView.book_image.setOnClickListener(imageClickListener);
		// With this tag, imageClickListener can open the detail page for this item's book_id.
		listItemView.book_image.setTag(my_booklist_item);
		
		listItemView.book_title.setText(my_booklist_item.book_title);
		listItemView.book_rating.setText("豆瓣评分: " + my_booklist_item.book_rating);
		
		listItemView.book_recomment.setText("“ " + my_booklist_item.user_comment + " 。”");

		listItemView.book_contributor.setText("—— 来自 " + my_booklist_item.user_name);

        listItemView.book_favorite.setText("收藏");
        listItemView.book_favorite.setOnClickListener(favoriteClickListener);
        listItemView.book_favorite.setTag(my_booklist_item);

		listItemView.book_comment.setText("评论(" + my_booklist_item.comments_count + ")");
		listItemView.book_comment.setTag(my_booklist_item);
		listItemView.book_comment.setOnClickListener(commentClickListener);

        listItemView.book_vote.setText("赞(" + my_booklist_item.vote_up_count + ")");
        listItemView.book_vote.setOnClickListener(voteClickListener);
        listItemView.book_vote.setTag(my_booklist_item);
        
        // A recycled row still holds the previous item's reply views, so they are cleared and
        // hidden before any are added.
        listItemView.replies.setVisibility(View.GONE);
        listItemView.replies.removeAllViews();
        if(my_booklist_item.replies.size() > 0){
        	// The first inflated view is a header line. For 3 replies, comment_reply_title is
        	// formatted with the count 3.
        	View view = listContainer.inflate(R.layout.comment_reply, null);
			TextView tv =(TextView) view.findViewById(R.id.comment_reply_content);
			tv.setText(context.getString(R.string.comment_reply_title,
					my_booklist_item.replies.size()));
			listItemView.replies.addView(view);
        
        	for(Reply reply : my_booklist_item.replies){
        		View view2 = listContainer.inflate(R.layout.comment_reply, null);
    			TextView tv2 =(TextView) view2.findViewById(R.id.comment_reply_content);
    			tv2.setText(reply.user_name+"("+StringUtils.friendly_time(reply.create_time)+")："+(reply.content));
    			// The delete button depends on whether the booklist item's owner is the logged-in
    			// user, not the reply's author. An owner can therefore remove any reply under
    			// their own item.
    			if(my_booklist_item.user_id  == cur_login_uid){
    				TextView tv3 =(TextView) view2.findViewById(R.id.comment_reply_delete);
    				tv3.setVisibility(View.VISIBLE);
    				tv3.setTag(reply);
    				tv3.setOnClickListener(removeCommentClickListener);
    				tv3.setText("删除");
    			}
    			listItemView.replies.addView(view2);
        	}
        	listItemView.replies.setVisibility(View.VISIBLE);
        }
        //处理客户端信息
        switch (my_booklist_item.getAppClient()) {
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
        default:
                listItemView.client.setText("");
                break;
        }
        // The label is hidden when its text is empty, so rows from unknown clients leave no blank
        // gap.
        if (StringUtils.isEmpty(listItemView.client.getText().toString()))
                listItemView.client.setVisibility(View.GONE);
        else
                listItemView.client.setVisibility(View.VISIBLE);
        // The update time is shown as a friendly relative time through StringUtils.
        listItemView.date.setText(StringUtils.friendly_time(my_booklist_item.update_time));
		return convertView;
	}
}
