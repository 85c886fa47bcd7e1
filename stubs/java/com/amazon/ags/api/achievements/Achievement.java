// Stand-in for Amazon GameCircle (com.amazon.ags.api.achievements): one achievement and its progress.
package com.amazon.ags.api.achievements;

public class Achievement {
	private final String id;
	private final float progress;

	public Achievement(String id, float progress) {
		this.id = id;
		this.progress = progress;
	}

	public String getId() {
		return id;
	}

	public float getProgress() {
		return progress;
	}
}
