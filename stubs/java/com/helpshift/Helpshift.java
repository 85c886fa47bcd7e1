// Stand-in for the Helpshift support SDK (com.helpshift): handlePush takes the support pushes the
// game hands it and keeps them in pushes, as the SDK would take them in to show the conversation.
package com.helpshift;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class Helpshift {
	public static final List<Intent> pushes = new ArrayList<Intent>();

	private Helpshift() {
	}

	public static void handlePush(Context context, Intent intent) {
		pushes.add(intent);
	}
}
