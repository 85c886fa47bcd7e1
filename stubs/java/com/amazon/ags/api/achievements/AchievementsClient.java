// Stand-in for Amazon GameCircle (com.amazon.ags.api.achievements): the player's achievements, kept
// in memory by id (a run or test may fill PROGRESS); updateProgress stores the new progress,
// getAchievements lists them, showAchievementsOverlay counts the overlays shown.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
	public static final Map<String, Float> PROGRESS = new LinkedHashMap<String, Float>();
	public static int overlaysShown = 0;

	public AGResponseHandle<GetAchievementsResponse> getAchievements(Object... userData) {
		List<Achievement> list = new ArrayList<Achievement>();
		for (Map.Entry<String, Float> entry : PROGRESS.entrySet()) {
			list.add(new Achievement(entry.getKey(), entry.getValue()));
		}
		return new AGResponseHandle<GetAchievementsResponse>(new GetAchievementsResponse(list));
	}

	public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete,
			Object... userData) {
		PROGRESS.put(achievementId, percentComplete);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse());
	}

	public void showAchievementsOverlay() {
		overlaysShown++;
	}
}
