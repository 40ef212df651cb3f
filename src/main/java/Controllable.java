/**
 * Contract for a focusable control that can be placed, moved, levelled and hit-tested.
 */
public interface Controllable {
  boolean isFocused();

  void setFocused(boolean focused);

  public abstract void setBounds(int x, int y, int width, int height);

  void setMode(int mode);

  void moveTo(int x, int y);

  void setLevel(int val);

  boolean isHit(int x);
}
