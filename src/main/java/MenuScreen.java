public class MenuScreen extends Screen {
    public MenuScreen(FontLibrary f, DrawUtil c) {}
    public void setItems(String[] items, int x, int centerY, int rows, int a, int b, boolean c) {}
    public int getContentHeight() { return 0; }
    public void setCenterY(int y) {}
    public void setItemText(String s, int index) {}
    public void disableItem(int index) {}
}
