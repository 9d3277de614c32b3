/*
 * Makes a ViewPager wrap around by putting one padding page before and one after the real pages:
 * the first padding page shows the last real page and the last padding page shows the first.
 * Callers' adapters and listeners are wrapped in inner classes. The adapter wrapper maps
 * positions, and the listener wrapper waits until a scroll settles on a padding page, then jumps
 * without animation to the real page it copies. With 3 real pages the pager has 5 positions:
 * settling on 4 jumps to 1 and settling on 0 jumps to 3.
 */
package com.fendario.config;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CycleViewPager extends ViewPager {

	private InnerPagerAdapter mAdapter;
	
	public CycleViewPager(@NonNull Context context) {
		super(context);
		// Installs the wrapping listener even when the caller never sets one, so the wrap-around
		// jump still happens.
		setOnPageChangeListener(null);
	}
	
	public CycleViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOnPageChangeListener(null);
	}
	
	@Override
	public void setAdapter(@Nullable PagerAdapter adapter) {
		// mAdapter must be set here because the idle check in the listener reads its count.
		// Position 1 is the first real page, so the pager does not open on a padding page.
		super.setAdapter(mAdapter = new InnerPagerAdapter(adapter));
		setCurrentItem(1);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// The caller's listener still gets every callback through the wrapper.
		super.setOnPageChangeListener(new InnerOnPageChangeListener(listener));
	}
	
	private class InnerOnPageChangeListener implements OnPageChangeListener{

		private OnPageChangeListener listener;
		
		/**
		 * The last selected position, counted in padded positions; the idle handler uses it to
		 * decide whether to jump.
		 */
		private int position;
		
		public InnerOnPageChangeListener(OnPageChangeListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (listener != null) {
				listener.onPageScrollStateChanged(state);
			}
			
			// When scrolling settles on a padding page, jump to the real page it mirrors
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (position == mAdapter.getCount() - 1) {
					// Moves without smooth scrolling, so the switch from the padding copy to the
					// real page is not seen.
					setCurrentItem(1, false);
				}else if (position == 0) {
					setCurrentItem(mAdapter.getCount() - 2, false);
				}
			}
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (listener != null) {
				listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			this.position = position;
			if (listener != null) {
				listener.onPageSelected(position);
			}
		}
		
	}
	
	private class InnerPagerAdapter extends PagerAdapter{
		
		private PagerAdapter adapter;
		
		public InnerPagerAdapter(PagerAdapter adapter) {
			super();
			this.adapter = adapter;
			// Passes data changes from the wrapped adapter on to this one, so the padded count is
			// worked out again and the pager refreshes.
			adapter.registerDataSetObserver(new DataSetObserver() {
				
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
				
				@Override
				public void onInvalidated() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			// One extra page at each end, so 3 real pages give 5 positions.
			return adapter.getCount() + 2;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return adapter.isViewFromObject(view, object);
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			// Map the padded position back to the wrapped adapter's position
			if (position == 0) {
				// Example with 3 real pages: position 0 gives real page 2, position 4 gives real
				// page 0, and positions 1 to 3 give real pages 0 to 2.
				position = adapter.getCount() - 1;
			}else if (position == adapter.getCount() + 1) {
				position = 0;
			}else {
				position -= 1;
			}
			return adapter.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Maps the padded position back the same way as instantiateItem.
			int count = adapter.getCount();
			adapter.destroyItem(container, position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1, object);
		}
		
		
		
	}

}
