// Stand-in for Account Kit's SkinManager: the skin is ignored.
package com.facebook.accountkit.ui;

public class SkinManager implements UIManager {
    public enum Skin {
        TRANSLUCENT
    }

    public enum Tint {
        BLACK
    }

    public SkinManager(Skin skin, int primaryColor, int backgroundImage, Tint tint, double tintIntensity) {
    }
}
