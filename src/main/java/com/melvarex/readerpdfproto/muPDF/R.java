package com.melvarex.readerpdfproto.muPDF;

public final class R {

	public static final class style {
		public static final int AppTheme = 0x7f0e0000;
	}

	public static final class drawable {
		public static final int page_indicator_non_selected_item_dot = 0x7f0200a0;
		public static final int page_indicator_selected_item_dot = 0x7f0200a1;
	}

	public static final class animator {
		public static final int info = 0x7f050000;
	}
}
