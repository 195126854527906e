/*
 * Fetches the video list for a query word through NetworkClient and reports a ResultCodes.Status
 * value to the listener. On success with offset 0, the shared ChannelRepository.channels list is
 * replaced with channels combined from the model's start, end and hour; other offsets leave it
 * unchanged.
 */
package lannotec;

import com.qh.mse.freevideo.model.ChannelModel;
import com.qh.mse.freevideo.model.VideoModel;

import org.json.JSONObject;

public final class VideoListLoader {

    public static void loadVideoList(String word, int offset, final StatusListener listener) {
        VideoListRequest request = RequestFactory.createRequest(word);
        NetworkClient.getInstance().request(request.buildUrl(), request.getServerParameters(), new ResponseCallback() {
            @Override
            public final void onResponse(JSONObject response) {
                // optInt yields 0 when errno is absent, so a response without errno counts as
                // success, while a null response or a nonzero errno reports DATA_ERROR.
                if (response != null && response.optInt("errno") == 0) {
                    VideoModel model = VideoModel.createFromJsonString(response);
                    if (offset == 0) {
                        ChannelRepository.channels.clear();
                        ChannelRepository.channels.addAll(ChannelModel.combinationChannel(model.start, model.end, model.hour));
                    }
                    if (listener != null)
                        listener.onStatus(ResultCodes.Status.SUCCESS);
                    return;
                }
                if (listener != null)
                    listener.onStatus(ResultCodes.Status.DATA_ERROR);
            }

            @Override
            public final void onError() {
                if (listener != null)
                    listener.onStatus(ResultCodes.Status.NETWORK_ERROR);
            }
        });
    }

    public interface StatusListener {
        void onStatus(int  status);
    }
}
