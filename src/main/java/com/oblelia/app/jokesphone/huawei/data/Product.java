/*
 * Describes a purchasable item with id, title, price and display fields, and orders products by
 * ascending integer price.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class Product implements Comparable {

    public int type;
    public String itemId;
    public String title;
    public String description;
    public Integer price;
    public Integer value;
    public String stringPrice;

    @Override
    public String toString() {
        return "[ itemId=" + itemId + ", title=" + title + ", price=" + price + "]";
    }

    @Override
    public int compareTo(Object o) {
        // Subtracting prices gives a negative, zero or positive result, e.g. 199 against 299
        // yields -100, placing the cheaper product first.
        int otherPrice = ((Product) o).price;
        return this.price - otherPrice;
    }
}
