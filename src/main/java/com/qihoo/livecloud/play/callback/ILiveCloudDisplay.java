package com.qihoo.livecloud.play.callback;

/**
 * A view a player can show its picture on.
 */
public interface ILiveCloudDisplay {
}
