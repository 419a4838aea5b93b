/*
 * Pairs a configuration Artifact with a selection flag for list display; the artifact is fixed at
 * construction while the flag can be toggled through setSelected, and both serialize together.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.model.config.Artifact;

import java.io.Serializable;

public class ArtifactListItem implements Serializable {
	
	private static final long serialVersionUID = -1;
	
	private final Artifact artifact;
	private boolean selected;

	public ArtifactListItem(Artifact artifact, boolean selected) {
		this.artifact = artifact;
		this.selected = selected;
	}
	
	public Artifact getArtifact() {
		return artifact;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
