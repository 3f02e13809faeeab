// Stand-in for the Mozzo reader engine's view of an interactive component (video, web view...), which cannot be
// had. The stand-in's documents carry no interactive components, so it makes none of these views.
package com.melvarex.mozzo.views;

import android.content.Context;
import android.widget.FrameLayout;

public class MozzoIACView extends FrameLayout {

	/** An interactive component of a page. */
	public static class Component {
		/** Started when its page shows, rather than on a tap. */
		public boolean autostart;
	}

	private final Component component;

	public MozzoIACView(Context context, Component component) {
		super(context);
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}
}
