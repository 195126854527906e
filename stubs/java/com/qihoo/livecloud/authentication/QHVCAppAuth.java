package com.qihoo.livecloud.authentication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;

/**
 * STAND-IN for the SDK's sign-in (app authentication) service, which cannot be had here: every
 * authentication is refused through its callback. authInvokeCheck runs one only when the cloud
 * config enables authentication, after its authenticate_delay.
 */
public class QHVCAppAuth {
    public static final int ERROR_REFUSED = -1;
    private static final String TAG = "QHVCAppAuth";
    private static final QHVCAppAuth instance = new QHVCAppAuth();

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static QHVCAppAuth getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void authInvokeCheck() {
        CloudControlTrans trans = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if (trans.enable_authenticate != 1) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
                apiAuth(config == null ? "" : config.getBusinessId(), "", 0L, 0, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        Log.w(TAG, "app authentication refused: " + errMsg);
                    }
                });
            }
        }, trans.authenticate_delay * 1000L);
    }

    public void apiAuth(String appId, String sdkKey, long sdkSecret, int options, final ResultCallback<String> callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(ERROR_REFUSED, "authentication refused");
            }
        });
    }

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailed(int errCode, String errMsg);
    }
}
