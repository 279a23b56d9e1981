/*
 * Supplies the four fragments of the main tabbed pager together with a normal and a selected icon
 * for each tab. The fragment list and the icon and title arrays are parallel by index, and the tab
 * count comes from the titles array.
 */
package com.dravotec.petnfans.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.fragment.CoummunityFragment;
import com.dravotec.petnfans.fragment.FansFragment;
import com.dravotec.petnfans.fragment.FriendFragment;
import com.dravotec.petnfans.fragment.NotificationFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

   /**
    * Index i of both icon arrays belongs to fragment i in the constructor's order, so all four
    * sequences must keep the same length and order.
    */
   private final int[] iconResIds = {  R.drawable.new01, R.drawable.search01, R.drawable.fd01, R.drawable.notification01  };
   private final int[] selectedIconResIds = {  R.drawable.new02, R.drawable.search02, R.drawable.fd02, R.drawable.notification02  };
   /**
    * The titles are empty strings because the tabs are drawn with icons; their length of four sets
    * getCount.
    */
   private final String[] titles = { "", "", "", "" };
   private ArrayList<Fragment> fragments = new ArrayList<>();

   public MainPagerAdapter( FragmentManager fm) {
      super( fm);

      // Each fragment is created once here, and getItem returns the same instance for a position
      // every time it is asked.
      fragments.add( new CoummunityFragment());
      fragments.add( new FansFragment());
      fragments.add( new FriendFragment());
      fragments.add( new NotificationFragment());
   }

   // page title
   @Override
   public CharSequence getPageTitle(int position) {
      return titles[position];
   }

   // page fragment
   @Override
   public Fragment getItem(int position) {
      return fragments.get(position);
   }

   // page count
   @Override
   public int getCount() {
      return titles.length;
   }

   @Override
   public int getPageIconResId(int position) {
      return iconResIds[position];
   }

   /**
    * Not part of IconTabProvider, so only code that calls it directly gets the selected icons.
    */
   public int getPageIconResIdSelected(int position) {
      return selectedIconResIds[position];
   }
}
