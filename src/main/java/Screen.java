import javax.microedition.lcdui.*;
public class Screen {
    public byte selectedIndex;
    public boolean itemChosen;
    public byte getSelectedIndex() { return selectedIndex; }
    public void setSelectedIndex(byte i) { selectedIndex = i; }
    public boolean isItemChosen() { return itemChosen; }
    public void update() {}
    public void handleInput(int keyCode) {}
    public void relayout() {}
    public void paint(Graphics g) {}
}
