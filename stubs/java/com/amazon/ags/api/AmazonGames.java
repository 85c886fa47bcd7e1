// Stand-in for Amazon GameCircle (com.amazon.ags.api): the connected service.
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;

public interface AmazonGames {
	AchievementsClient getAchievementsClient();
}
