package com.qihoo.livecloud.play;

/**
 * Settings of a recording made while playing; the players here do not record, so it carries
 * nothing yet.
 */
public class RecordConfig {
}
