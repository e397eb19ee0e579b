/*
 * Holds a saved point of interest: a type, a stored position, a display position and text fields.
 * The short constructors go through setDefault and the full one through set. Both leave every text
 * field non-null, and both positions are fresh Point objects or, only from setDefault with a null
 * pos, null.
 */
package com.ellaza.mapdal;

import android.graphics.Point;

/**
 * <b>收藏的POI</b>
 */
public class PoiFavorite
{
  public int type;

  /** 位置坐标 */
  public Point pos;

  /** 显示坐标 */
  public Point displayPos;

  /** 名称 */
  public String name;

  /** 地址 */
  public String address;

  public String phoneNumber;

  public String regionName;

  public String typeName;

  /** 初始化 */
  private void setDefault(Point pos, String name) {
    type = 0;
    if (pos == null) {
      this.pos = null;
      this.displayPos = null;
    }
    else {
      // Copies the caller's point twice, so later changes to it or to pos do not move displayPos;
      // both start at the same coordinates.
      this.pos = new Point(pos.x, pos.y);
      this.displayPos = new Point(pos.x, pos.y);
    }
    if (name == null) {
      this.name = "";
    }
    else {
      this.name = name;
    }
    address = "";
    phoneNumber = "";
    regionName = "";
    typeName = "";
  }

  public PoiFavorite() {
    setDefault(null, null);
  }

  public PoiFavorite(Point pos) {
    setDefault(pos, null);
  }

  public PoiFavorite(Point pos, String name) {
    setDefault(pos, name);
  }

  /**
   * type and both positions are taken as given, with no check that the display position matches
   * pos.
   */
  public PoiFavorite(int type, int posX, int posY, int displayX, int displayY, String name, String address, String phoneNumber, String regionName, String typeName) {

    set(type, posX, posY, displayX, displayY, name, address, phoneNumber, regionName, typeName);
  }

  private void set(int type, int posX, int posY, int displayX, int displayY, String name, String address, String phoneNumber, String regionName, String typeName) {
    this.type = type;
    pos = new Point(posX, posY);
    displayPos = new Point(displayX, displayY);
    // Each text field maps null, and a string of exactly one space, to empty; two spaces or " a"
    // stay as given.
    this.name = name == null ? "" : (name.equals(" ") ? "" : name);
    this.address = address == null ? "" : (address.equals(" ") ? "" : address);
    this.phoneNumber = phoneNumber == null ? "" : (phoneNumber.equals(" ") ? "" : phoneNumber);
    this.regionName = regionName == null ? "" : (regionName.equals(" ") ? "" : regionName);
    this.typeName = typeName == null ? "" : (typeName.equals(" ") ? "" : typeName);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PoiFavorite [type=").append(type).append(", pos=").append(pos).append(", displayPos=").append(displayPos).append(", name=").append(name).append(", address=").append(address).append(", phoneNumber=").append(phoneNumber).append(", regionName=").append(regionName).append(", typeName=").append(typeName).append("]");
    return builder.toString();
  }
}
