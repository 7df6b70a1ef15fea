public class SoundPlayer {
    public void init(byte[] formats, byte[] ids, byte[] channels, byte[] loops) {}
    public void setVolumes(byte[] v) {}
    public void setLevel(byte l) {}
    public void prefetch(byte id) {}
    public void play(byte id) {}
    public void stopAll() {}
    public void update() {}
}
