package com.qh.mse.freevideo.model;

/**
 * A row of a channel page; type is the ContainerType id of the view that shows it.
 */
public class BaseModel {
    public int type;
}
