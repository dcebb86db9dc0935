/*
 * Integer width and height value: equal when both match, hashed as width * 32713 + height, and
 * printed like 640x480.
 */
package app.model;

public final class Size {
  private int width;

  private int height;

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Size) {
      Size size = (Size) obj;
      return width == size.width && height == size.height;
    }
    return false;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  @Override
  public int hashCode() {
    return width * 32713 + height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
