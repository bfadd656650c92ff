// Stand-in for Account Kit's UIManager: the look of the sign-in screen, which the stand-in ignores.
package com.facebook.accountkit.ui;

public interface UIManager {
}
