/*
 * Full-screen pager over a list of image URLs passed in the intent, opening on the given index.
 * Each page is a new ImageView that the image loader fills, and it is removed again when the pager
 * discards it.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 查看图片, 从点击的一张开始, 左右滑动切换
 */
public class ImageActivity extends RefreshableActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply urlList as a serializable list; without it, getCount fails.
		final List<String> urlList = (List<String>) getIntent().getSerializableExtra("urlList");
		ViewPager pager = (ViewPager) findViewById(R.id.image);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urlList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Views are not reused: the pager keeps only the pages near the current one, and
				// destroyItem drops the rest.
				ImageView imageView = new ImageView(container.getContext());
				ImageLoader.getInstance().displayImage(urlList.get(position), imageView, Helper.getDisplayImageOptionsInstance());
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Set after the adapter so that the index falls within range. A missing index starts at
		// the first image.
		pager.setCurrentItem(getIntent().getIntExtra("index", 0));
	}

	@Override
	protected int getTitleId() {
		return R.string.title_activity_image;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_image;
	}
}
