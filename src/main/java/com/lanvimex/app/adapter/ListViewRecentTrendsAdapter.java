/*
 * Binds a list of Behavior activity records to list rows, each showing an avatar, a sentence built
 * from highlighted and plain text segments, up to three book thumbnails, a client-source label and
 * a relative time. getView reuses rows through a cached ListItemView holder and picks how to fill
 * the sentence and images from the record's action type. Views are tagged with the record or an
 * image URL so the shared click listeners can find what to open. Clicks on the sentence open a
 * booklist, user centre or book page chosen by the same action type, unless the link-click flag
 * inherited from MyBaseAdapter is set; that listener always clears the flag afterwards.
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
 * 动态列表适配器
 * 
 */
public class ListViewRecentTrendsAdapter extends MyBaseAdapter {
	
	/**
	 * Needed after construction to decode placeholder drawables and to build the clickable
	 * sentence text.
	 */
	private Context context;
	/**
	 * Holds the caller's list itself, not a copy, so rows reflect later changes the caller makes
	 * to it once the list view is refreshed.
	 */
	private List<Behavior> listItems;
	private LayoutInflater listContainer;
	private int itemViewResource;
	/**
	 * Created with the decoded widget_dface_loading drawable, which the two-argument loadBitmap
	 * call for avatars relies on as its placeholder.
	 */
	private BitmapManager bmpManager;
	/**
	 * When false, avatar taps do nothing; faceClickListener checks it on every click.
	 */
	private boolean is_show_uc;
	/**
	 * Row view holder: the seven child lookups are done once per inflated row and stored in the
	 * row's tag, so reused rows skip findViewById.
	 */
	static class ListItemView {
		public ImageView userface;
		public TextView content;
		public ImageView book_image1;
		public ImageView book_image2;
		public ImageView book_image3;
		public TextView date;
		public TextView client;
	}
	
	public ListViewRecentTrendsAdapter(Context context, List<Behavior> data,
			int resource, boolean is_show_uc) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		itemViewResource = resource;
		listItems = data;
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.widget_dface_loading));
		this.is_show_uc = is_show_uc;
	}	
	
	/**
	 * The row count is the size of the behavior list passed to the constructor.
	 */
	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {		
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;		
		
		if (convertView == null) {
			// Inflated with no parent, so each new row gets a holder; a reused convertView already
			// carries one in its tag.
			convertView = listContainer.inflate(itemViewResource, null);
			
			listItemView = new ListItemView();
			listItemView.userface = (ImageView) convertView.findViewById(R.id.recent_trends_listitem_userface);
			listItemView.content = (TextView) convertView.findViewById(R.id.recent_trends_listitem_content);
			listItemView.book_image1 = (ImageView) convertView.findViewById(R.id.recent_trends_listitem_image1);
			listItemView.book_image2 = (ImageView) convertView.findViewById(R.id.recent_trends_listitem_image2);
			listItemView.book_image3 = (ImageView) convertView.findViewById(R.id.recent_trends_listitem_image3);
			
			listItemView.date = (TextView) convertView.findViewById(R.id.recent_trends_listitem_date);
			listItemView.client = (TextView) convertView.findViewById(R.id.recent_trends_listitem_client);
			
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView)convertView.getTag();
		}
		
		final Behavior behavior = listItems.get(position);
		
		//头像
		String faceURL = behavior.getUserAvatar();
		// A URL ending in portrait.gif or an empty one shows the bundled default face instead of
		// loading anything from the network.
		if(faceURL.endsWith("portrait.gif") || StringUtils.isEmpty(faceURL)) {
			listItemView.userface.setImageResource(R.drawable.widget_dface);
		}else{
			bmpManager.loadBitmap(faceURL, listItemView.userface);	
		}
		listItemView.userface.setOnClickListener(faceClickListener);
		// The whole Behavior goes into the avatar's tag because faceClickListener needs both the
		// user id and the user name from it.
		listItemView.userface.setTag(behavior);
		
		int action_type = behavior.getActionType();        //获得行为类型
		//用户关注书单(当他人创建了新书单,我刚好关注了,此时看到的动态,就是用户关注书单)
		if(action_type == 2 || action_type == 4 || action_type == 6){                           
			List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();		
			
			CustomTextView.divText div_text1 = new CustomTextView.divText();
			div_text1.text = behavior.getUserName();                    //用户名
			div_text1.is_mark = true;
			my_textList.add(div_text1);
			
			CustomTextView.divText div_text2 = new CustomTextView.divText();		
			div_text2.text = behavior.getAction();                      //" 关注了书单 "  or  " 的新书单 "
			div_text2.is_mark = false;
			my_textList.add(div_text2);
			
			CustomTextView.divText div_text3 = new CustomTextView.divText();
			div_text3.text = behavior.getTargetTitle();                  //" 《天使与魔鬼的战争》"
			div_text3.is_mark = true;
			my_textList.add(div_text3);			
			
			// Replaces the content view's text with the segments; marked segments are the ones
			// flagged is_mark.
			CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
			
			/*
			设置事件
			*/
			listItemView.content.setTag(behavior);
			listItemView.content.setOnClickListener(linkViewClickListener);	
			
			//设置书单图片
			List<BooklistItem> booklist_items = behavior.getBooklistItems();    //获得书单图片列表
			// At most three thumbnails are shown: with five items only items 0, 1 and 2 are used;
			// with two, the third slot is hidden; with one, slots two and three are hidden; an
			// empty list hides all three.
			if(!booklist_items.isEmpty()){
				int len = booklist_items.size();
				if(len >= 3){
					//第一个图片
					BooklistItem booklist_item = booklist_items.get(0);                 //获得书
					String book_image_url = booklist_item.getBookImageUrl();            //获得书籍图片URL
					if(StringUtils.isEmpty(book_image_url)){
						// Each slot is hidden on its own when its book has no image URL, so a list
						// of three can still show only one or two pictures.
						listItemView.book_image1.setVisibility(View.GONE);
					}else{                 //如果图片存在
						// Shows default_book_pic while the remote book image loads.
						bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image1.setOnClickListener(imageClickListener);
						// The URL in the tag is what imageClickListener passes to the preview
						// dialog.
						listItemView.book_image1.setTag(book_image_url);
						// Set back to VISIBLE because a reused row may have had this slot hidden
						// by an earlier record.
						listItemView.book_image1.setVisibility(View.VISIBLE);
					}
					
					//第二个图片
					booklist_item = booklist_items.get(1);
					book_image_url = booklist_item.getBookImageUrl();
					if(StringUtils.isEmpty(book_image_url)){
						listItemView.book_image2.setVisibility(View.GONE);						
					}else{
						bmpManager.loadBitmap(book_image_url, listItemView.book_image2, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image2.setOnClickListener(imageClickListener);
						listItemView.book_image2.setTag(book_image_url);
						listItemView.book_image2.setVisibility(View.VISIBLE);
					}
					
					//第三个图片
					booklist_item = booklist_items.get(2);
					book_image_url = booklist_item.getBookImageUrl();
					if(StringUtils.isEmpty(book_image_url)){
						listItemView.book_image3.setVisibility(View.GONE);						
					}else{
						bmpManager.loadBitmap(book_image_url, listItemView.book_image3, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image3.setOnClickListener(imageClickListener);
						listItemView.book_image3.setTag(book_image_url);
						listItemView.book_image3.setVisibility(View.VISIBLE);
					}
					
				}else if(len == 2){                  //如果有两个图片
					BooklistItem booklist_item = booklist_items.get(0);                 //获得书
					String book_image_url = booklist_item.getBookImageUrl();            //获得书籍图片URL
					if(StringUtils.isEmpty(book_image_url)){
						listItemView.book_image1.setVisibility(View.GONE);
					}else{                 //如果图片存在
						bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image1.setOnClickListener(imageClickListener);
						listItemView.book_image1.setTag(book_image_url);
						listItemView.book_image1.setVisibility(View.VISIBLE);
					}
					
					//第二个图片
					booklist_item = booklist_items.get(1);
					book_image_url = booklist_item.getBookImageUrl();
					if(StringUtils.isEmpty(book_image_url)){
						listItemView.book_image2.setVisibility(View.GONE);						
					}else{
						bmpManager.loadBitmap(book_image_url, listItemView.book_image2, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image2.setOnClickListener(imageClickListener);
						listItemView.book_image2.setTag(book_image_url);
						listItemView.book_image2.setVisibility(View.VISIBLE);
					}
					
					// Must be hidden here, since a reused row may still show a third image from a
					// record with three or more items.
					listItemView.book_image3.setVisibility(View.GONE);
					
				}else if(len == 1){             //如果只有一个图片
					BooklistItem booklist_item = booklist_items.get(0);                 //获得书
					String book_image_url = booklist_item.getBookImageUrl();            //获得书籍图片URL
					if(StringUtils.isEmpty(book_image_url)){
						listItemView.book_image1.setVisibility(View.GONE);
					}else{                 //如果图片存在
						bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_book_pic));
						listItemView.book_image1.setOnClickListener(imageClickListener);
						listItemView.book_image1.setTag(book_image_url);
						listItemView.book_image1.setVisibility(View.VISIBLE);
					}
					
					listItemView.book_image2.setVisibility(View.GONE);					
					// Both extra slots are cleared so no stale thumbnails from a previous record
					// remain.
					listItemView.book_image3.setVisibility(View.GONE);
				}
			}else{		
				listItemView.book_image1.setVisibility(View.GONE);					
				listItemView.book_image2.setVisibility(View.GONE);
				listItemView.book_image3.setVisibility(View.GONE);
			}
			
		}
		
		//书单有新书 及 用户转发书单 及 用户评论书单
        if(action_type == 5 || action_type == 7 || action_type == 8){			
			List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();			

			CustomTextView.divText div_text1 = new CustomTextView.divText();
			div_text1.text = behavior.getUserName();     //评论者名字
			div_text1.is_mark = true;
			my_textList.add(div_text1);
			
			CustomTextView.divText div_text2 = new CustomTextView.divText();		
			div_text2.text = "在书单";
			div_text2.is_mark = false;
			my_textList.add(div_text2);
			
			CustomTextView.divText div_text3 = new CustomTextView.divText();
			// Uses the parent title (the booklist), while the book title comes from getTargetTitle
			// below.
			div_text3.text = behavior.getTargetPtitle();    //书单标题
			div_text3.is_mark = true;
			my_textList.add(div_text3);
			
			CustomTextView.divText div_text4 = new CustomTextView.divText();
			div_text4.text = behavior.getAction();          //评论词语
			div_text4.is_mark = false;
			my_textList.add(div_text4);
			
			CustomTextView.divText div_text5 = new CustomTextView.divText();
			div_text5.text = "《"+behavior.getTargetTitle()+"》";    //评论的书籍的标题
			div_text5.is_mark = true;
			my_textList.add(div_text5);
			
			CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
			
			//添加事件
			listItemView.content.setTag(behavior);
			listItemView.content.setOnClickListener(linkViewClickListener);
			
			
			//书籍被评论
			String book_image_url = behavior.getTargetImgUrl();     //得到被评论的书籍图片URL
			if(StringUtils.isEmpty(book_image_url)){
				listItemView.book_image1.setVisibility(View.GONE);
				listItemView.book_image2.setVisibility(View.GONE);
				listItemView.book_image3.setVisibility(View.GONE);
			}else{
				bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(
						context.getResources(), R.drawable.default_book_pic));
				listItemView.book_image1.setOnClickListener(imageClickListener);
				listItemView.book_image1.setTag(book_image_url);
				listItemView.book_image1.setVisibility(View.VISIBLE);
				
				listItemView.book_image2.setVisibility(View.GONE);
				listItemView.book_image3.setVisibility(View.GONE);
			}
			
			
		}
		
		//用户关注用户
		if(action_type == 0){//0代表用户关注用户						
			List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
			
			CustomTextView.divText div_text1 = new CustomTextView.divText();
			div_text1.text = behavior.getUserName();      //关注者
			div_text1.is_mark = true;
			my_textList.add(div_text1);
			
			CustomTextView.divText div_text2 = new CustomTextView.divText();		
			div_text2.text = behavior.getAction();        //关注一词
			div_text2.is_mark = false;
			my_textList.add(div_text2);
			
			CustomTextView.divText div_text3 = new CustomTextView.divText();
			div_text3.text = behavior.getTargetTitle();   //被关注者
			div_text3.is_mark = true;
			my_textList.add(div_text3);
			
			CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
			
			listItemView.content.setTag(behavior);
			listItemView.content.setOnClickListener(linkViewClickListener);
			
			// A follow between users has no pictures, so all three slots are hidden.
			listItemView.book_image1.setVisibility(View.GONE);
			listItemView.book_image2.setVisibility(View.GONE);
			listItemView.book_image3.setVisibility(View.GONE);			
		}
		
		//书籍被书单推荐
		if(action_type == 12){
			List<CustomTextView.divText> my_textList = new ArrayList<CustomTextView.divText>();
			
			CustomTextView.divText div_text1 = new CustomTextView.divText();
			div_text1.text = behavior.getUserName();      //用户名
			div_text1.is_mark = true;
			my_textList.add(div_text1);
			
			CustomTextView.divText div_text2 = new CustomTextView.divText();		
			div_text2.text = behavior.getAction();        //行为词语
			div_text2.is_mark = false;
			my_textList.add(div_text2);
			
			CustomTextView.divText div_text3 = new CustomTextView.divText();
			div_text3.text = "《"+behavior.getTargetTitle()+"》";   //书籍标题
			div_text3.is_mark = true;
			my_textList.add(div_text3);
			
			CustomTextView.setClickableTextView(context, listItemView.content, my_textList);
			listItemView.content.setTag(behavior);
			listItemView.content.setOnClickListener(linkViewClickListener);
			
			//书籍被推荐
			String book_image_url = behavior.getTargetImgUrl();     //得到书籍图片URL
			if(StringUtils.isEmpty(book_image_url)){
				listItemView.book_image1.setVisibility(View.GONE);
				listItemView.book_image2.setVisibility(View.GONE);
				listItemView.book_image3.setVisibility(View.GONE);
			}else{
				bmpManager.loadBitmap(book_image_url, listItemView.book_image1, BitmapFactory.decodeResource(
						context.getResources(), R.drawable.default_book_pic));
				listItemView.book_image1.setOnClickListener(imageClickListener);
				listItemView.book_image1.setTag(book_image_url);
				listItemView.book_image1.setVisibility(View.VISIBLE);
				
				listItemView.book_image2.setVisibility(View.GONE);
				listItemView.book_image3.setVisibility(View.GONE);
			}		
		}
		
		//客户端来源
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
		default:
			listItemView.client.setText("");
		}
		
		// The label is hidden whenever its text ends up empty, which happens only in the default
		// case.
		if(StringUtils.isEmpty(listItemView.client.getText().toString()))
			listItemView.client.setVisibility(View.GONE);
		else
			listItemView.client.setVisibility(View.VISIBLE);
		
		// The raw time is turned into a relative, human-friendly form by
		// StringUtils.friendly_time.
		listItemView.date.setText(StringUtils.friendly_time(behavior.getTime()));
		
		
		return convertView;
	}
	
	/**
	 * Opens the poster's user centre from the Behavior stored in the avatar tag, but only when the
	 * adapter was built with is_show_uc true.
	 */
	private View.OnClickListener faceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(is_show_uc){
				Behavior behavior = (Behavior)v.getTag();
				UIHelper.showUserCenter(v.getContext(),behavior.getUserId(), behavior.getUserName());
			}			
		}
	};
	
	//图片预览监听
	private View.OnClickListener imageClickListener = new View.OnClickListener() {	
		// The tag holds the image URL string set in getView, so the dialog previews the same
		// picture shown in the slot.
		@Override
		public void onClick(View v) {
			UIHelper.showImageDialog(v.getContext(), (String)v.getTag());	
		}
	};

	/**
	 * Chooses the destination by action type, matching the sentence branches in getView.
	 */
	private View.OnClickListener linkViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If a link inside the sentence was just tapped, this click is not also treated as a
			// tap on the whole row.
			if(!isLinkViewClick()){				
				Behavior behavior = (Behavior)v.getTag();
				int action_type = behavior.getActionType();
                
				//用户关注书单 and 用户创建书单 and 用户创建书单后添加书籍进书单
				if(action_type == 2 || action_type == 4 || action_type == 6){
					// For 2, 4 and 6 the target itself is the booklist, so its target id is
					// opened.
					int booklist_id = behavior.getTargetId();
					UIHelper.showBooklistDetail(v.getContext(), booklist_id);					
				}
				
				//书单有新书 and 用户转发书单 and 用户评论书单
				if(action_type == 5 || action_type == 7 || action_type == 8){
					// For 5, 7 and 8 the target is a book inside a booklist, so the parent id is
					// opened instead.
					int booklist_id = behavior.getTargetPid();
					UIHelper.showBooklistDetail(v.getContext(), booklist_id);
				}
				
				//用户关注用户
				if(action_type == 0){
					// For a user follow the target id is the followed user and the target title is
					// their name, as shown in the sentence.
					int uid = behavior.getTargetId();
					String uname = behavior.getTargetTitle();
					UIHelper.showUserCenter(v.getContext(), uid, uname);
				}
				
				//书籍被书单推荐
				if(action_type == 12){
					// For type 12 the target id is the recommended book.
					int book_id = behavior.getTargetId();
					UIHelper.showBookDetail(v.getContext(), book_id);
				}
				
			}
			// Cleared on every click, whether or not it navigated, so the next tap on the sentence
			// is handled normally.
			setLinkViewClick(false);
		}
	};
	
	//CustomTextView监听
	private LinkView.OnLinkClickListener linkClickListener = new LinkView.OnLinkClickListener() {
		// Marks that a link inside the sentence handled the tap, so the next linkViewClickListener
		// call skips navigation and then resets the flag.
		@Override
		public void onLinkClick() {
			setLinkViewClick(true);		
		}
	};

}
