/*
 * Shows one category's articles in a pull-to-refresh list, loaded one page at a time from the
 * server. GetArticleThread posts the category, page number and page size, and MyHandler receives
 * the result on the main thread. Message 1 parses the reply and fills the list, and message 4 only
 * ends the refresh indicator. Pulling down reloads page 1 and replaces the list, while pulling up
 * requests the next page and appends it. Tapping a row opens WebViewActivity with the article's
 * page address.
 */
package com.brivolia.doctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.WebViewActivity;
import com.brivolia.model.Article;
import com.brivolia.util.ImageDownLoader;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends Fragment {
	private  PullToRefreshListView listView;
    @ViewInject(id = R.id.lv_newslist) 
	private   PullToRefreshListView newListLV;
	private ArticleAdapter mAdapter;
	
	private List<Article> detailList = new ArrayList<Article>();

	private boolean isLoading;
	/**
	 * Taken from the last accepted reply; it stays 0 until then, so a pull-up before any reply
	 * requests nothing.
	 */
	private int totalPages = 0;
	private int pageNumber;
	private int pageSize;
	private int totalCount;

	private String accountNo;

	private Integer catalogId;
	/**
	 * The page the next request asks for, starting at 1. refreshMode 1 makes showListView replace
	 * the list, and 2 makes it append.
	 */
	private int myPageNumber = 1;
	// 默认是下拉刷新
	private int refreshMode = 1;
	private View viewRoot = null;
	private SharedPreferences sharedata;
	private ImageDownLoader mImageDownLoader;
	private Context context;
	private MyHandler handler;

	public NewsListFragment() {
		super();
	}

	public NewsListFragment(Context context, Integer catalogId) {
		super();
		// Sets the context, category, handler and downloader that onCreateView restores when the
		// instance came from the no-argument constructor.
		this.context = context;
		this.catalogId = catalogId;
		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(context);
		// 系统重建本页时只用无参构造, 分类由参数带回
		Bundle args = new Bundle();
		args.putSerializable("catalogId", catalogId);
		setArguments(args);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null context means the no-argument constructor was used, so the category comes back
		// from the arguments and the helpers are rebuilt.
		if (context == null) {
			context = getActivity();
			catalogId = (Integer) getArguments().getSerializable("catalogId");
			handler = new MyHandler(this);
			mImageDownLoader = new ImageDownLoader(context);
		}
		// Built once per instance; the first page is requested at the end of this block.
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.news_list_fragment, container, false);
			try {
				FinalActivity.initInjectedView(this, viewRoot);
				listView = (PullToRefreshListView) viewRoot.findViewById(R.id.lv_newslist);
				mAdapter = new ArticleAdapter(context, detailList);
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							Intent intent = new Intent();
							// The pull-to-refresh list counts its refresh header as row 0, so the
							// first article arrives at position 1.
							Article article = detailList.get(position - 1);
							String pageUrl = article.getPageUrl();
							// An empty pageUrl falls back to the CMS address followed by the
							// article id.
							intent.putExtra("pageUrl", TextUtils.isEmpty(pageUrl) ? "https://m.clinic.example/cms/" + article.getArticleId() : pageUrl);
							intent.setClass(context, WebViewActivity.class);
							intent.putExtra("needShare", true);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// BOTH enables pull-down refresh and pull-up loading together.
				listView.setMode(PullToRefreshBase.Mode.BOTH);
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Resetting to page 1 with mode 1 makes the reply replace the current
						// rows.
						myPageNumber = 1;
						isLoading = true;
						refreshMode = 1;
						loadArticles();
					}

					@SuppressWarnings("static-access")
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						Log.e("上拉加载", "上拉加载");
						// Incremented before the check. For example, with totalPages 3 and
						// myPageNumber 3, it becomes 4 > 3, so no request is made and message 4
						// closes the indicator 1000 ms later. Each further pull increments again
						// until a pull-down resets it.
						myPageNumber++;
						refreshMode = 2;
						if (myPageNumber <= totalPages) {
							isLoading = true;
							loadArticles();
						} else {
							Log.e("总大小", detailList.size() + "");
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(4);
								}
							}, 1000);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("==initFragmentView==", "出错啦");
			}
			loadArticles();
		}
		return viewRoot;
	}

	/**
	 * Starts a new thread on each call; the page number is read when the thread runs.
	 */
	private void loadArticles() {
		new GetArticleThread().start();
	}

	/**
	 * 
	 * <h1>加载文章</h1>
	 * 
	 * <pre>
	 * 异步请求网络 获取文章信息
	 * </pre>
	 */
	private class GetArticleThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				String catId = String.valueOf(catalogId);
				params.put("catalogId", "" + catId);
				params.put("pageNumber", "" + myPageNumber);
				params.put("pageSize", "" + pageSize);
				String url = "https://m.clinic.example/gateway/loadArticleList.action";
				String articleListStr = WebRequestUtils.getInstance(context).synPost(url, params);
				if(articleListStr != null){
					Message msg = handler.obtainMessage(1);
					Bundle bundle = msg.getData();
					bundle.putString("articleListStr", articleListStr);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				Log.e("GetArticleThread===", "出错了");
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
			isLoading = false;

			super.run();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<NewsListFragment> mFragment;

		MyHandler(NewsListFragment fragment) {
			mFragment = new WeakReference<NewsListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NewsListFragment fragment = mFragment.get();
			// Message 1 carries the page JSON under "articleListStr", message 4 only closes the
			// refresh indicator, and other codes are ignored.
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String articleListStr = bundle.getString("articleListStr");
				fragment.showListView(articleListStr);
				break;
			case 4:
				fragment.closeLoading();
				break;
			}
		}
	}

	private void closeLoading() {
		listView.onRefreshComplete();
	}

	/**
	 * Accepts only an "ACK" errorCode and then reads "totalPages" and the "articles" array, with
	 * each item parsed by Gson. A non-ACK or empty reply still refreshes the adapter and ends the
	 * indicator. A parse exception jumps past both calls, and rows appended before it stay in the
	 * list.
	 */
	private void showListView(String articleListStr) {
		try {
			synchronized (detailList) {
				if (!TextUtils.isEmpty(articleListStr)) {
					JSONObject json = new JSONObject(articleListStr);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						totalPages = json.getInt("totalPages");
						JSONArray articlesArray = json.getJSONArray("articles");
						Gson gson = new Gson();
						// 刷新是要清理列表数据
						if (refreshMode == 1) {
							detailList.clear();
						}

						for (int i = 0; i < articlesArray.length(); i++) {
							Article article = gson.fromJson(articlesArray.getString(i), Article.class);
							detailList.add(article);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}

	}

	/**
	 * 
	 * <h1>资讯列表</h1>
	 * 
	 * <pre>
	 * 资讯列表适配器
	 * </pre>
	 */
	private class ArticleAdapter extends BaseAdapter {
		/**
		 * Holds detailList itself, so notifyDataSetChanged sees every change showListView makes.
		 */
		private LayoutInflater inflater;
		private List<Article> list;

		public ArticleAdapter(Context context, List<Article> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			if (list != null) {
				return list.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			TextView titleTV;
			ImageView picIV;
			TextView createdonTV;
			TextView sourceTV;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the child views in a ViewHolder only for new rows; recycled rows
			// reuse the tagged holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_article_list, null);
				holder = new ViewHolder();
				holder.titleTV = (TextView) convertView.findViewById(R.id.tv_title);
				holder.picIV = (ImageView) convertView.findViewById(R.id.iv_pic);
				holder.createdonTV = (TextView) convertView.findViewById(R.id.tv_time);
				holder.sourceTV = (TextView) convertView.findViewById(R.id.tv_source);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				Article item = list.get(position);
				if (item != null) {
					// 标题
					String title = item.getTitle();
					if (title == null)
						title = "";
					// Titles longer than 30 characters are cut to 30 plus "...", so a 45-character
					// title shows as 33.
					if (title.length() > 30) {
						title = title.substring(0, 30) + "...";
					}
					holder.titleTV.setText(title);
					// 来源
					String source = item.getSource();
					if (source == null)
						source = "";
					holder.sourceTV.setText(source);
					// 时间
					String createdon = item.getCreatedOn();
					if (createdon == null)
						createdon = "";
					// Only the first ten characters of createdOn are shown.
					if (createdon.length() > 10) {
						createdon = createdon.substring(0, 10);
					}
					holder.createdonTV.setText(createdon);
					// 图片
					String imageUrl = "https://image.clinic.example" + item.getPic3();
					if (!TextUtils.isEmpty(item.getPic3())) {
						// The cache key is the image address with every non-word character
						// removed.
						String key = imageUrl.replaceAll("[^\\w]", "");
						Bitmap bitmap = mImageDownLoader.showCacheBitmap(key);
						if (bitmap == null) {
							final ImageView avatarView = holder.picIV;
							// The view is tagged with the address it wants. The callback sets the
							// bitmap only if the tag still matches, so a recycled row does not
							// show an earlier row's image.
							avatarView.setTag(imageUrl);
							mImageDownLoader.downloadImage(imageUrl, null, new ImageDownLoader.onImageLoaderListener() {
								@Override
								public void onImageLoader(Bitmap bitmap, String url) {
									if (avatarView != null && bitmap != null && avatarView.getTag().equals(url)) {
										avatarView.setImageBitmap(bitmap);
									}
								}
							});
						} else {
							holder.picIV.setImageBitmap(bitmap);
						}
					} else {
						// Articles without pic3 show the app logo.
						holder.picIV.setImageResource(R.drawable.brivolia_logo);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("==ArticleAdapter==", "出错了");
			}
			return convertView;
		}
	}
}
