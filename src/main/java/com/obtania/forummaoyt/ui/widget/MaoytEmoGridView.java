/*
 * Builds one GridView per page only when the ViewPager asks for it. Each page's adapter reads a
 * slice of the emoji resource ids, which are fetched once in setAdapter, and appends a delete cell
 * after that slice. Clicks go through the single onItemClick field, which is read at click time,
 * so a listener set after setAdapter still receives them.
 */
package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.Emoparser;

/**
 * Pages of emoji (Emoparser's MAOYT set), 27 a page in 7 columns, each page ending in a delete key.
 * A click reports the emoji's index over all pages and the page; the delete key of page p reports
 * (p + 1) * 27, or the emoji count on a shorter last page.
 */
public class MaoytEmoGridView extends ViewPager {

    /**
     * Emoji cells per page, not counting the delete cell. A full page therefore shows 28 cells,
     * which is 4 rows of 7.
     */
    private static final int PAGE_SIZE = 27;
    private static final int COLUMNS = 7;

    private OnMaoytEmoGridViewItemClick onItemClick;

    public MaoytEmoGridView(Context context) {
        super(context);
    }

    public MaoytEmoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEmoGridViewItemClick(OnMaoytEmoGridViewItemClick listener) {
        this.onItemClick = listener;
    }

    /**
     * This no-argument overload is the one that fills the pager. The id array is fetched once here
     * and shared by every page.
     */
    public void setAdapter() {
        final int[] emoIds = Emoparser.getInstance(getContext()).getMAOYT_EMO_RES_IDS();
        // Ceiling division with a floor of one page. For example, 54 ids give 2 pages and 55 give
        // 3. With 0 ids there is still one page, holding only the delete key.
        final int pages = Math.max(1, (emoIds.length + PAGE_SIZE - 1) / PAGE_SIZE);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int page) {
                GridView grid = createPage(emoIds, page);
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int page, Object object) {
                container.removeView((View) object);
            }
        });
    }

    private GridView createPage(final int[] emoIds, final int page) {
        final int start = page * PAGE_SIZE;
        final int count = Math.min(PAGE_SIZE, emoIds.length - start);
        // 32 dp converted to pixels is each cell's height. The row spacing is a quarter of that, 8
        // dp.
        final int size = (int) (32 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setVerticalSpacing(size / 4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One more than the emoji on this page, for the trailing delete cell. On the last
                // page count can be below 27; for example, 55 ids leave 1 emoji on page 2.
                return count + 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell can be cast back to ImageView because every cell this adapter
                // makes is one.
                ImageView image = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(position == count ? R.drawable.views_emo_delete : emoIds[start + position]);
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClick != null) {
                // The delete cell reports the index just past the page's last emoji. With 55 ids,
                // page 0 gives 27 and page 2 gives min(81, 55) = 55. An emoji cell reports its
                // overall index; for example, cell 3 on page 1 gives 30.
                onItemClick.onItemClick(position == count ? Math.min((page + 1) * PAGE_SIZE, emoIds.length)
                        : start + position, page);
            }
        });
        return grid;
    }

    public interface OnMaoytEmoGridViewItemClick {
        void onItemClick(int position, int page);
    }
}
