package com.dravotec.petnfans.activity.coin;

/**
 * One won gift in the gift box grid, as CoinGiftBoxActivity fills it from a get_user_gift entry; {@code status} is 0
 * unredeemed, 1 redeemed or 3 expired.
 */
public class CoinProductItem {
    public boolean selected;
    public String giftId;
    public String userGiftId;
    public String imageUrl;
    public int status;
    public int giftTypeId;
}
