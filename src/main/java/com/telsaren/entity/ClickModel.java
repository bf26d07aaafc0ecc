package com.telsaren.entity;

//仅仅为了记录think click(photo_id,time)
public class ClickModel{

    public String id;//photoId
    public long lastTime;//上一次唯一标示
    
}
