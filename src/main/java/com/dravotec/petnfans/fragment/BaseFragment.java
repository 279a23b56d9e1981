/*
 * Base fragment for screens with a three-tab button bar (A, B, C), where each tab is a frame
 * holding an icon, a label and a count badge. initViews binds those views, fills the titles and
 * icons chosen by the runtime subclass's simple class name, hides the badges and loads the bar's
 * slide animations; it must run before any other view method here, since they all use the fields
 * it sets. Taps on the frames reach onClick, which subclasses override. resetTabs followed by
 * highlightTab leaves at most one tab shown as selected. shouldAcceptClick filters rapid repeat
 * taps using the shared lastClickTime.
 */
package com.dravotec.petnfans.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravotec.petnfans.R;

import java.util.Date;

public class BaseFragment extends Fragment implements OnClickListener {

	// the button images and texts. the following 2 integer array's order must
	// match.
	public static final int[] communityTitleIds = {
			R.string.activity_community_global_star,
			R.string.activity_community_favorite_star,
			R.string.activity_community_friends_star, };

	/**
	 * Unselected tab icons: entry i goes with communityTitleIds[i], and communityIconSelectedIds
	 * below uses the same order.
	 */
	public static final int[] communityIconIds = {
			R.drawable.icon_news_global_01, R.drawable.icon_news_star_01,
			R.drawable.icon_news_fd_01, };
	public static final int[] communityIconSelectedIds = {
			R.drawable.icon_news_global_02, R.drawable.icon_news_star_02,
			R.drawable.icon_news_fd_02, };

	/**
	 * Titles for the fans screen; fansIconIds and fansIconSelectedIds are indexed the same way, 0
	 * to 2 for tabs A to C.
	 */
	public static final int[] fansTitleIds = { R.string.activity_community_services_search,
			R.string.activity_community_star_search,
			R.string.activity_community_star_ranking, };

	public static final int[] fansIconIds = {
			R.drawable.icon_news_services_search_01, R.drawable.icon_news_star_01,
			R.drawable.icon_star_order_01, };
	public static final int[] fansIconSelectedIds = {
			R.drawable.icon_news_services_search_02, R.drawable.icon_news_star_02,
			R.drawable.icon_star_order_02, };

	
	/**
	 * Titles for the friend screen, matched by index with friendIconIds and friendIconSelectedIds.
	 */
	public static final int[] friendTitleIds = {
		R.string.activity_community_friends,	
			R.string.activity_community_friends_invited,
			R.string.activity_community_friend_nearby	
			};

	public static final int[] friendIconIds = {
			R.drawable.icon_news_fd_01, R.drawable.icon_fd_recommand_01,
			R.drawable.icon_fd_nearby_01, };
	public static final int[] friendIconSelectedIds = {
			R.drawable.icon_news_fd_02, R.drawable.icon_fd_recommand_02,
			R.drawable.icon_fd_nearby_02, };
	
	public String requestId = "";
	public int lastFirstVisibleItem = 0;
	public LinearLayout buttonLayout;
	public FrameLayout layoutA;
	public FrameLayout layoutB;
	public FrameLayout layoutC;
	public ImageView imageA;
	public ImageView imageB;
	public ImageView imageC;
	public TextView textA;
	public TextView textB;
	public TextView textC;
	public TextView numberA;
	public TextView numberB;
	public TextView numberC;
	

	private final int firstIndex = 0;
	private final int secondIndex = 1;
	private int tabCount = 1;
	/**
	 * Both are loaded in initViews; nothing in this class starts them.
	 */
	Animation pushDownOutAnimation;
	Animation pushUpInAnimation;

	public BaseFragment() {
		super();
	}

	/**
	 * v must contain every id looked up here, or a null result fails on setOnClickListener or in
	 * setTitles; the fragment must also be attached, since the animations load through
	 * getActivity().
	 */
	public void initViews(View v) {
		buttonLayout = (LinearLayout) v.findViewById(R.id.buttonlinearlayout);
		layoutA = (FrameLayout) v.findViewById(R.id.relativeA);
		layoutB = (FrameLayout) v.findViewById(R.id.relativeB);
		layoutC = (FrameLayout) v.findViewById(R.id.relativeC);

		imageA = (ImageView) v.findViewById(R.id.imageA);
		imageB = (ImageView) v.findViewById(R.id.imageB);
		imageC = (ImageView) v.findViewById(R.id.imageC);

		textA = (TextView) v.findViewById(R.id.textA);
		textB = (TextView) v.findViewById(R.id.textB);
		textC = (TextView) v.findViewById(R.id.textC);

		numberA = (TextView) v.findViewById(R.id.numberA);
		numberB = (TextView) v.findViewById(R.id.numberB);
		numberC = (TextView) v.findViewById(R.id.numberC);

		// Routing all three frames to this fragment sends every tab tap to onClick.
		layoutA.setOnClickListener(this);
		layoutB.setOnClickListener(this);
		layoutC.setOnClickListener(this);

		// Titles and icons depend on the subclass's name, so they can only be set once the views
		// are bound.
		setTitles();
		setIcons();
		
		hideNumbers();

		pushDownOutAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_down_out);
		pushDownOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Takes the bar out of the layout once it has slid away, so it no longer occupies
				// space.
				buttonLayout.setVisibility(View.GONE);

			}
		});

		pushUpInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_up_in);
		pushUpInAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

	}

	public void hideNumbers()
	{
		numberA.setVisibility(View.GONE);
		numberB.setVisibility(View.GONE);
		numberC.setVisibility(View.GONE);
	}
	
	/**
	 * Empty by default; subclasses override it to react to tab taps.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * onShow and onHide are empty hooks that subclasses can override.
	 */
	public void onShow() {

	};

	public void onHide() {

	}

	/**
	 * The cast throws ClassCastException if v is not a TextView.
	 */
	public void setViewText(View v, String text) {
		((TextView) v).setText(text);
	}

	public void setViewVisibility(View v, int visibility) {
		v.setVisibility(visibility);
	}
	
	
	/**
	 * Matches exact simple names, spelled as they stand; any other subclass, or a renamed one,
	 * keeps the layout's own texts.
	 */
	public void setTitles() {
		
		String name = this.getClass().getSimpleName();
		
		if (name.equals("CoummunityFragment")) {
			textA.setText(communityTitleIds[0]);
			textB.setText(communityTitleIds[1]);
			textC.setText(communityTitleIds[2]);
		} else if (name.equals("FansFragment")) {
			textA.setText(fansTitleIds[0]);
			textB.setText(fansTitleIds[1]);
			textC.setText(fansTitleIds[2]);
		} else if (name.equals("FriendFragment")) {
			textA.setText(friendTitleIds[0]);
			textB.setText(friendTitleIds[1]);
			textC.setText(friendTitleIds[2]);
		}
	
	}

	public void resetTextColors()
	{
		// Fragment.getResources throws when detached, so the method does nothing instead.
		if (getActivity() == null) return;
		
		textA.setTextColor(getResources().getColor(R.color.Gray));
		textB.setTextColor(getResources().getColor(R.color.Gray));
		textC.setTextColor(getResources().getColor(R.color.Gray));
	}
	
	/**
	 * Also restores the unselected icons when resetTabs runs, because it always writes the normal
	 * set.
	 */
	public void setIcons() {
		
		String name = this.getClass().getSimpleName();
		
		if (name.equals("CoummunityFragment")) {
			imageA.setImageResource(communityIconIds[0]);
			imageB.setImageResource(communityIconIds[1]);
			imageC.setImageResource(communityIconIds[2]);
		} else if (name.equals("FansFragment")) {
			imageA.setImageResource(fansIconIds[0]);
			imageB.setImageResource(fansIconIds[1]);
			imageC.setImageResource(fansIconIds[2]);
		} else if (name.equals("FriendFragment")) {
			imageA.setImageResource(friendIconIds[0]);
			imageB.setImageResource(friendIconIds[1]);
			imageC.setImageResource(friendIconIds[2]);
		}	
	}

	/**
	 * Puts all three tabs back to gray text and unselected icons before a new tab is highlighted.
	 */
	public void resetTabs() {
		resetTextColors();
	    setIcons();
	}

	/**
	 * v should be one of the three frames; any other id changes nothing. For example, in
	 * FansFragment with v = layoutB, imageB gets fansIconSelectedIds[1] and textB turns main
	 * color, while A and C keep their current state.
	 */
	public void highlightTab(View v) {
		if (getActivity() == null) return;
		
		String name = this.getClass().getSimpleName();
		
		if (name.equals("CoummunityFragment")) {
		
		if (v.getId() == R.id.relativeA) {
			imageA.setImageResource(communityIconSelectedIds[0]);
			textA.setTextColor(getResources().getColor(R.color.app_main_color));
		} else
		    if (v.getId() == R.id.relativeB) {
			imageB.setImageResource(communityIconSelectedIds[1]);
			textB.setTextColor(getResources().getColor(R.color.app_main_color));
		} else
			    if (v.getId() == R.id.relativeC) {
				imageC.setImageResource(communityIconSelectedIds[2]);
				textC.setTextColor(getResources().getColor(R.color.app_main_color));
			}
		} else  if (name.equals("FansFragment")) {
			
			if (v.getId() == R.id.relativeA) {
				imageA.setImageResource(fansIconSelectedIds[0]);
				textA.setTextColor(getResources().getColor(R.color.app_main_color));
			} else
			    if (v.getId() == R.id.relativeB) {
				imageB.setImageResource(fansIconSelectedIds[1]);
				textB.setTextColor(getResources().getColor(R.color.app_main_color));
			} else
				    if (v.getId() == R.id.relativeC) {
					imageC.setImageResource(fansIconSelectedIds[2]);
					textC.setTextColor(getResources().getColor(R.color.app_main_color));
				}
			
		} else  if (name.equals("FriendFragment")) {
			
			if (v.getId() == R.id.relativeA) {
				imageA.setImageResource(friendIconSelectedIds[0]);
				textA.setTextColor(getResources().getColor(R.color.app_main_color));
			} else
			    if (v.getId() == R.id.relativeB) {
				imageB.setImageResource(friendIconSelectedIds[1]);
				textB.setTextColor(getResources().getColor(R.color.app_main_color));
			} else
				    if (v.getId() == R.id.relativeC) {
					imageC.setImageResource(friendIconSelectedIds[2]);
					textC.setTextColor(getResources().getColor(R.color.app_main_color));
				}
			
		}
		
	}

	/**
	 * Walks the tree depth-first: it detaches background drawables, clears ImageView bitmaps and
	 * then empties each group. The tree cannot be reused afterwards.
	 */
	public void releaseViews(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}

		if (v instanceof ImageView) {
			((ImageView) v).setImageBitmap(null);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are removed only after this loop, so the index stays valid while recursing.
			for (int i = 0; i < g.getChildCount(); i++) {
				releaseViews(g.getChildAt(i));
			}

			// AdapterView rejects removeAllViews with UnsupportedOperationException, so its
			// children are released but not detached.
			if (!(v instanceof AdapterView<?>))
				g.removeAllViews();
		}
	}

	private Date lastClickTime;

	/**
	 * On the first call, lastClickTime is seeded 5000 ms in the past so the first tap is accepted.
	 * A call is accepted only when more than 300 ms have passed since the previous call, accepted
	 * or not, because every call updates lastClickTime. Example: calls at 0, 200 and 450 ms give
	 * differences of 5000, 200 and 250, so only the first is accepted and steady tapping faster
	 * than 300 ms stays rejected.
	 */
	public boolean shouldAcceptClick() {
		if (lastClickTime == null) {
			lastClickTime = new Date();
			lastClickTime.setTime(new Date().getTime() - 5000);
		}
		Date now = new Date();
		long timeDiff = now.getTime() - lastClickTime.getTime();
		lastClickTime = now;

		return (timeDiff > 300);
	}

}
