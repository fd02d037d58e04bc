/*
 * Binds Bookshelf entries to rows of up to three clickable book covers, drawn from the first three
 * items on each shelf. Rows are recycled through a ListItemView holder kept in the row's tag. Each
 * filled slot stores its BooklistItem as the image tag and shares one listener that opens that
 * book's detail by id. Unfilled slots show the default cover and have their listener cleared. The
 * title view is filled and tagged but hidden.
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
import com.lanvimex.app.bean.BooklistItem;
import com.lanvimex.app.bean.Bookshelf;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

import java.util.List;

public class ListViewBookshelfAdapter extends MyBaseAdapter {

	private Context context;					//运行上下文
	private List<Bookshelf> listItems;			//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源   
	private BitmapManager bmpManager;
	
	/**
	 * Holder for a row's hidden title and three cover slots, created once per inflated row.
	 */
	static class ListItemView
	{		//自定义控件集合  
		public TextView title;
		public ImageView book_image1;
		public ImageView book_image2;
		public ImageView book_image3;
	}
	
	/**
	 * The list is stored as given and must be non-null, since getCount reads its size.
	 */
	public ListViewBookshelfAdapter(Context context, List<Bookshelf> data,int resource)
	{
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		// The default cover is decoded once per adapter and handed to the BitmapManager used for
		// every cover.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(),R.drawable.default_book_pic));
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
			listItemView.title = (TextView)convertView.findViewById(R.id.bookshelf_listitem_title);
			listItemView.book_image1 = (ImageView)convertView.findViewById(R.id.bookshelf_listitem_img1);
			listItemView.book_image2 = (ImageView)convertView.findViewById(R.id.bookshelf_listitem_img2);
			listItemView.book_image3 = (ImageView)convertView.findViewById(R.id.bookshelf_listitem_img3);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}	
		
		//设置文字和图片
		Bookshelf bookshelf = listItems.get(position);
		
		// The text joins title and id with an underscore, so "Favorites" and 12 give
		// "Favorites_12". The view is set GONE, so it mainly carries the Bookshelf in its tag for
		// code holding the row.
		listItemView.title.setText(bookshelf.getTitle()+"_"+bookshelf.getId());
		listItemView.title.setTag(bookshelf);
		listItemView.title.setVisibility(View.GONE);
		
		//获取书籍图片
		List<BooklistItem> booklist_items = bookshelf.getBooklistItems();
		// Each slot's image and listener are reset on every bind, so a recycled row cannot show or
		// open a book from its previous shelf. The item list must be non-null.
		if(!booklist_items.isEmpty()){
			int len = booklist_items.size();
			// Only items 0 to 2 are shown; any further books on the shelf are ignored.
			if(len >= 3){
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				// The URL must be non-null. An empty URL, or one ending in portrait.gif, shows the
				// default cover, but the slot stays clickable because its tag and listener are set
				// regardless.
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				// The tag is set together with the listener, because the listener reads the
				// BooklistItem from it.
				listItemView.book_image1.setTag(booklist_item);
				listItemView.book_image1.setOnClickListener(imageClickListener);
				
				BooklistItem booklist_item1 = booklist_items.get(1);
				book_image_url = booklist_item1.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image2);
				listItemView.book_image2.setTag(booklist_item1);
				listItemView.book_image2.setOnClickListener(imageClickListener);
				
				BooklistItem booklist_item2 = booklist_items.get(2);
				book_image_url = booklist_item2.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image3);
				
				listItemView.book_image3.setTag(booklist_item2);
				listItemView.book_image3.setOnClickListener(imageClickListener);
				
			}else if(len == 2){
				// With two books, slots one and two get covers and click targets, and slot three
				// becomes an inert placeholder.
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				listItemView.book_image1.setTag(booklist_item);
				listItemView.book_image1.setOnClickListener(imageClickListener);
				
				BooklistItem booklist_item1 = booklist_items.get(1);
				book_image_url = booklist_item1.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image2);
				listItemView.book_image2.setTag(booklist_item1);
				listItemView.book_image2.setOnClickListener(imageClickListener);
				
				listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
				// Slot three may still hold an older item in its tag, but with no listener that
				// tag is never read.
				listItemView.book_image3.setOnClickListener(null);
			}
			
			// This is a separate if, but a length of 1 cannot match the branches above, so exactly
			// one branch runs per non-empty shelf.
			if(len == 1){
				BooklistItem booklist_item = booklist_items.get(0);
				String book_image_url = booklist_item.getBookImageUrl();
				if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
					listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
				else
					bmpManager.loadBitmap(book_image_url, listItemView.book_image1);
				listItemView.book_image1.setTag(booklist_item);
				listItemView.book_image1.setOnClickListener(imageClickListener);
				
				listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
				listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
				// Clearing the listeners on unused slots keeps recycled rows from opening stale
				// books.
				listItemView.book_image2.setOnClickListener(null);
				listItemView.book_image3.setOnClickListener(null);
			}
			
		}else{	
			// An empty shelf shows three placeholders with no click action.
			listItemView.book_image1.setImageResource(R.drawable.default_book_pic);
			listItemView.book_image2.setImageResource(R.drawable.default_book_pic);
			listItemView.book_image3.setImageResource(R.drawable.default_book_pic);
			listItemView.book_image1.setOnClickListener(null);
			listItemView.book_image2.setOnClickListener(null);
			listItemView.book_image3.setOnClickListener(null);
		}
		
		return convertView;
	}
	
	private View.OnClickListener imageClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// The cast expects a BooklistItem tag, which getView sets on every slot it gives this
			// listener.
			BooklistItem booklist_item = (BooklistItem)v.getTag();
			UIHelper.showBookDetail(v.getContext(), booklist_item.getBookId());
		}
	};
	
}
