/*
 * Builds each page on demand from ChannelRepository. The page's ChannelModel keys videoMapCache,
 * each VideoModel is stamped with its page and row, and ContainerFactory turns it into a card
 * inside a ScrollView. As a PageScrollListener registered at construction, it also keeps
 * selectedVideoIndexes up to date.
 */
package lannotec;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qh.mse.freevideo.model.ChannelModel;
import com.qh.mse.freevideo.model.VideoModel;
import com.qh.mse.freevideo.view.ContainerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page per day but the coming one: a vertical list of that day's video cards and a footer.
 * When a card starts, the card started before on that page, and every card of the other pages,
 * is stopped.
 */
public class ChannelPagerAdapter extends PagerAdapter implements PageScrollListener {
    public final List<ChannelModel> items = new ArrayList<>();
    private final Context context;

    public ChannelPagerAdapter(Context context) {
        this.context = context;
        PageEventDispatcher.addScrollListener(this);
    }

    @Override
    public int getCount() {
        // There is one page fewer than items: 5 items give 4 pages, so the last item is never
        // shown, and max keeps an empty list at 0.
        return Math.max(0, items.size() - 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        List<VideoModel> videos = ChannelRepository.videoMapCache.get(items.get(page).ChannelPosition);
        // A day with no cached list gets a page holding only the footer.
        for (VideoModel video : videos == null ? Collections.<VideoModel>emptyList() : videos) {
            video.pagerPosition = page;
            // This is the child count before adding, so a video whose type yields no container
            // shares its row number with the next video.
            video.viewPosition = rows.getChildCount();
            ContainerBase row = ContainerFactory.createContainer(context, video.type);
            if (row != null) {
                row.refresh(video);
                rows.addView(row);
            }
        }
        ContainerBase footer = ContainerFactory.createContainer(context, ContainerType.CT0_1.typeId);
        if (footer != null) {
            rows.addView(footer);
        }
        ScrollView list = new ScrollView(context);
        list.addView(rows);
        container.addView(list);
        // The ScrollView is the page's key, so isViewFromObject compares by identity and
        // destroyItem removes that same view.
        return list;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onScroll(int page, int row) {
        // Reports the row last stored for this page before storing the new one. Scrolling to row 3
        // and then row 5 on page 2 notifies 2, 0 and then 2, 3.
        PageEventDispatcher.notifyPageScroll(page, ChannelRepository.selectedVideoIndexes.get(page));
        ChannelRepository.selectedVideoIndexes.put(page, row);
    }
}
