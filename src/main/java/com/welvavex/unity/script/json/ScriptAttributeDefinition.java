/*
 * Plain bean that describes one form attribute for a script: its type, domain, weighting, map
 * service id and parent, each reachable by a getter and setter.
 */
package com.welvavex.unity.script.json;

public class ScriptAttributeDefinition {
    private String type;
    private String domain;
    private double weighting;
    private long mapService;
    private String parent;

    /**
     * Leaves mapService at the long default 0, unlike the three-argument constructor, which uses
     * -1.
     */
    public ScriptAttributeDefinition() {}

    /**
     * Delegates to the full constructor with mapService -1 and parent null, so ("text", "d", 1.0)
     * gives mapService -1.
     */
    public ScriptAttributeDefinition(String type, String domain, double weighting) {
        this(type, domain, weighting, -1, null);
    }
    public ScriptAttributeDefinition(String type, String domain, double weighting, long mapService, String parent) {
        this.type = type;
        this.domain = domain;
        this.weighting = weighting;
        this.mapService = mapService;
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public double getWeighting() {
        return weighting;
    }

    public void setWeighting(double weighting) {
        this.weighting = weighting;
    }

    public long getMapService() {
        return mapService;
    }

    public void setMapService(long mapService) {
        this.mapService = mapService;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }
}
