/*
 * Holds, for each custom view type, an array of attribute resource IDs and int constants that give
 * each named attribute's position inside that array. A constant prefixed with an array's name is
 * an index into that array, not an ID. For example, CircleFlowIndicator_radius = 2 selects the
 * third element of CircleFlowIndicator. Each group of indices runs from 0 to the array's length
 * minus one, so the order of an array's entries must stay in step with its constants.
 */
package com.pelrirex.traveller;

/**
 * 自定义View属性资源ID集合
 * 
 */

public final class AttrHolder
{

	/**
	 * Holds only static constants, grouped by the view type named in each prefix.
	 */
	public static final class Styleable
	{
		/**
		 * Single-entry array; ViewFlow_sidebuffer = 0 is its only index.
		 */
		public static final int[] ViewFlow = { 2130771999 };

		public static final int ViewFlow_sidebuffer = 0;
		
		/**
		 * Eight IDs, matched one-to-one by the indices 0 to 7 below; inserting or reordering an
		 * entry shifts every attribute after it.
		 */
		public static final int[] CircleFlowIndicator =
		{ 2130772000, 2130772001, 2130772002,
				2130772003, 2130772004, 2130772005, 2130772006, 2130772007 };

		public static final int CircleFlowIndicator_activeColor = 0;
		public static final int CircleFlowIndicator_inactiveColor = 1;
		public static final int CircleFlowIndicator_radius = 2;
		public static final int CircleFlowIndicator_spacing = 3;
		public static final int CircleFlowIndicator_centered = 4;
		public static final int CircleFlowIndicator_fadeOut = 5;
		public static final int CircleFlowIndicator_inactiveType = 6;
		public static final int CircleFlowIndicator_activeType = 7;
		
		/**
		 * Eleven IDs for the indices that follow, from titlePadding at 0 to customTypeface at 10.
		 */
		public static final int[] TitleFlowIndicator =
				{ 2130772008, 2130772009, 2130772010,
						2130772011, 2130772012, 2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018};
		
		public static final int TitleFlowIndicator_titlePadding = 0;
		public static final int TitleFlowIndicator_clipPadding = 1;
		public static final int TitleFlowIndicator_selectedColor = 2;
		public static final int TitleFlowIndicator_selectedBold = 3;
		public static final int TitleFlowIndicator_selectedSize = 4;
		public static final int TitleFlowIndicator_textColor = 5;
		public static final int TitleFlowIndicator_textSize = 6;
		public static final int TitleFlowIndicator_footerLineHeight = 7;
		public static final int TitleFlowIndicator_footerColor = 8;
		public static final int TitleFlowIndicator_footerTriangleHeight = 9;
		public static final int TitleFlowIndicator_customTypeface = 10;
		
		/**
		 * Twelve IDs; the indices below run from indicatorColor at 0 to indicatorBg at 11.
		 */
		public static final int[] PagerSlidingTabStrip =
				{ 2130771968, 2130771969, 2130771970, 2130771971,
						2130771972, 2130771973, 2130771974, 2130771975, 2130771976,
						2130771977, 2130771978, 2130771979};
		
		public static final int PagerSlidingTabStrip_indicatorColor = 0;
		public static final int PagerSlidingTabStrip_underlineColor = 1;
		public static final int PagerSlidingTabStrip_dividerColor = 2;
		public static final int PagerSlidingTabStrip_indicatorHeight = 3;
		public static final int PagerSlidingTabStrip_underlineHeight = 4;
		public static final int PagerSlidingTabStrip_dividerPadding = 5;
		public static final int PagerSlidingTabStrip_tabPaddingLeftRight = 6;
		public static final int PagerSlidingTabStrip_scrollOffset = 7;
		public static final int PagerSlidingTabStrip_tabBackground = 8;
		public static final int PagerSlidingTabStrip_shouldExpand = 9;
		public static final int PagerSlidingTabStrip_textAllCaps = 10;
		public static final int PagerSlidingTabStrip_indicatorBg = 11;

		/**
		 * Nineteen IDs; its indices are declared after SDWebview and run from 0 to 18.
		 */
		public static final int[] PullToRefresh = {
			2130771980,
			2130771981,
			2130771982,
			2130771983,
			2130771984,
			2130771985,
			2130771986,
			2130771987,
			2130771988,
			2130771989,
			2130771990,
			2130771991,
			2130771992,
			2130771993,
			2130771994,
			2130771995,
			2130771996,
			2130771997,
			2130771998
		};

		/**
		 * Brackets after the name mean the same as int[] SDWebview in Java; SDWebview_url = 0
		 * reads its only entry.
		 */
		public static final int SDWebview[] = {
			2130772022
	    };
		public static final int SDWebview_url = 0;

		/**
		 * These nineteen constants index the PullToRefresh array above; for example,
		 * PullToRefresh_ptrMode = 4 picks its fifth entry.
		 */
		public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
		public static final int PullToRefresh_ptrHeaderBackground = 1;
		public static final int PullToRefresh_ptrHeaderTextColor = 2;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
		public static final int PullToRefresh_ptrMode = 4;
		public static final int PullToRefresh_ptrShowIndicator = 5;
		public static final int PullToRefresh_ptrDrawable = 6;
		public static final int PullToRefresh_ptrDrawableStart = 7;
		public static final int PullToRefresh_ptrDrawableEnd = 8;
		public static final int PullToRefresh_ptrOverScroll = 9;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
		public static final int PullToRefresh_ptrAnimationStyle = 12;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrAdapterViewBackground = 16;
		public static final int PullToRefresh_ptrDrawableTop = 17;
		public static final int PullToRefresh_ptrDrawableBottom = 18;
		
		/**
		 * The trailing comma is legal in a Java array initializer and adds no element, so there
		 * are three entries for indices 0 to 2.
		 */
		public static final int SwipeyTabs[] = {
			2130772019,
			2130772020,
			2130772021,
		};
		
		public static final int SwipeyTabs_bottomBarColor = 0;
		public static final int SwipeyTabs_bottomBarHeight = 1;
		public static final int SwipeyTabs_tabIndicatorHeight = 2;
	}
}
