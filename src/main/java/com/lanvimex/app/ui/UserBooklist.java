/*
 * Shows one user's booklists under three catalog buttons, loading pages through a ListFrame whose
 * load callback asks AppContext for the current catalog and uid. The catalog field is shared
 * state: switchCatalog writes it and the anonymous load reads it on every page request, so a
 * button click only has to change it and reload page 0. onCreate wires the buttons, the list and
 * the row clicks first, and only then calls switchCatalog with the catalog given in the intent.
 */
package com.lanvimex.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvimex.app.AppContext;
import com.lanvimex.app.AppException;
import com.lanvimex.app.R;
import com.lanvimex.app.adapter.ListViewBooklistAdapter;
import com.lanvimex.app.bean.Booklist;
import com.lanvimex.app.bean.BooklistList;
import com.lanvimex.app.common.UIHelper;
import com.lanvimex.app.widget.PullToRefreshListView;

import java.util.List;

/**
 * 一个用户的书单：关注的、创建的、参与的，从传入的类别开始；点击一行进入书单
 */
public class UserBooklist extends BaseActivity {

	/**
	 * Buttons are kept in catalog order: index i stands for CATALOG_FOLLOWED_BOOKLIST + i, and
	 * both the listener setup and switchCatalog rely on that.
	 */
	private Button[] mCatalogs;
	private ListFrame<Booklist> lvBooklist;
	private int uid;
	private int catalog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_booklist);
		final AppContext ac = (AppContext) getApplication();
		uid = getIntent().getIntExtra("uid", 0);

		findViewById(R.id.favorite_head_back).setOnClickListener(UIHelper.finish(this));
		((TextView) findViewById(R.id.user_booklist_head_title)).setText(getIntent().getStringExtra("title"));
		mCatalogs = new Button[] { (Button) findViewById(R.id.btn_booklist_catalog_fbl),
				(Button) findViewById(R.id.btn_booklist_catalog_cbl), (Button) findViewById(R.id.btn_booklist_catalog_pbl) };
		// Button 0 loads CATALOG_FOLLOWED_BOOKLIST, button 1 that value plus 1 and button 2 that
		// value plus 2, so reordering mCatalogs changes which catalog each button loads.
		for (int i = 0; i < mCatalogs.length; i++)
			mCatalogs[i].setOnClickListener(catalogClickListener(BooklistList.CATALOG_FOLLOWED_BOOKLIST + i));

		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.user_booklist_listview);
		lvBooklist = new ListFrame<Booklist>(this, listView, (ProgressBar) findViewById(R.id.favorite_head_progress)) {
			protected List<Booklist> load(int pageIndex, boolean isRefresh) throws AppException {
				return ac.getBooklistList(catalog, uid, pageIndex, isRefresh).getBooklistList();
			}
		};
		lvBooklist.setAdapter(new ListViewBooklistAdapter(this, catalog, lvBooklist.getData(), R.layout.booklist_listitem));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item is skipped, so a tap on a position with no booklist opens nothing.
				Booklist booklist = lvBooklist.getItem(position);
				if (booklist != null)
					UIHelper.showBooklistDetail(view.getContext(), booklist.getId());
			}
		});
		// The first catalog comes from the intent and defaults to the followed list; this call
		// passes action 1, while a button click passes 4.
		switchCatalog(getIntent().getIntExtra("catalog", BooklistList.CATALOG_FOLLOWED_BOOKLIST), 1);
	}

	private View.OnClickListener catalogClickListener(final int booklistCatalog) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				switchCatalog(booklistCatalog, 4);
			}
		};
	}

	/**
	 * 切换类别：当前类别的按钮不可用，重新加载第一页
	 */
	private void switchCatalog(int booklistCatalog, int action) {
		catalog = booklistCatalog;
		for (int i = 0; i < mCatalogs.length; i++)
			mCatalogs[i].setEnabled(catalog != BooklistList.CATALOG_FOLLOWED_BOOKLIST + i);
		lvBooklist.load(0, action);
	}
}
