/*
 * Pairs a CommunityStatusAdapter.ViewHolder with a selected flag; only the holder has accessors.
 */
package com.dravotec.petnfans.adapter;

public class ItemHolder {

   private CommunityStatusAdapter.ViewHolder holder;

   private boolean selected = false;

   public CommunityStatusAdapter.ViewHolder getHolder() {
      return holder;
   }
   public void setHolder(CommunityStatusAdapter.ViewHolder holder) {
      this.holder = holder;
   }

}
