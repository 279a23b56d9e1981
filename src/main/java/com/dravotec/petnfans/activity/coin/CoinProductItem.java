package com.dravotec.petnfans.activity.coin;

/**
 * One won gift in the gift box grid, as CoinGiftBoxActivity fills it: {@code code} the gift_id, {@code nameZh} the
 * user_gift_id, {@code name} the image URL, {@code count} the status (0 unredeemed, 1 redeemed, 3 expired) and
 * {@code limit} the gift_type_id.
 */
public class CoinProductItem {
    public boolean selected;
    public String code;
    public String nameZh;
    public String name;
    public int count;
    public int limit;
}
