package com.welvavex.common.model;

//These are compile time markers, and there is no additional code
@SuppressWarnings("EmptyMethod")
public interface BaseView {
    //This is literally empty
}
