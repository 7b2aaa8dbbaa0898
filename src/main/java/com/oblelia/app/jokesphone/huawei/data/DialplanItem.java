/*
 * Carries one dial plan entry's display and configuration fields and makes it Parcelable so it can
 * be passed between Android components in Intents or Bundles. writeToParcel and the Parcel
 * constructor must read and write the fields in exactly the same order and encoding; adding or
 * reordering a field means changing both together.
 */
package com.oblelia.app.jokesphone.huawei.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DialplanItem implements Parcelable {

  public String image_url;
  public String dialplan;
  public Integer hits;
  public String itemId;
  public String description;
  public String titulo;
  public String example;
  public boolean enabled;
  public String country;
  public String label_1;
  public String label_2;
  public String label_3;
  public String hint;
  public String iaMode;

  public boolean isAd = false;

  public DialplanItem() {
    super();
    // A new item starts with itemId "-1" until a caller sets a real id.
    this.itemId = "-1";
  }

  protected DialplanItem(Parcel in) {
    this.isAd = false;

    image_url = in.readString();
    dialplan = in.readString();
    // A leading byte records whether hits was null: 0 means null and no int follows, any other
    // value means an int follows, mirroring writeToParcel.
    if (in.readByte() == 0) {
      hits = null;
    } else {
      hits = in.readInt();
    }
    itemId = in.readString();
    description = in.readString();
    titulo = in.readString();
    example = in.readString();
    // Booleans travel as one byte, 1 for true and 0 for false.
    enabled = in.readByte() != 0;
    country = in.readString();
    label_1 = in.readString();
    label_2 = in.readString();
    label_3 = in.readString();
    hint = in.readString();
    iaMode = in.readString();
    isAd = in.readByte() != 0;
  }

  /**
   * Used by the Android framework to rebuild items, and arrays of items, from a parcel.
   */
  public static final Creator<DialplanItem> CREATOR =
      new Creator<DialplanItem>() {
        @Override
        public DialplanItem createFromParcel(Parcel in) {
          return new DialplanItem(in);
        }

        @Override
        public DialplanItem[] newArray(int size) {
          return new DialplanItem[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(image_url);
    dest.writeString(dialplan);
    if (hits == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(hits);
    }
    dest.writeString(itemId);
    dest.writeString(description);
    dest.writeString(titulo);
    dest.writeString(example);
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeString(country);
    dest.writeString(label_1);
    dest.writeString(label_2);
    dest.writeString(label_3);
    dest.writeString(hint);
    dest.writeString(iaMode);
    dest.writeByte((byte) (isAd ? 1 : 0));
  }

  public void setIsAd(boolean isAd) {
    this.isAd = isAd;
  }
}
