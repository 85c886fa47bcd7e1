// Stand-in for Amazon GameCircle (com.amazon.ags.api.achievements): the answer to updateProgress.
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
	public boolean isError() {
		return false;
	}
}
