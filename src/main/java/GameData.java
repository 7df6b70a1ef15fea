import javax.microedition.midlet.*;
public class GameData extends MIDlet {
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean u) {}
    public void exitApp() {}
}
