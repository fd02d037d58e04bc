/*
 * Binds Booklist entries to rows showing a title and up to three cover thumbnails, taken from the
 * first three books of each list. Rows are recycled through a ListItemView holder kept in the
 * row's tag. Covers are fetched through a BitmapManager built with the default cover bitmap. Any
 * slot without a book, or whose URL is empty or ends in portrait.gif, shows the default cover
 * instead.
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
import com.lanvimex.app.bean.Booklist;
import com.lanvimex.app.bean.BooklistItem;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;

import java.util.List;

public class ListViewBooklistAdapter extends MyBaseAdapter {

	private Context context;					//运行上下文
	private List<Booklist> listItems;			//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源   
	private BitmapManager bmpManager;
	private int booklist_type;
	
	/**
	 * Holder for a row's title and three thumbnail slots, created once per inflated row.
	 */
	static class ListItemView
	{		//自定义控件集合  
		public TextView title;
		public ImageView book_image1;
		public ImageView book_image2;
		public ImageView book_image3;
	}
	
	public ListViewBooklistAdapter(Context context, int booklist_type, List<Booklist> data,int resource)
	{
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		// The default cover is decoded once per adapter and handed to the BitmapManager that
		// serves every thumbnail.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),R.drawable.default_book_pic));
		this.booklist_type = booklist_type;
	}

	@Override
	public int getCount() 
	{
		return listItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 	
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		//自定义视图
		ListItemView  listItemView = null;
		
		// Only rows that are not recycled are inflated; reused rows take their holder from the
		// tag.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.title = (TextView)convertView.findViewById(R.id.booklist_listitem_title);
			listItemView.book_image1 = (ImageView)convertView.findViewById(R.id.booklist_listitem_img1);
			listItemView.book_image2 = (ImageView)convertView.findViewById(R.id.booklist_listitem_img2);
			listItemView.book_image3 = (ImageView)convertView.findViewById(R.id.booklist_listitem_img3);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}	
		
		//设置文字和图片
		Booklist booklist = listItems.get(position);
		
		listItemView.title.setText(booklist.getTitle());
		// Tagging the title with its Booklist lets code holding the row recover which list it
		// shows.
		listItemView.title.setTag(booklist);
		
		//获取书籍图片
		List<BooklistItem> booklist_items = booklist.getBooklistItems();
		// All three slots are set on every bind, even when unused, so a recycled row never keeps
		// covers from its previous list. The book list must be non-null, since isEmpty is called
		// on it.
		if(!booklist_items.isEmpty()){
			int len = booklist_items.size();
			// Only items 0 to 2 are shown; a list of five books fills the three slots and ignores
			// the last two.
			if(len >= 3){
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				// The URL must be non-null because endsWith is evaluated before the empty check.
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				
				BooklistItem booklist_item1 = booklist_items.get(1);
				book_image_url = booklist_item1.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image2);
				
				BooklistItem booklist_item2 = booklist_items.get(2);
				book_image_url = booklist_item2.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image3);
			}else if(len == 2){
				// With two books, slots one and two get covers and slot three falls back to the
				// default.
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				
				BooklistItem booklist_item1 = booklist_items.get(1);
				book_image_url = booklist_item1.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image2);
				
				listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
			}
			
			// This is a separate if rather than else-if, but a length of 1 cannot match the
			// branches above, so exactly one branch runs for any non-empty list.
			if(len == 1){
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				
				// The two unused slots are reset explicitly so a recycled row does not show stale
				// covers.
				listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
			}
			
		}else{	
			// An empty list shows three default covers.
			listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
			listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
			listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
		}
		
		return convertView;
	}
	
	
}
