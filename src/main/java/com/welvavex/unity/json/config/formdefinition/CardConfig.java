/*
 * Jackson-bound description of how a card is laid out: whether an avatar is shown, the properties
 * that make up the title and subtitle, a grid of property rows and the avatar itself, with JSON
 * keys that have no matching field dropped instead of failing the read.
 */
package com.welvavex.unity.json.config.formdefinition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * {
 "showAvatar":true,
 "title":[],
 "subtitle":[],
 "rows":[
 [
 {"name":"primaryField1","location":"CENTER"},
 {"name":"primaryField2","location":"CENTER"},
 {"name":"primaryField3","location":"CENTER"},
 {"name":"primaryField4","location":"CENTER"}
 ]
 ],
 "avatar":""
 }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardConfig implements Serializable{

    private boolean showAvatar;

    /**
     * Each CardProperty pairs a field name with a location, as in the sample where every entry
     * sits at CENTER.
     */
    private List<CardProperty> title;

    private List<CardProperty> subtitle;

    /**
     * Outer list is the rows of the card and each inner list is the properties in one row, so the
     * sample gives one row of four properties.
     */
    private List<List<CardProperty>> rows;

    private CardAvatar avatar;

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public List<CardProperty> getTitle() {
        return title;
    }

    public void setTitle(List<CardProperty> title) {
        this.title = title;
    }

    public List<CardProperty> getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(List<CardProperty> subtitle) {
        this.subtitle = subtitle;
    }

    public List<List<CardProperty>> getRows() {
        return rows;
    }

    public void setRows(List<List<CardProperty>> rows) {
        this.rows = rows;
    }

    public CardAvatar getAvatar() {
        return avatar;
    }

    public void setAvatar(CardAvatar avatar) {
        this.avatar = avatar;
    }
}
