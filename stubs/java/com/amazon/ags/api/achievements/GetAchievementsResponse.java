// Stand-in for Amazon GameCircle (com.amazon.ags.api.achievements): the answer to getAchievements.
package com.amazon.ags.api.achievements;

import java.util.List;

public class GetAchievementsResponse {
	private final List<Achievement> achievements;

	public GetAchievementsResponse(List<Achievement> achievements) {
		this.achievements = achievements;
	}

	/**
	 * Always false here; GameCircle's response reports true when the request failed.
	 */
	public boolean isError() {
		return false;
	}

	public String getError() {
		return null;
	}

	public List<Achievement> getAchievementsList() {
		return achievements;
	}
}
