/*
 * Plain static collections with no locking. ChannelPagerAdapter reads videoMapCache by a
 * ChannelModel's ChannelPosition, and it both reads and writes selectedVideoIndexes.
 */
package lannotec;

import android.util.SparseIntArray;

import com.qh.mse.freevideo.model.ChannelModel;
import com.qh.mse.freevideo.model.VideoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded day tabs, each day's videos by day key, the selected tab, and the card last started
 * on each page (0 when none).
 */
public final class ChannelRepository {
    public static final List<ChannelModel> channels = new ArrayList<>();
    public static int currentChannelIndex;
    public static final Map<String, List<VideoModel>> videoMapCache = new HashMap<>();
    /**
     * The 0 for a page without an entry is SparseIntArray.get's default, so it reads the same as
     * row 0.
     */
    public static final SparseIntArray selectedVideoIndexes = new SparseIntArray();

    public static ChannelModel getChannel(int position) {
        // Any out-of-range position, negative included, gives null instead of throwing.
        return position >= 0 && position < channels.size() ? channels.get(position) : null;
    }
}
