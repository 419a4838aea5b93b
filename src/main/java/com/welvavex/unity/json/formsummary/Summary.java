package com.welvavex.unity.json.formsummary;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON-serializable object representing a form summary object, providing both detail about the form as a whole in aggregate
 * as well as detail about the individual attributes
 */
public class Summary implements Serializable {

    /**
     * Keep this fixed so Summary instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -2931437849571507900L;

    /** Overall score for this form */
    private double score;
    /** Overall score across all fields */
    private double fieldScore;
    /** Overall maximum possible score for this form */
    private double maxScore;
    /** Overall completeness status by count */
    private int completedCount;
    /** Total count of fields considered for completeness */
    private int totalCount;

    /** @return the score*/
    public double getScore() {
        return score;
    }
    /** @param score the score to set */
    public void setScore(double score) {
        this.score = score;
    }
    /** @return the fieldScore*/
    public double getFieldScore() {
        return fieldScore;
    }
    /** @param fieldScore the fieldScore to set */
    public void setFieldScore(double fieldScore) {
        this.fieldScore = fieldScore;
    }
    /** @return the maxScore*/
    public double getMaxScore() {
        return maxScore;
    }
    /** @param maxScore the maxScore to set */
    public void setMaxScore(double maxScore) {
        this.maxScore = maxScore;
    }
    /** @return the completedCount*/
    public int getCompletedCount() {
        return completedCount;
    }
    /** @param completedCount the completedCount to set */
    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }
    /** @return the totalCount*/
    public int getTotalCount() {
        return totalCount;
    }
    /** @param totalCount the totalCount to set */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    /** @return the pages*/
    public List<Summary> getPages() {
        return pages;
    }
    /** @param pages the pages to set */
    public void setPages(List<Summary> pages) {
        this.pages = pages;
    }
    /** @return the attributes*/
    public Map<String, AttributeValue> getAttributes() {
        // May be null until it is set or until flattenPages fills it from the pages.
        return attributes;
    }
    /** @param attributes the attributes to set */
    public void setAttributes(Map<String, AttributeValue> attributes) {
        this.attributes = attributes;
    }
    /** @return the categories*/
    @JsonAnyGetter
    public Map<String, List<CategorySummary>> getCategories() {
        // Jackson writes each category list as its own top-level property of the summary. The live
        // map is returned.
        return categories;
    }
    /**
     * Jackson sends every JSON property not matched by a setter here as a list of CategorySummary.
     * A repeated name replaces the earlier list.
     */
    @JsonAnySetter
    public void set(String name, List<CategorySummary> value) {
        this.categories.put(name, value);
    }
    /** @return the showScore*/
    public boolean isShowScore() {
        // Defaults to true, so JSON that omits showScore or showProgress still shows both
        // components.
        return showScore;
    }
    /** @param showScore the showScore to set */
    public void setShowScore(boolean showScore) {
        this.showScore = showScore;
    }
    /** @return the showProgress*/
    public boolean isShowProgress() {
        return showProgress;
    }
    /** @param showProgress the showProgress to set */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /** Boolean flag to decide whether to show the score component or hide it */
    private boolean showScore = true;
    /** Boolean flag to decide whether to show the progress component or hide it */
    private boolean showProgress = true;
    /** Summaries per page for this form */
    @JsonDeserialize(contentAs = Summary.class)
    private List<Summary> pages;
    /** Score values for this form */
    @JsonDeserialize(contentAs = AttributeValue.class)
    private Map<String,AttributeValue> attributes;
    /** Detailed results for this form's categories */
    private Map<String,List<CategorySummary>> categories = new LinkedHashMap<String,List<CategorySummary>>();

    @Override
    public String toString() {
        return "Summary{"
                + "score=" + score
                + ", fieldScore=" + fieldScore
                + ", maxScore=" + maxScore
                + ", completedCount=" + completedCount
                + ", totalCount=" + totalCount
                + ", showScore=" + showScore
                + ", showProgress=" + showProgress
                + ", pages=" + pages
                + ", attributes=" + attributes
                + ", categories=" + categories
                + '}';
    }


    /**
     * Builds the form-wide attribute map from the page summaries. Runs only when pages exist and
     * attributes is still null, so a second call does nothing. Each page must have a non-null
     * attributes map. If a key appears on two pages, the later page's value wins, but the key
     * keeps the position of its first insertion.
     */
    public void flattenPages() {
        if(pages != null && attributes == null) {
            attributes = new LinkedHashMap<String,AttributeValue>();
            for(Summary page : pages) {
                for(Map.Entry<String,AttributeValue> e : page.attributes.entrySet()) {
                    attributes.put(e.getKey(), e.getValue());
                }
            }
        }
    }
}
