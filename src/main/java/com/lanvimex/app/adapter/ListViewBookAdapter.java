/*
 * Binds a list of BookItem objects to rows of a caller-supplied layout, showing cover, title,
 * author, publisher, date, ISBN and rating. getView inflates a row only when no recycled view is
 * offered. It caches the row's widgets in a ListItemView stored as the row's tag, so reused rows
 * skip the lookups. Tapping a cover opens an image dialog for the URL kept in the image view's
 * tag.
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
import com.lanvimex.app.bean.BookItem;
import com.lanvimex.app.common.BitmapManager;
import com.lanvimex.app.common.StringUtils;
import com.lanvimex.app.common.UIHelper;

import java.util.List;

public class ListViewBookAdapter extends MyBaseAdapter {

	private Context context;					//运行上下文
	private List<BookItem> listItems;			//数据集合
	private LayoutInflater listContainer;		//视图容器
	private int itemViewResource;				//自定义项视图源   
	private BitmapManager bmpManager;
	
	/**
	 * Holder for one row's widgets, created once per inflated row and kept in that row's tag.
	 */
	static class ListItemView
	{				//自定义控件集合 
		public ImageView book_image;
		private TextView book_title;
		private TextView book_author;
		private TextView book_publisher;
		private TextView book_pubdate;
		private TextView book_isbn;
		private TextView book_rating;
	}
	
	/**
	 * The list is stored as given, not copied, and getCount reads its size, so it must not be
	 * null.
	 */
	public ListViewBookAdapter(Context context, List<BookItem> data,int resource)
	{
		this.context = context;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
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
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		//自定义视图
		ListItemView  listItemView = null;
		
		// A recycled row already carries its holder, so only new rows are inflated and have their
		// widgets looked up.
		if (convertView == null) {
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			listItemView = new ListItemView();
			//获取控件对象
			listItemView.book_image = (ImageView)convertView.findViewById(R.id.book_listitem_image);
			listItemView.book_title = (TextView)convertView.findViewById(R.id.book_listitem_title);
			listItemView.book_author = (TextView)convertView.findViewById(R.id.book_listitem_author);
			listItemView.book_publisher = (TextView)convertView.findViewById(R.id.book_listitem_publisher);
			listItemView.book_pubdate = (TextView)convertView.findViewById(R.id.book_listitem_pubdate);
			listItemView.book_isbn = (TextView)convertView.findViewById(R.id.book_listitem_isbn);
			listItemView.book_rating = (TextView)convertView.findViewById(R.id.book_listitem_rating);
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}	
		
		//设置文字和图片
		BookItem book_item = listItems.get(position);
		
		// The URL must be non-null, since endsWith runs before the empty check. An empty URL, or
		// one ending in portrait.gif, gets the bundled default cover instead of a download.
		String book_image_url = book_item.getBookImageUrl();
		if(book_image_url.endsWith("portrait.gif") || StringUtils.isEmpty(book_image_url))
			listItemView.book_image.setImageResource(R.drawable.default_book_pic);
		else
			UIHelper.showUserFace(listItemView.book_image, book_image_url);
		
		// The listener and URL tag are set on every bind, so a recycled row opens the current
		// book's image rather than the previous one.
		listItemView.book_image.setOnClickListener(imageClickListener);
		listItemView.book_image.setTag(book_image_url);
		
		listItemView.book_title.setText("书名： " + book_item.getTitle());
		// The title view carries the whole BookItem, so code holding the row can recover the item
		// it shows.
		listItemView.book_title.setTag(book_item);
		listItemView.book_author.setText("作者： " + book_item.getAuthor());
		listItemView.book_publisher.setText("出版社： " + book_item.getPublisher());
		listItemView.book_pubdate.setText("出版日期：" + book_item.getPubdate());
		listItemView.book_isbn.setText("ISBN： " + book_item.getIsbn());
		listItemView.book_rating.setText("豆瓣评分： " + book_item.getBookRating());
		
		return convertView;
	}
	
	private View.OnClickListener imageClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// The tag must be the String URL set in getView, or the cast fails.
			UIHelper.showImageDialog(v.getContext(), (String)v.getTag());
		}
	};
	
}
